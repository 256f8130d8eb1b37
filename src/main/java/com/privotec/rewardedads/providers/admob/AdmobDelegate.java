/*
 * Receives Google Mobile Ads callbacks for AdmobBridge and turns them into framework events under
 * the name "admob-rv". The bridge hands the three public callback objects to the SDK. A load
 * stores the ad in the bridge and sets mIsLoaded, while a close or a load failure clears it and
 * requests again: straight after a close, or after 30 seconds on a failure while in the
 * foreground. A lifecycle listener registered in the constructor tracks background state, cancels
 * the retry timer on pause and reloads on resume when nothing is loaded.
 */
package com.privotec.rewardedads.providers.admob;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;

import java.util.Timer;
import java.util.TimerTask;

public class AdmobDelegate extends ProvidersDelegate {
    private static final String TAG = AdmobDelegate.class.getName();

    private final AdmobBridge mBridge;
    /**
     * Set by onRewarded during a show, then read and reset in onRewardedVideoAdClosed to decide
     * between rewarding and not rewarding.
     */
    private boolean mRewarded;
    /**
     * True between onPaused and onResume, and suppresses the 30-second failure retry.
     */
    private boolean mInBackground;
    /**
     * Holds the pending failure retry. It is null after a pause and is replaced on each failure.
     */
    private Timer mTimer;

    public final OnUserEarnedRewardListener onUserEarnedRewardListener = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            onRewarded(rewardItem);
        }
    };

    public final RewardedAdLoadCallback rewardedAdLoadCallback =
            new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    // The ad is stored before onRewardedVideoAdLoaded because that method calls
                    // updateAdNetwork, which reads it.
                    mBridge.setAd(ad);

                    onRewardedVideoAdLoaded();
                }
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    mBridge.setAd(null);

                    onRewardedVideoAdFailedToLoad(adError.getCode());
                }
            };

    public final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            onRewardedVideoStarted();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // A show failure is handled like a dismissal: readiness is cleared, no reward is
            // reported unless one was granted, and a new ad is requested.
            mBridge.setAd(null);

            onRewardedVideoAdClosed();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            mBridge.setAd(null);

            onRewardedVideoAdClosed();
        }
    };

    /**
     * Each construction registers another listener with the app lifecycle manager.
     */
    public AdmobDelegate(AdsProviderDelegate deleg, AdmobBridge bridge) {
        mIsLoaded = false;
        mDelegate = deleg;
        mBridge = bridge;
        mRewarded = false;
        mTimer = new Timer();
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onResume(AppLifeCycleResumeState state, Object sharingState) {
                mInBackground = false;
                // Reloads on return only when the bridge is enabled and nothing is loaded, which
                // also covers a retry that was cancelled while paused.
                if (mBridge.mEnabled && !mIsLoaded) {
                    mBridge.requestRV();
                }
            }

            @Override
            public void onPaused() {
                mInBackground = true;
                // Cancels any pending retry. A cancelled Timer cannot schedule again, so the
                // failure path creates a fresh one.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = null;
            }
        });
    }

    private boolean mIsLoaded;
    public boolean isLoaded() { return mIsLoaded; }

    public void onRewardedVideoAdLoaded() {
        mIsLoaded = true;
        Log.v(TAG, "onRewardedVideoAdLoaded");
        // The network is refreshed before adIsReady, so getAdNetwork already names this ad's
        // network when listeners react.
        mBridge.updateAdNetwork();
        mDelegate.adIsReady("admob-rv");
    }

    public void onRewardedVideoStarted() {
        Log.v(TAG, "onRewardedVideoStarted");
        mDelegate.adWillShow("admob-rv", mBridge.getAdNetwork());
    }

    /**
     * Order matters: not-ready first, then the reward decision, then the close, then a new
     * request.
     */
    public void onRewardedVideoAdClosed() {
        mDelegate.adIsNotReady("admob-rv");
        mIsLoaded = false;
        Log.v(TAG, "onRewardedVideoAdClosed");
        if (!mRewarded) {
            mDelegate.adShouldNotReward("admob-rv");
        }
        // Reset so that the next show starts out unrewarded.
        mRewarded = false;
        mDelegate.adDidClose("admob-rv");
        mBridge.requestRV();
    }

    public void onRewarded(RewardItem reward) {
        Log.v(TAG, "onRewarded");
        mRewarded = true;
        mDelegate.adShouldReward("admob-rv");
    }

    public void onRewardedVideoAdFailedToLoad(int error) {
        mIsLoaded = false;
        Log.v(TAG, "onRewardedVideoAdFailedToLoad - code - " + error);
        mDelegate.adIsNotReady("admob-rv");

        // A failure in the background schedules nothing, and onResume issues the next request
        // instead.
        if (!mInBackground) {
            // retry after 30 sec
            if (mTimer != null) {
                // Only one retry stays pending, because a new failure cancels the old timer before
                // scheduling on a new one.
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.v(TAG, "requesting new rewarded ad.");
                    mBridge.requestRV();
                }
            }, 30000);
        }
    }
}
