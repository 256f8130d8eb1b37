/*
 * Connects the Vungle ad network to the publishing SDK's rewarded-ads provider interface. init
 * reads the application and placement ids from configuration and hands them to the shared
 * VungleWrapper. It then builds a VungleDelegate and registers it both as this bridge's provider
 * delegate and as a wrapper listener, so SDK events reach the publishing delegate through it.
 * isAdReady and showAd then query and play that single placement through the wrapper.
 */
package com.privotec.rewardedads.providers.vungle;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.wrappers.vungle.VungleWrapper;

public class VungleBridge extends AdsProviderBridgeImpl {
    private static final String TAG = VungleBridge.class.getSimpleName();
    private static final String VUNGLE_APPLICATION_ID_KEY = "vungleApplicationId";
    private static final String VUNGLE_PLACEMENT_ID_KEY = "vunglePlacementId";
    private VungleDelegate vungleDelegate = null;
    private String mPlacementId = null;

    /**
     * A null placement id is not added to the wrapper's list, yet the delegate is still built with
     * it; the wrapper's start returns early while its placement list is empty.
     */
    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper configurationFetcherHelper, Activity activity) {
        mEnabled = true;
        mName = "vungle";
        String applicationId = configurationFetcherHelper.getString(VUNGLE_APPLICATION_ID_KEY);
        mPlacementId = configurationFetcherHelper.getString(VUNGLE_PLACEMENT_ID_KEY);
        VungleWrapper.getInstance().init(activity, applicationId);
        if (mPlacementId != null) {
            VungleWrapper.getInstance().addPlacementId(mPlacementId);
        }

        vungleDelegate = new VungleDelegate(delegate, mPlacementId);
        mProviderDelegate = vungleDelegate;
        VungleWrapper.getInstance().addListener(vungleDelegate);
    }

    @Override
    public boolean isAdReady() {
        // Combines this bridge's enabled flag with the SDK's playability check for the stored
        // placement; internalIsAdReady below skips the flag.
        boolean retVal = mEnabled && VungleWrapper.getInstance().isAdPlayable(mPlacementId);
        Log.d(TAG, "isAdReady returned " + (retVal ? "YES" : "NO"));
        return retVal;
    }

    @Override
    public boolean showAd() {
        if (isAdReady()) {
            Log.d(TAG, "showAd.");
            // Readiness is rechecked first, so false means nothing was played; a null AdConfig is
            // passed as given and playback events come back through the wrapper's play callback.
            VungleWrapper.getInstance().playAd(mPlacementId, null);
            return true;
        }

        return false;
    }

    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper configurationFetcherHelper) {
        String applicationId = configurationFetcherHelper.getString(VUNGLE_APPLICATION_ID_KEY);
        String placementId = configurationFetcherHelper.getString(VUNGLE_PLACEMENT_ID_KEY);
        // Both keys must be present and non-empty, so for example an empty placement id yields
        // false; only the configuration is read and no bridge or wrapper state changes.
        return applicationId != null && !applicationId.isEmpty() &&
                placementId != null && !placementId.isEmpty();
    }

    @Override
    public void onResume(AppLifeCycleResumeState state) {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public boolean internalIsAdReady() {
        return VungleWrapper.getInstance().isAdPlayable(mPlacementId);
    }


    @Override
    public String getName() {
        return "Vungle";
    }
}
