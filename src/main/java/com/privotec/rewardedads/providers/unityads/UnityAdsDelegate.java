/*
 * Receives Unity Ads initialization, load and show callbacks for one zone and reports them to the
 * framework under "unity-ads". Completing initialization triggers the first load. A successful
 * load sets mIsReady, which UnityAdsBridge reads, and reports adIsReady when the placement matches
 * the zone. The end of every show, whether complete or failed, clears readiness and starts the
 * next load at once. A failed load retries after 30 seconds unless initialization failed. mEnabled
 * decides whether load and failure events reach the framework.
 */
package com.privotec.rewardedads.providers.unityads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

public class UnityAdsDelegate extends ProvidersDelegate  implements IUnityAdsInitializationListener, IUnityAdsLoadListener, IUnityAdsShowListener {
    private static final String TAG = UnityAdsDelegate.class.getSimpleName();

    /**
     * Set by a successful load and cleared by a load failure, a show failure or a show completion.
     */
    private boolean mIsReady;
    private String mZoneId;

    public boolean isReady(){
        return mIsReady;
    }

    /**
     * Registers the provider and reports it as not ready up front, so the framework knows
     * "unity-ads" before any load finishes.
     */
    public UnityAdsDelegate(AdsProviderDelegate providersDelegate, String zoneID) {
        mDelegate = providersDelegate;
        mZoneId = zoneID;
        mEnabled = true;
        mDelegate.registerProvider("unity-ads");
        mDelegate.adIsNotReady("unity-ads");
    }

    public void onUnityAdsReady(String placementId) {
        // Events for any placement other than mZoneId, or arriving while disabled, do not reach
        // the framework.
        if(!mEnabled || mZoneId==null || !mZoneId.equals(placementId))
            return;

        mDelegate.adIsReady("unity-ads");
        Log.d(TAG, "Ad is ready");

    }

    @Override
    public void onInitializationComplete() {
        UnityAds.load(mZoneId, this);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        Log.e("UnityAdsExample", "Unity Ads initialization failed with error: [" + error + "] " + message);
    }

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        // mIsReady is set before the placement check in onUnityAdsReady, so it turns true for
        // whatever placement loaded with this listener.
        mIsReady = true;
        onUnityAdsReady(placementId);
    }


    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        // Readiness is cleared even when disabled, but the framework hears of it only when
        // enabled.
        mIsReady = false;

        if(!mEnabled) return;

        mDelegate.adIsNotReady("unity-ads");
        Log.d(TAG, "Ad is not ready");

        // An initialization failure is not retried, and the framework is told the ad closed.
        if (error == UnityAds.UnityAdsLoadError.INITIALIZE_FAILED) {
            Log.e(TAG, "onUnityAdsError: [" + error + "] " + message + " - calling adDidClose");
            mDelegate.adDidClose("unity-ads");
        }else {
            Log.e(TAG, "onUnityAdsError: [" + error + "] " + message + " - retrying in 30 sec");
            // Retries on the main looper after 30000 ms. Each failure posts its own retry and none
            // are cancelled.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    UnityAds.load(mZoneId, UnityAdsDelegate.this);
                }
            }, 30000);
        }
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        mIsReady = false;
        // The reload is requested before the enabled check, so a new ad is loaded even while
        // disabled.
        UnityAds.load(mZoneId, this);
        if (!mEnabled)
            return;

        mDelegate.adIsNotReady("unity-ads");
        Log.d(TAG, "Ad is not ready");

        Log.e(TAG, "onUnityAdsError: [" + error + "] " + message + " - calling adDidClose");
        mDelegate.adDidClose("unity-ads");
    }

    @Override
    public void onUnityAdsShowStart(String placementId) {
        mDelegate.adWillShow("unity-ads");
        Log.d(TAG, "Ad will show");
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
        Log.d(TAG, "onUnityAdsShowClick: " + placementId);
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        mIsReady = false;
        // Readiness is cleared and the next load is started before the reward decision is
        // reported.
        UnityAds.load(mZoneId, this);
        mDelegate.adIsNotReady("unity-ads");

        // Only COMPLETED rewards, so a SKIPPED show reports adShouldNotReward. Either way
        // adDidClose follows.
        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
            mDelegate.adShouldReward("unity-ads");
        }
        else {
            mDelegate.adShouldNotReward("unity-ads");
        }
        mDelegate.adDidClose("unity-ads");


        Log.d(TAG, "Ad should " + (state == UnityAds.UnityAdsShowCompletionState.COMPLETED ? "" : "not") + " reward");
    }

}
