#!/bin/sh
# Unpacks the aar dependencies (classes into target/classes, resources for aapt) and packages the resources.
set -e
cd target
mkdir -p classes aarx gen
S= P=
for a in aar/*.aar; do
  d=aarx/$(basename $a .aar); mkdir -p $d
  (cd $d && jar xf ../../$a && cd ../../classes && jar xf ../$d/classes.jar)
  if [ -d $d/res ]; then sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' $d/res/values/*.xml 2>/dev/null || true; S="$S -S $d/res"; fi
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m -J gen -M ../src/main/AndroidManifest.xml -S ../src/main/res -A ../src/main/assets $S --auto-add-overlay \
  --extra-packages ${P#:} -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
rm -f gen/com/privotec/mpandroid/R.java
