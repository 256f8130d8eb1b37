/*
 * Adapts the shared VungleWrapper singleton to the InterstitialsAdsProviders interface for one
 * placement read from the attributes JSON. The constructor initializes the wrapper with the app
 * id, registers the placement and a listener, then starts the wrapper unless the global data says
 * rewarded ads are included. The listener drops callbacks for other placement ids and turns the
 * rest into LocationInternalDelegate calls. cacheAd asks the wrapper to load, show plays only a
 * playable placement, and stopAds blocks further caching.
 */
package com.privotec.publishingsdk.adsproviders.vungleadsproviders;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;
import com.privotec.wrappers.vungle.TTVungleListener;
import com.privotec.wrappers.vungle.VungleWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class VungleAdsProviders implements InterstitialsAdsProviders{

        final private static String TAG = VungleAdsProviders.class.getSimpleName();

        /**
         * Set true by the constructor and cleared only by stopAds; it gates cacheAd but not show.
         */
        private boolean mEnabled = false;
        private String mPlacementId = null;
        private final LocationInternalDelegate mDelegate;


    private VungleAdsProviders(Activity activity, String apId, LocationInternalDelegate delegate, JSONObject attributes) {
            Log.v(TAG, "interstitial create VungleAdsProviders: " + apId);
            mDelegate = delegate;
            mEnabled = true;
            try{
                // If the key is missing, the exception is logged and mPlacementId stays null. The
                // wrapper still gets init and addPlacementId(null), and because a non-null
                // placement id never equals null, every listener callback is then skipped.
                mPlacementId = attributes.getString("placementid");
            }
            catch (JSONException e) {
                Log.e(TAG,  "failed parsing vungle attributes values. exception - " + e.getMessage());
            }
            VungleWrapper.getInstance().init(activity,apId);
            VungleWrapper.getInstance().addPlacementId(mPlacementId);
            // Each forwarding callback compares the reported placement id with mPlacementId, so
            // events for other placement ids are skipped. onSuccess and onAutoCacheAdAvailable do
            // nothing, and onError only logs.
            TTVungleListener listener = new TTVungleListener() {
                @Override
                public void onSuccess() {}
                @Override
                public void onError(Throwable throwable) {Log.d(TAG, "Init error: " + throwable.getMessage());}
                @Override
                public void onAdLoad(String placementId) {if(placementId.equals(mPlacementId)){
                    Log.v(TAG, "onAdLoad: "+ placementId);
                    mDelegate.onLocationLoaded(null ,VungleAdsProviders.this);}}
                @Override
                public void onLoadedError(String placementId, Throwable throwable) {
                    if(placementId.equals(mPlacementId)){
                    Log.v(TAG, "onLoadedError: " + placementId + " error: " + ((throwable != null ) ? throwable.getMessage() : "null"));
                    mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, VungleAdsProviders.this);}}
                @Override
                public void onAdStart(String placementId) {
                    if(placementId.equals(mPlacementId)){
                    Log.v(TAG, "onAdStart: "+ placementId);
                    mDelegate.onShown(null ,VungleAdsProviders.this);}}
                @Override
                public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked) {
                    if(placementId.equals(mPlacementId)){
                    Log.v(TAG, "onAdEnd: "+ placementId + " ,completed: " + completed + " ,isCTAClicked: " + isCTAClicked);
                    // A click is reported before the close. With isCTAClicked true the delegate
                    // gets onClicked and then onClosed; with false it gets only onClosed. The
                    // completed flag is only logged.
                    if (isCTAClicked){
                        mDelegate.onClicked(null ,VungleAdsProviders.this);
                    }
                    mDelegate.onClosed(null ,VungleAdsProviders.this);}
                }
                @Override
                public void onAutoCacheAdAvailable(String placementId) {}
                @Override
                public void onShownError(String placementId, Throwable reason) {
                    if(placementId.equals(mPlacementId)){
                    Log.v(TAG, "onShownError: "+ placementId + " ,reason: " + reason.getMessage());
                    mDelegate.onShowFailed(null ,VungleAdsProviders.this);
                }}
            };
            VungleWrapper.getInstance().addListener(listener);
            // start runs only when isRewardedAdsIncluded is false; the cast expects getGlobalData
            // to return a GlobalData.
            if (!((GlobalData) ServiceManager.instance().getGlobalData()).isRewardedAdsIncluded()){
                VungleWrapper.getInstance().start();
            }
        }

        @Override
        public boolean cacheAd() {
            // Once stopAds has run, this returns false without touching the wrapper. Otherwise
            // true means only that loadAd was requested; the result arrives later through onAdLoad
            // or onLoadedError.
            if(!mEnabled){
                Log.v(TAG, "vungle interstitial stopped, not requesting new interstitial !");
                return false;
            }

            Log.v(TAG, "interstitial cacheAd");
            VungleWrapper.getInstance().loadAd(mPlacementId);
            return true;
        }
    @Override
    public void show() {
        // When the placement is not playable this only logs. No load is started and the delegate
        // receives no onShowFailed from this path.
        if(VungleWrapper.getInstance().isAdPlayable(mPlacementId)){
            Log.v(TAG, "interstitial showInterstitial");
            VungleWrapper.getInstance().playAd(mPlacementId,null);
        }else{
            Log.e(TAG, "vungle interstitial showInterstitial ad not ready!");
        }
    }
    @Override
    public String getName() {
        return "vungle";
    }

    @Override
    public void stopAds() {
        mEnabled = false;
    }
}
