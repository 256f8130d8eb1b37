// Stand-in for Google Mobile Ads' InterstitialAd: a load answers on the main looper (filled unless the ad unit was set to no
// fill); a shown ad stays on screen until a test plays the user's close (dismissShown); a test sets failShow for shows that fail.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;

public class InterstitialAd {
    public static boolean failShow;
    private static InterstitialAd sShown;
    private FullScreenContentCallback mCallback;

    public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        final boolean fill = MobileAds.hasFill(adUnitId);
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    callback.onAdLoaded(new InterstitialAd());
                } else {
                    callback.onAdFailedToLoad(new LoadAdError(3));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    /**
     * Each call shows the ad again here, unlike the Google Mobile Ads SDK, where an ad object
     * shows only once and later shows fail.
     */
    public void show(Activity activity) {
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (failShow) {
                    mCallback.onAdFailedToShowFullScreenContent(new AdError(0));
                    return;
                }
                sShown = InterstitialAd.this;
                mCallback.onAdShowedFullScreenContent();
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    // Stand-in control: the user closes the ad on screen.
    public static void dismissShown() {
        final InterstitialAd ad = sShown;
        sShown = null;
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                ad.mCallback.onAdDismissedFullScreenContent();
            }
        });
    }
}
