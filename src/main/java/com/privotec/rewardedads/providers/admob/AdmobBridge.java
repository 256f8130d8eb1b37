/*
 * Connects the Google Mobile Ads rewarded-ad API to the shared provider framework. init reads the
 * ad unit key, sets up the SDK and its child-directed tag, then starts the first load through
 * requestRV. requestRV builds the request on the UI thread with consent and content-rating extras
 * and hands it to AdmobDelegate's load callback, which stores the loaded ad back here through
 * setAd. Readiness needs both a stored ad and the delegate's loaded flag, and showAd attaches the
 * delegate's full-screen and reward callbacks before showing. init must run first, because
 * requestRV, showAd and updateAdNetwork use the mActivity, mKey and mDelegate it sets.
 */
package com.privotec.rewardedads.providers.admob;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class AdmobBridge extends AdsProviderBridgeImpl {
    private static final String TAG = AdmobBridge.class.getName();

    private Activity mActivity;
    /**
     * Current ad. The delegate sets it on a successful load and clears it to null on a load
     * failure, a show failure or a dismissal.
     */
    private RewardedAd mAd;
    private AdmobDelegate mDelegate;
    /**
     * Mediation network name for the current ad. updateAdNetwork refreshes it on each load, and it
     * is null until the first load.
     */
    private String mAdNetwork;
    /**
     * Ad unit id passed to RewardedAd.load, taken from "admobKey" or, when that is absent, from
     * "fyberAppId".
     */
    private String mKey;
    /**
     * Called only from AdmobDelegate's callbacks, which own the loaded and cleared transitions of
     * mAd.
     */
    protected void setAd(RewardedAd ad) { mAd = ad; }

    /**
     * Uses the same lookup order as init and returns true only for a non-empty result. The
     * fallback is used only when "admobKey" is null, so an "admobKey" of "" returns false even
     * when "fyberAppId" is set.
     */
    public boolean validateCredentials(ConfigurationFetcherHelper config) {
        String key = config.getString("admobKey");
        if (key == null) {
            key = config.getString("fyberAppId");
        }

        return (key != null &&
                !key.isEmpty());
    }

    /**
     * Same test as isAdReady except that mEnabled is ignored.
     */
    public boolean internalIsAdReady() { return (mAd != null && mDelegate.isLoaded()); }

    @Override
    public void init(final AdsProviderDelegate deleg, final ConfigurationFetcherHelper config, Activity activity) {
        // The delegate is created before requestRV runs, because requestRV passes its load
        // callback to the SDK. It also becomes the base class's mProviderDelegate.
        mDelegate = new AdmobDelegate(deleg, this);
        mProviderDelegate = mDelegate;
        mActivity = activity;
        mName = "admob-rv";

        mKey = config.getString("admobKey");
        if (mKey == null) {
            mKey = config.getString("fyberAppId");
        }

        // The completion listener does nothing, and the first requestRV below is issued without
        // waiting for initialization to finish.
        MobileAds.initialize(mActivity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // The request configuration is global to the SDK. It is rebuilt from the current one so
        // that only the child-directed tag changes and the other settings are kept.
        MobileAds.setRequestConfiguration(
                MobileAds.getRequestConfiguration()
                        .toBuilder()
                        .setTagForChildDirectedTreatment(getTagForChildDirectedTreatment())
                        .build());

        mEnabled = true;

        requestRV();
    }

    // 1 = child-directed treatment, 0 = not child-directed
    private int getTagForChildDirectedTreatment() {
        int tag;
        GlobalData globalData = (GlobalData)ServiceManager.instance().getGlobalData();
        GlobalData.AudienceMode mode = globalData.getAudience().getAudienceMode();

        if (mode == GlobalData.AudienceMode.CHILDREN ||
                mode == GlobalData.AudienceMode.MIXED_CHILDREN) {
            tag = 1;
        } else {
            tag = 0;
        }

        Log.v(TAG, "AdmobRV addExtrasToRequest tagForChildDirectedTreatment - " + ((tag != 0) ? "YES" : "NO"));
        return tag;
    }

    protected void requestRV() {
        // requestRV is also called from the delegate's Timer thread and from lifecycle callbacks,
        // so the load is posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest.Builder builder = new AdRequest.Builder();

                ConsentInstructor consentInstructor = (ConsentInstructor)ServiceManager.instance().getConsentInstructor();
                consentInstructor.setConsentToAllProviders(false);

                GlobalData globalData = (GlobalData)ServiceManager.instance().getGlobalData();
                String filteringTag = globalData.getAdmobFilteringTag();
                // extras stays null unless one of the three checks below adds a key. For example,
                // with no filtering tag, consent given and UA mode off, the request carries no
                // network extras at all.
                Bundle extras = null;
                if (filteringTag != null) {
                    extras = new Bundle();
                    extras.putString("max_ad_content_rating", filteringTag);
                }

                // When "admob-rv" must not use consent, "npa"="1" asks for non-personalized ads.
                if (consentInstructor.shouldConsent("admob-rv") == false) {
                    if (extras == null) {
                        extras = new Bundle();
                    }

                    Log.v(TAG, "createAdRequest npa - 1");

                    extras.putString("npa", "1");
                }

                if (consentInstructor.isUAMode()) {
                    if (extras == null) {
                        extras = new Bundle();
                    }

                    Log.v(TAG, "createAdRequest tag_for_under_age_of_consent - true");

                    extras.putBoolean("tag_for_under_age_of_consent", true);
                }

                if (extras != null) {
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }

                AdRequest request = builder.build();

                // The result arrives in the delegate's rewardedAdLoadCallback, which calls setAd
                // and then notifies the framework.
                RewardedAd.load(mActivity, mKey, request, mDelegate.rewardedAdLoadCallback);
            }
        });
    }

    @Override
    public boolean isAdReady() { return (mEnabled && mAd != null && mDelegate.isLoaded()); }

    @Override
    public boolean showAd() {
        // Returns true as soon as the show is queued on the UI thread, not when the ad appears.
        // The actual outcome comes back through the delegate's callbacks.
        if (isAdReady()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    // The content callback is attached before show so that the showed, dismissed
                    // and failed events reach the delegate for this ad.
                    mAd.setFullScreenContentCallback(mDelegate.fullScreenContentCallback);

                    mAd.show(mActivity, mDelegate.onUserEarnedRewardListener);
                }
            });

            return true;
        }

        return false;
    }

    @Override
    public String getAdNetwork() { return mAdNetwork; }

    /**
     * Called from the delegate right after setAd on a successful load, so mAd is set at that
     * point.
     */
    public void updateAdNetwork() {
        mAdNetwork = Utils.convertAdmobMedName(mAd.getResponseInfo().getMediationAdapterClassName());
    }

    @Override
    public String getName() { return "Admob"; }

    /**
     * Resume and pause handling for this provider lives in the listener that AdmobDelegate
     * registers.
     */
    @Override
    public void onResume(AppLifeCycleResumeState state) { }

    @Override
    public void onPaused() { }

}
