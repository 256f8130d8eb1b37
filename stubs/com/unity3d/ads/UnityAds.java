// Stand-in for the Unity Ads SDK: start-up, load and show answer on the main looper; a placement has a fill unless a test
// set it to no fill; only a loaded placement shows (once per load) and plays to its end.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    public enum UnityAdsInitializationError {}

    public enum UnityAdsLoadError { INITIALIZE_FAILED, NO_FILL }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { COMPLETED }

    private static final Set<String> sNoFill = new HashSet<>();
    private static final Set<String> sLoaded = new HashSet<>();

    // Stand-in control: loads of these placements fail with "no fill" (an empty call gives every placement a fill again).
    public static synchronized void setNoFill(String... placementIds) {
        sNoFill.clear();
        sNoFill.addAll(Arrays.asList(placementIds));
    }

    public static void initialize(Context context, String gameId, boolean testMode, final IUnityAdsInitializationListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        final boolean fill;
        synchronized (UnityAds.class) {
            fill = !sNoFill.contains(placementId);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    synchronized (UnityAds.class) {
                        sLoaded.add(placementId);
                    }
                    listener.onUnityAdsAdLoaded(placementId);
                } else {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no fill");
                }
            }
        });
    }

    public static void show(Activity activity, final String placementId, UnityAdsShowOptions options, final IUnityAdsShowListener listener) {
        final boolean loaded;
        synchronized (UnityAds.class) {
            loaded = sLoaded.remove(placementId);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "placement not loaded");
                    return;
                }
                listener.onUnityAdsShowStart(placementId);
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
