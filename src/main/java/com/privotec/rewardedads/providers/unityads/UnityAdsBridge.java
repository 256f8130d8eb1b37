/*
 * Connects Unity Ads to the provider framework for a single placement, here called the zone. init
 * reads the game and zone ids and stops early if either is empty. Otherwise it builds a
 * UnityAdsDelegate and passes it as the initialization listener, and that delegate then loads the
 * zone and tracks the readiness that isAdReady and showAd read. GDPR consent is written as Unity
 * metadata after initialization in init, and again whenever the static setConsent is called.
 */
package com.privotec.rewardedads.providers.unityads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.MetaData;

public class UnityAdsBridge extends AdsProviderBridgeImpl {

    private static final String TAG = UnityAdsBridge.class.getSimpleName();

    private Activity mActivity               = null;
    private UnityAdsDelegate mUnityAdsDelegate = null;
    /**
     * Placement id used for both show and the delegate's loads.
     */
    private String  mZoneId                 = "";

    @Override
    public void init(final AdsProviderDelegate providersDelegate, final ConfigurationFetcherHelper config, Activity activity) {
        mEnabled = true;
        mName = "unity-ads";
        String gameId = config.getString("unityAdsGameId");
        mZoneId = config.getString("unityAdsZoneId");

        boolean valid = true;
        // TextUtils.isEmpty treats null and "" alike. For example, a zone id of "" logs the
        // failure and returns before any delegate or SDK call.
        if (TextUtils.isEmpty(gameId)) { valid = false; }
        if (TextUtils.isEmpty(mZoneId)) { valid = false; }
        if (valid == false) {
            Log.d(TAG, "Initialization failed for missing keys: unityAdsGameId | unityAdsZoneId");
            return;
        }

        mUnityAdsDelegate = new UnityAdsDelegate(providersDelegate, mZoneId);
        mActivity = activity;
        mProviderDelegate = mUnityAdsDelegate;

        try
        {
            // Test mode is off. The delegate's onInitializationComplete starts the first load of
            // mZoneId.
            UnityAds.initialize(mActivity, gameId, false, mUnityAdsDelegate);
            Log.d(TAG, "Initialized with gameId=" + gameId + " zoneID=" + mZoneId);

            final MetaData gdprMetaData = new MetaData(mActivity);
            ConsentInstructor consentInstructor = (ConsentInstructor)ServiceManager.instance().getConsentInstructor();
            // The consent flag is the boolean result of shouldConsent("unity-ads") and takes
            // effect on commit.
            gdprMetaData.set("gdpr.consent", consentInstructor.shouldConsent("unity-ads"));
            gdprMetaData.commit();
        }
        catch (Exception e)
        {
            // Exceptions are only logged, and mProviderDelegate stays set to the delegate created
            // above.
            Log.e(TAG, "Unity Ads failed with Exception: " + e.getLocalizedMessage());
        }
    }

    @Override
    public boolean isAdReady() {
        // Combines the bridge's enabled flag with the delegate's load state, and logs every query.
        boolean isReady = mEnabled && internalIsAdReady();
        Log.d(TAG, "isAdReady returned " + (isReady ? "YES" : "NO"));
        return isReady;
    }

    @Override
    public boolean showAd() {
        if (isAdReady()) {
            Log.d(TAG, "showAd for zone=" + mZoneId);
            // The delegate also acts as the show listener, so the start, complete and failure
            // events drive readiness and rewards.
            UnityAds.show(mActivity, mZoneId, new UnityAdsShowOptions(), mUnityAdsDelegate);
            return true;
        }

        return false;
    }

    @Override
    public void onResume(AppLifeCycleResumeState state){
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPaused(){
        Log.d(TAG, "onPaused");
    }

    /**
     * Applies the same non-null, non-empty test as init, but without logging.
     */
    public boolean validateCredentials(ConfigurationFetcherHelper config){
        String gameId = config.getString("unityAdsGameId");
        String zoneId = config.getString("unityAdsZoneId");

        boolean valid = (gameId != null &&
                !gameId.isEmpty() &&
                zoneId != null &&
                !zoneId.isEmpty());

        return valid;
    }

    public boolean internalIsAdReady() {
        return mUnityAdsDelegate.isReady();
    }

    @Override
    public void update(boolean enabled, String providerName) {
        super.update(enabled, providerName);
    }

    @Override
    public String getName(){
        return "Unity";
    }

    /**
     * Writes the same consent metadata as init, but needs no bridge instance, so consent can be
     * written again without re-running init.
     */
    public static void setConsent(final Activity activity) {
        final MetaData gdprMetaData = new MetaData(activity);
        ConsentInstructor consentInstructor = (ConsentInstructor)ServiceManager.instance().getConsentInstructor();
        gdprMetaData.set("gdpr.consent", consentInstructor.shouldConsent("unity-ads"));
        gdprMetaData.commit();
    }
}
