// Stand-in for Google Mobile Ads' RewardedAd: a load answers on the main looper (filled unless the ad unit was set to no
// fill); a shown ad plays to its end: shown, reward earned, dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    private FullScreenContentCallback mCallback;

    public static void load(Context context, final String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
        final boolean fill = MobileAds.hasFill(adUnitId);
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    callback.onAdLoaded(new RewardedAd());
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
     * Shown, reward and dismissed come back to back here, unlike the real SDK, which spaces them
     * over the user's viewing.
     */
    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onAdShowedFullScreenContent();
                listener.onUserEarnedReward(new RewardItem());
                mCallback.onAdDismissedFullScreenContent();
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }
}
