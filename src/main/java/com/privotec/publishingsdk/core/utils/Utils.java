/*
 * Static helpers shared across the SDK: time in seconds, a cached advertising id, network checks,
 * hex digests, banner sizing by screen width, JSON comparison and merging, adapter-name mapping,
 * asset existence checks, bucket rounding and timestamp parsing. The only state is sAdvertisingId,
 * which initAdvertisingId writes and getAdvertisingId reads; it stays empty until that call runs.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Utils {
    private static final String TAG = "Utils";
    /**
     * Empty until initAdvertisingId runs, and empty whenever the stored limit-tracking flag is on.
     */
    private static String sAdvertisingId = "";

    public enum BannerSize {
        BannerSizeSmall, BannerSizeMedium, BannerSizeLarge
    }

    private Utils() {
    }

    /**
     * Unix time in whole seconds, truncated from milliseconds.
     */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The returned AdInfo sets the field at once, and the delegate applies the same rule if it is
     * ever invoked. For example, a stored id with limit tracking on yields "", while no stored id
     * yields "anonymous".
     */
    public static void initAdvertisingId(Context context) {
        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context, new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
            @Override
            public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo) {
                sAdvertisingId = adInfo.isLimitAdTrackingEnabled() ? "" : adInfo.getId();
            }
        });
        if (adInfo != null)
            sAdvertisingId = adInfo.isLimitAdTrackingEnabled() ? "" : adInfo.getId();
    }

    public static String getAdvertisingId() {
        return sAdvertisingId;
    }

    /**
     * Null when either the connectivity service or an active network is absent; the three checks
     * below treat null as offline.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Hex-encodes the digest as two lowercase digits per byte, so a 16-byte MD5 gives 32
     * characters and SHA-256 gives 64. Null input or any exception gives null.
     */
    private static String digest(String algorithm, String value) {
        if (value == null)
            return null;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String md5(String value) {
        return digest("MD5", value);
    }

    public static String SHA256(String value) {
        return digest("SHA-256", value);
    }

    /**
     * Chooses by width in density-independent pixels. For example, 1080 px at density 2.625 is
     * about 411 dp, so Small, while 1536 px at density 2 is 768 dp, so Large.
     */
    public static BannerSize calculateBannerSize(Activity activity, String orientation) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float widthDp = metrics.widthPixels / metrics.density;
        if (widthDp >= 728)
            return BannerSize.BannerSizeLarge;
        if (widthDp >= 468)
            return BannerSize.BannerSizeMedium;
        return BannerSize.BannerSizeSmall;
    }

    /**
     * Two nulls are equal and a single null is not. Otherwise equality is by serialized text, so
     * element order matters.
     */
    public static boolean compareJsonArrays(JSONArray first, JSONArray second) {
        if (first == null || second == null)
            return first == second;
        return first.length() == second.length() && first.toString().equals(second.toString());
    }

    /**
     * Matches by substring on the lower-cased class name, and the first match in the listed order
     * wins. Null or no match gives plain "admob".
     */
    public static String convertAdmobMedName(String adapterClassName) {
        if (adapterClassName == null)
            return "admob";
        String name = adapterClassName.toLowerCase(Locale.US);
        if (name.contains("mopub"))
            return "admob-mopub";
        if (name.contains("ironsource"))
            return "admob-ironsource";
        if (name.contains("unity"))
            return "admob-unityads";
        if (name.contains("vungle"))
            return "admob-vungle";
        if (name.contains("facebook"))
            return "admob-facebook";
        return "admob";
    }

    /**
     * Opening and closing the stream proves the asset exists; any exception, including a missing
     * asset, gives false.
     */
    public static boolean fileExistsInAssets(String path, AssetManager assetManager) {
        try {
            InputStream stream = assetManager.open(path);
            stream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isKindle() {
        return "Amazon".equals(Build.MANUFACTURER);
    }

    /**
     * Copies only the top-level pairs; nested JSONObject and JSONArray values are stored as they
     * are, not converted to maps.
     */
    public static Map<String, Object> jsonKeyValueToMap(JSONObject jsonKeyValue) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> itr = jsonKeyValue.keys();

        while(itr.hasNext()) {
            String key = itr.next();
            Object value = jsonKeyValue.get(key);
            map.put(key, value);
        }

        return map;
    }

    /**
     * Concatenates first and then second, skipping a null array; duplicate values are kept.
     */
    public static String[] mergeJSONArrayToStringArray(JSONArray first, JSONArray second) {
        List<String> merged = new ArrayList<>();
        for (JSONArray array : new JSONArray[]{first, second}) {
            for (int i = 0; array != null && i < array.length(); i++)
                merged.add(array.optString(i));
        }
        return merged.toArray(new String[0]);
    }

    /**
     * Copies second, then first. When keepFirstOnConflict is true, first's values overwrite shared
     * keys; otherwise second's stay. For example, first {a:1} and second {a:2,b:3} give {a:2,b:3}
     * with false and {a:1,b:3} with true. A JSONException ends the merge early and returns what
     * was copied so far.
     */
    public static JSONObject mergeJsons(JSONObject first, JSONObject second, boolean keepFirstOnConflict) {
        JSONObject merged = new JSONObject();
        try {
            for (JSONObject json : new JSONObject[]{second, first}) {
                if (json == null)
                    continue;
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (json == first && !keepFirstOnConflict && merged.has(key))
                        continue;
                    merged.put(key, json.get(key));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "mergeJsons: " + e.getMessage());
        }
        return merged;
    }

    /**
     * Returns the first bucket, in array order, that is at least value, and past all of them
     * returns the last bucket plus "+". For example, with {1,5,10}, 3 gives "5" and 12 gives
     * "10+". buckets must be non-empty.
     */
    public static String roundTo(int value, int[] buckets) {
        for (int bucket : buckets) {
            if (value <= bucket)
                return String.valueOf(bucket);
        }
        return buckets[buckets.length - 1] + "+";
    }

    /**
     * A null format selects a pattern with milliseconds and a numeric zone offset, so
     * "1970-01-01T00:01:00.000+0000" gives 60. A bad pattern, a null timestamp or a parse failure
     * gives -1.
     */
    public static long timeStampToSeconds(String timeStamp, String format) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format != null ? format : "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            return dateFormat.parse(timeStamp).getTime() / 1000;
        } catch (Exception e) {
            return -1;
        }
    }
}
