// Stand-in for Google Mobile Ads' MobileAds: start-up, the request configuration, and which ad units have no fill (set by a test).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MobileAds {
    private static RequestConfiguration sRequestConfiguration = new RequestConfiguration(0);
    private static final Set<String> sNoFill = new HashSet<>();

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }

    public static RequestConfiguration getRequestConfiguration() {
        return sRequestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        sRequestConfiguration = configuration;
    }

    // Stand-in control: loads for these ad units fail with "no fill" (an empty call gives every unit a fill again).
    public static synchronized void setNoFill(String... adUnitIds) {
        sNoFill.clear();
        sNoFill.addAll(Arrays.asList(adUnitIds));
    }

    public static synchronized boolean hasFill(String adUnitId) {
        return !sNoFill.contains(adUnitId);
    }

    // Results reach the app later, on the main looper, as from the real SDK.
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
