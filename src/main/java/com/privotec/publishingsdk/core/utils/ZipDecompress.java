/*
 * Extracts a zip archive, read either from a file path or from an InputStream, into a target
 * directory and creates folders as the entries require. Both unzip overloads first normalize
 * mLocation, then go through the entries in order. For each one, entryFile checks the resolved
 * path, dirChecker creates the parent folders, and file bytes are copied in 1 KB chunks. Any
 * exception, including an entry that resolves outside the target, stops the work, is logged and
 * makes unzip return false; files already written stay. setActivity must run before unzip for the
 * cache remap to apply.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {

    private static final String TAG = ZipDecompress.class.getName();
    private final String mZipFile;
    private String mLocation;
    private PublishingSDKAppInfo mAppInfo;
    private static final String CACHE_DIR = "/cache/";

    public ZipDecompress(String zipFile, String unzipLocation) {
        mZipFile = zipFile;
        mLocation = unzipLocation;

        // Creates the target folder as given, before unzip does any normalizing.
        dirChecker("");
    }

    public void setActivity(Activity activity) {
        mAppInfo = new PublishingSDKAppInfo(activity);
    }

    public boolean unzip() {
        // Map a location inside a cache folder onto this app's cache directory, and make sure it ends with '/'
        if (mAppInfo != null && mLocation.contains(CACHE_DIR)) {
            // Keeps the path from the last "/cache/" onward, starting at its closing '/', and puts
            // it under this app's cache dir. Example: "/a/cache/img" with cache dir "/c" becomes
            // "/c/img/". mLocation is changed in place, so a second call works on the result. An
            // empty location throws here, outside the try.
            mLocation = mAppInfo.getCacheDir() + mLocation.substring(mLocation.lastIndexOf(CACHE_DIR) + CACHE_DIR.length() - 1) + (mLocation.charAt(mLocation.length() - 1) != '/' ? "/" : "");
        } else {
            mLocation = mLocation + (mLocation.charAt(mLocation.length() - 1) != '/' ? "/" : "");
        }
        // Creates the folder again, since the remap may have changed the path.
        dirChecker("");
        try {
            FileInputStream fin = new FileInputStream(mZipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("ZipDecompress", "Unzipping " + ze.getName());

                String zipEntryName = ze.getName();
                // Throws for a name such as "../x" that resolves outside the target, which jumps
                // to the catch and returns false.
                File outFile = entryFile(zipEntryName);
                int index = zipEntryName.lastIndexOf('/');
                // For "a/b/c.txt" this creates "a/b"; a name with no '/', or with '/' only at
                // index 0, skips this step.
                if (index > 0) {
                    String folder = zipEntryName.substring(0, index);
                    dirChecker(folder);
                }

                if (ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    // Writes to mLocation plus the entry name, which is the same path string that
                    // entryFile checked.
                    FileOutputStream fout = new FileOutputStream(mLocation + ze.getName());
                    byte[] buffer = new byte[1024];
                    int count;
                    // read returns -1 at the end of the current entry, which ends the copy.
                    while ( (count = zin.read(buffer, 0, buffer.length)) >= 0) {
                        fout.write(buffer, 0, count);
                    }

                    zin.closeEntry();
                    fout.close();
                }

            }
            zin.close();
            return true;
        } catch (Exception e) {
            Log.e("ZipDecompress", "unzip", e);
            return false;
        }
    }

    /**
     * Same steps as the file-path overload. Closing zin at the end also closes the caller's
     * stream.
     */
    public boolean unzip(InputStream zip) {
        // Map a location inside a cache folder onto this app's cache directory, and make sure it ends with '/'
        if (mAppInfo != null && mLocation.contains(CACHE_DIR)) {
            mLocation = mAppInfo.getCacheDir() + mLocation.substring(mLocation.lastIndexOf(CACHE_DIR) + CACHE_DIR.length() - 1) + (mLocation.charAt(mLocation.length() - 1) != '/' ? "/" : "");
        } else {
            mLocation = mLocation + (mLocation.charAt(mLocation.length() - 1) != '/' ? "/" : "");
        }
        dirChecker("");
        try {
            ZipInputStream zin = new ZipInputStream(zip);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("ZipDecompress", "Unzipping " + ze.getName());

                String zipEntryName = ze.getName();
                File outFile = entryFile(zipEntryName);
                int index = zipEntryName.lastIndexOf('/');
                if (index > 0) {
                    String folder = zipEntryName.substring(0, index);
                    dirChecker(folder);
                }

                if (ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    FileOutputStream fout = new FileOutputStream(mLocation + ze.getName());
                    byte[] buffer = new byte[1024];
                    int count;
                    while ( (count = zin.read(buffer, 0, buffer.length)) >= 0) {
                        fout.write(buffer, 0, count);
                    }

                    zin.closeEntry();
                    fout.close();
                }

            }
            zin.close();
            return true;
        } catch (Exception e) {
            Log.e("ZipDecompress", "unzip", e);
            return false;
        }
    }

    private File entryFile(String name) throws IOException {
        // Canonical paths resolve ".." and symbolic links. The appended separator keeps a target
        // like "/out2/x" from counting as inside the base "/out".
        File base = new File(mLocation).getCanonicalFile();
        File target = new File(mLocation + name).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Entry outside target dir: " + name);
        }
        return target;
    }

    private void dirChecker(String dir) {
        File f = new File(mLocation + dir);

        if (!f.isDirectory()) {
            // A failed mkdirs is only logged; a later file write into the missing folder then
            // throws and makes unzip return false.
            if (!f.mkdirs()) {
                Log.v(TAG, "mkdir of : " + dir + " failed!");
            }
        }
    }
}
