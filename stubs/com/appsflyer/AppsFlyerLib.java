// Stand-in for the AppsFlyer SDK (install attribution, not rebuilt): keeps the dev key and events sent; posts the install's conversion data to the main looper, organic unless a test sets other data.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    public interface ConversionListener {
        void onConversionData(Map<String, String> conversionData);
    }

    public static String devKey;
    /** The events sent, as "name {values}". */
    public static final List<String> events = new CopyOnWriteArrayList<>();
    private static Map<String, String> conversionData;

    /** The install came through this campaign (a test's call); null: organic. */
    public static void setConversionData(Map<String, String> data) {
        conversionData = data;
    }

    public static void start(Context context, String key, final ConversionListener listener) {
        devKey = key;
        final Map<String, String> data = conversionData != null ? conversionData : Collections.singletonMap("af_status", "Organic");
        new Handler(Looper.getMainLooper()).post(() -> listener.onConversionData(data));
    }

    /**
     * Only records the event here; AppsFlyer sends it to its servers.
     */
    public static void logEvent(String eventName, JSONObject values) {
        events.add(eventName + " " + values);
    }
}
