/*
 * Translates the wrapper's Vungle events for one placement into the publishing delegate's ready,
 * show, reward and close calls under the key "vungle". It starts not ready and requests a load
 * once SDK init succeeds. It reloads right after each close or play error, and 30 seconds after
 * each load error, so a fresh ad keeps being requested. Load, show and close events for other
 * placement ids are ignored.
 */
package com.privotec.rewardedads.providers.vungle;

import android.util.Log;

import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;
import com.privotec.wrappers.vungle.TTVungleListener;
import com.privotec.wrappers.vungle.VungleWrapper;

import java.util.Timer;
import java.util.TimerTask;

public class VungleDelegate extends ProvidersDelegate implements TTVungleListener {
    private static final String TAG = VungleDelegate.class.getSimpleName();
    private String mPlacementId;

    public VungleDelegate(AdsProviderDelegate delegate, String placementId) {
        mDelegate = delegate;
        mEnabled = true;
        // Registering first and then reporting not ready leaves the provider listed but
        // unavailable until onAdLoad fires for this placement.
        mDelegate.registerProvider("vungle");
        mDelegate.adIsNotReady("vungle");
        mPlacementId = placementId;
    }

    @Override
    public void onSuccess() {
        // Init success is the first point where loading can start; the wrapper's loadAd also
        // retries while the SDK is not yet initialized.
        VungleWrapper.getInstance().loadAd(mPlacementId);
    }

    @Override
    public void onError(Throwable e) {
        Log.d(TAG, "Init error: " + e.getMessage());
    }

    @Override
    public void onAutoCacheAdAvailable(String id) {

    }

    @Override
    public void onAdLoad(String id) {
        if (id.equals(mPlacementId) && mEnabled) {
            mDelegate.adIsReady("vungle");
            Log.d(TAG, "Ad is ready.");
        }
    }

    @Override
    public void onLoadedError(final String placementId, Throwable throwable) {
        if (placementId.equals(mPlacementId) && mEnabled) {
            mDelegate.adIsNotReady("vungle");
            Log.d(TAG, "Ad is not ready.");
            // Waits 30*1000 = 30000 ms, then requests a new load on the Timer's own background
            // thread; each load error creates its own Timer.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "Load error, requesting new RV.");
                    VungleWrapper.getInstance().loadAd(placementId);
                }
            }, 30*1000);
        }
    }

    @Override
    public void onAdStart(String placementId) {
        if (placementId.equals(mPlacementId)) {
            // Marked not ready as soon as playback starts, since the shown ad is used up; unlike
            // onAdLoad, this check ignores mEnabled.
            mDelegate.adIsNotReady("vungle");
            mDelegate.adWillShow("vungle");
            Log.d(TAG, "Ad will show.");
        }
    }

    @Override
    public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
        if (placementId.equals(mPlacementId)) {
            Log.d(TAG, "Ad should " + (wasSuccessfulView ? "" : "not ") + "reward");
            // The reward decision is reported before adDidClose, and a new load follows so the
            // next ad can become ready.
            if (wasSuccessfulView) {
                mDelegate.adShouldReward("vungle");
            } else {
                mDelegate.adShouldNotReward("vungle");
            }
            mDelegate.adDidClose("vungle");
            VungleWrapper.getInstance().loadAd(placementId);
            Log.d(TAG, "Ad closed.");
        }
    }

    @Override
    public void onShownError(String placementId, Throwable throwable) {
        if (placementId.equals(mPlacementId)) {
            VungleWrapper.getInstance().loadAd(placementId);
            mDelegate.adIsNotReady("vungle");
            Log.d(TAG, "Ad is not ready. reason - " + throwable);
        }
    }
}
