// Stand-in for the Chartboost SDK interstitial (com.chartboost.sdk.ads.Interstitial): cache and show succeed, callbacks on
// the main looper; a test sets noFill to get "no ad", expired for cached ads that expired, showError for a show that fails,
// and dismissShown() plays the user closing the shown ad.
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public class Interstitial {
    public static boolean noFill;
    public static boolean expired;
    public static boolean showError;
    private static Interstitial shown;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private final String location;
    private final InterstitialCallback callback;
    private boolean cached;

    public Interstitial(String location, InterstitialCallback callback, Object mediation) {
        this.location = location;
        this.callback = callback;
    }

    public String getLocation() { return location; }

    public boolean isCached() { return cached && !expired; }

    public void cache() {
        main.post(() -> {
            cached = !noFill;
            callback.onAdLoaded(new CacheEvent(this), noFill ? new CacheError(CacheError.Code.NO_AD_FOUND) : null);
        });
    }

    /**
     * Shows even when nothing is cached; the Chartboost SDK answers that with a show error.
     */
    public void show() {
        main.post(() -> {
            if (showError) {
                callback.onAdShown(new ShowEvent(this), new ShowError(ShowError.Code.INTERNAL));
                return;
            }
            cached = false;
            shown = this;
            callback.onAdRequestedToShow(new ShowEvent(this));
            callback.onAdShown(new ShowEvent(this), null);
        });
    }

    public static void dismissShown() {
        Interstitial ad = shown;
        shown = null;
        main.post(() -> ad.callback.onAdDismiss(new DismissEvent(ad)));
    }
}
