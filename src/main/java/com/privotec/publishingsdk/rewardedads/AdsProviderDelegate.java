/*
 * Collects callbacks from every rewarded-ad provider and turns them into one app-facing readiness
 * signal plus analytics. Providers register, then report ready, not-ready and enabled state; each
 * report reruns calculateStatus, and notifyReady calls the RewardedAdsDelegate only when the
 * combined status changes, gated by connectivity. Show, reward and close callbacks are forwarded
 * to the app, counted, and logged with the ad ID created when that provider last reported ready.
 * Provider status, enabled state and the combined status are static, so every instance shares
 * them, while ad IDs, counters and flags belong to each instance.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.LocationMgrInternal;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsProviderDelegate {
    private static final String TAG = AdsProviderDelegate.class.getSimpleName ();
    /**
     * StatusUnknown is only the starting value of a registration and of mStatus; calculateStatus
     * returns only ready or not ready, so the first notifyReady after class load always counts as
     * a change.
     */
    private static final Integer StatusUnknown = -1;
    private static final Integer StatusNotReady = 0;
    private static final Integer StatusReady = 1;
    private RewardedAdsDelegate mRewardedAdsDelegate;
    private RewardedAdsServiceImpl mRewardedAdsServiceImpl;
    /**
     * Static, so a later instance sees providers registered through an earlier one; this class
     * never removes entries.
     */
    private static Map<String, Integer> mProvidersStatus = null;
    private static Map<String, Boolean> mProviderEnabledState = null;
    /**
     * Last combined status sent to the app; notifyReady compares it with calculateStatus to
     * suppress repeated callbacks.
     */
    private static Integer mStatus = StatusUnknown;
    private boolean mConnectivity;
    private boolean mBannerWasShown;
    private int viewCounter = 0;
    private int rewardCounter = 0;
    private boolean isAdPlaying = false;
    /**
     * Latest unique ad ID per provider, set by logAdIsReady and attached to view, reward and close
     * events, with "NA" sent when none exists yet.
     */
    private Map<String, String> mAdIds;
    private String mAdNetwork;

    public AdsProviderDelegate(RewardedAdsServiceImpl rewardedAdsServiceImpl, RewardedAdsDelegate rewardedAdsDelegate, boolean connectivity){
        mRewardedAdsDelegate = rewardedAdsDelegate;
        mRewardedAdsServiceImpl = rewardedAdsServiceImpl;
        // Created only when null, so existing static maps survive the construction of new
        // instances.
        if (null == mProvidersStatus){
            mProvidersStatus = new HashMap<>();
        }

        if (null == mProviderEnabledState){
            mProviderEnabledState = new HashMap<>();
        }
        mConnectivity = connectivity;
        mBannerWasShown = false;
        mAdIds = new HashMap<>();
    }

    /**
     * Enabled state is kept apart from readiness; calculateStatus counts a provider as ready only
     * when both agree.
     */
    public void setProviderEnableState(boolean enabled, String providerName){
        mProviderEnabledState.put(providerName, enabled);
        notifyReady(providerName);
    }

    public void updateConnectivityStatus(boolean connectivityStatus){
        mConnectivity = connectivityStatus;
        // Readiness is re-sent on a connectivity change only while the combined status is ready;
        // otherwise the app was already told the ad is not ready, whatever the connectivity.
        if (mStatus == StatusReady){
            if (mConnectivity){
                mRewardedAdsDelegate.adIsReady();
            } else {
                mRewardedAdsDelegate.adIsNotReady();
            }
        }
    }

    public void updateBannersWasShownStatus(boolean bannersWasShownStatus){
        mBannerWasShown = bannersWasShownStatus;
    }

    public void registerProvider(String providerName) {
        // Re-registering resets the provider to unknown without notifying the app.
        mProvidersStatus.put(providerName, StatusUnknown);

        Log.d(TAG, "Register provider : " + providerName);
    }

    public void adIsReady(String providerName){
        // Logs first, so a fresh ad ID is stored before the status update can trigger any app
        // callback.
        logAdIsReady(providerName,true);
        mProvidersStatus.put(providerName, StatusReady);
        notifyReady(providerName);
    }

    public void adIsNotReady(String providerName){
        logAdIsReady(providerName,false);
        mProvidersStatus.put(providerName, StatusNotReady);
        notifyReady(providerName);
    }

    public void adWillShow(String providerName, String adNetwork){
        // Remembers the reported network for the view event's adProvider field, and marks an ad as
        // playing until adDidClose.
        mAdNetwork = adNetwork;
        isAdPlaying = true;
        if (mRewardedAdsServiceImpl != null) {
            mRewardedAdsServiceImpl.setShowInProcess(false);
        }
        mRewardedAdsDelegate.adWillShow();
        logAnalyticsForProvider(providerName, false);
        Log.d(TAG, providerName + " notification : Ad will show");
    }

    public void adWillShow(String providerName){
        adWillShow(providerName, null);
    }

    public void adDidClose(String providerName){
        // Ends a show: tells the location manager, clears the show-in-process flag, logs the
        // complete view and an adClosed event, notifies the app, then re-shows banners if
        // updateBannersWasShownStatus(true) was recorded.
        if (ServiceManager.instance().getLocationMgr() != null) {
            ((LocationMgrInternal) ServiceManager.instance().getLocationMgr()).rewardedAdWasShown();
        }

        if (mRewardedAdsServiceImpl != null) {
            mRewardedAdsServiceImpl.setShowInProcess(false);
        }
        logAdEvent("Rewarded Ads Complete View", providerName);
        try {
            // Only the provider's short name is real data here; click, eCPM, status and version
            // fields are fixed values.
            JSONObject adClosedData = new JSONObject();
            adClosedData.put("adClicked", false);
            adClosedData.put("adEcpm", 0);
            adClosedData.put("adLeftApplication", false);
            adClosedData.put("adProvider", shortName(providerName));
            adClosedData.put("adProviderVersion", "NA");
            adClosedData.put("adSdkVersion", "NA");
            adClosedData.put("adType", "REWARDED_VIDEO");
            adClosedData.put("adStatus", "NA");
            adClosedData.put("platform", "ANDROID");
             if (ServiceManager.instance().getAnalytics() != null) {
                 ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adClosed", adClosedData, false, true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
        }


        // The app is notified before isAdPlaying is cleared, so isAdPlaying() still returns true
        // during the app's adDidClose callback.
        mRewardedAdsDelegate.adDidClose();
        isAdPlaying = false;
        Log.d(TAG, providerName + " notification : Ad did close");

        if (mBannerWasShown && ServiceManager.instance().getBanners() != null) {
            ServiceManager.instance().getBanners().show(true);
        }
    }

    private String shortName(String providerName) {
        // A short provider name from the current rewarded full name
        String shortName = providerName.toLowerCase();
        // Lowercases and cuts at the first hyphen, e.g. "Foo-Bar-1" becomes "foo"; a name without
        // a hyphen is only lowercased.
        int pos = shortName.indexOf("-");
        if (pos != -1) {
            shortName = shortName.substring(0,pos);
        }
        return shortName;
    }

    public void adShouldReward(String providerName){
        // Rewards are counted and logged like views, but without the adProvider field.
        mRewardedAdsDelegate.adShouldReward();
        logAnalyticsForProvider(providerName, true);
        Log.d(TAG, providerName + " notification : Ad should reward");
    }

    public void adShouldNotReward(String providerName){
        mRewardedAdsDelegate.adShouldNotReward();
        Log.d(TAG, providerName + " notification : Ad should not reward");
    }

    public boolean isAdPlaying() {
        return isAdPlaying;
    }

    private void notifyReady(String providerName){
        Integer status = calculateStatus();
        // Only a change in combined status reaches the app, and ready is reported only with
        // connectivity; e.g. a ready status while offline sends adIsNotReady.
        if (status != mStatus) {

            logAdIsReadyToApp(status == StatusReady && mConnectivity);
            mStatus = status;
            if (mStatus == StatusReady && mConnectivity){
                mRewardedAdsDelegate.adIsReady();
            } else {
                mRewardedAdsDelegate.adIsNotReady();
            }
            Log.d(TAG, providerName + " notification : Ad is " + ((mStatus != StatusReady)?"not ":"") + "Ready");
        }
    }

    private Integer calculateStatus(){
        // Ready if any registered provider is both ready and explicitly enabled; a provider
        // missing from mProviderEnabledState counts as disabled, and an empty registry gives not
        // ready.
        for (String id : mProvidersStatus.keySet()){
            Integer itemStatus = mProvidersStatus.get(id);
            Boolean itemState = mProviderEnabledState.get(id);

            if (itemStatus == StatusReady && Boolean.TRUE.equals(itemState)){
                return StatusReady;
            }
        }
        return StatusNotReady;
    }

    private void logAnalyticsForProvider(String name, boolean isReward) {
        ServiceManager sm = ServiceManager.instance();
        if (sm.getAnalytics() == null)
            return;

        String event = "";
        if (isReward) {
            event = "Rewarded Ads Reward Achieved";
        } else {
            event = "Rewarded Ads View";
        }

        // Counters belong to the instance and are never reset here; from the tenth event on the
        // value is bucketed, e.g. the 9th view sends "9", the 10th and later send "10+".
        int counter = 0;
        if (isReward) {
            counter = ++rewardCounter;
        } else {
            counter = ++viewCounter;
        }

        String counterString = Integer.toString(counter);
        if (counter >= 10) {
            counterString = "10+";
        }

        try {
            JSONObject body = new JSONObject();
            body.put("Ad Provider", name);
            body.put("Times Per Session", counterString);
            body.put("Unique Ad ID", mAdIds.get(name) != null ? mAdIds.get(name) : "NA");

            // Only view events carry adProvider, using the network from adWillShow or else the
            // provider name.
            if (!isReward) {
                body.put("adProvider", mAdNetwork != null ? mAdNetwork : name);
            }
            sm.getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, event, body, false, true);
        } catch (JSONException e) {
            e.printStackTrace();;
        }
        Log.d(TAG, "Log Analytics Event :: " + event + " Ad Provider=" + name + " Times Per Session=" + counterString);
    }

    private void logAdEvent(String eventName, String name) {
        ServiceManager sm = ServiceManager.instance();
        if (sm.getAnalytics() == null)
            return;

        try {
            JSONObject body = new JSONObject();
            body.put("Ad Provider", name);
            body.put("Unique Ad ID", mAdIds.get(name) != null ? mAdIds.get(name) : "NA");
            sm.getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, eventName, body, false, true);
        } catch (JSONException e) {
            e.printStackTrace();;
        }
    }

    private void logAdIsReady(String name, boolean isReady) {
        ServiceManager sm = ServiceManager.instance();
        if (sm == null || sm.getAnalytics() == null)
            return;

        try {
            JSONObject body = new JSONObject();
            if (isReady) {
                // Each ready report mints a new UUID that replaces the provider's previous ad ID.
                String adId = UUID.randomUUID().toString();
                mAdIds.put(name, adId);
                body.put("Unique Ad ID", adId);
            }
            body.put("Ad Provider", name);
            body.put("Ad Is Ready", isReady);
            sm.getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "Rewarded Ads Ad Is Ready", body, false, true);
        } catch (JSONException e) {
            e.printStackTrace();;
        }
    }

    private void logAdIsReadyToApp(boolean isReady) {
        ServiceManager sm = ServiceManager.instance();
        if (sm.getAnalytics() == null)
            return;

        String event = "Application ad is not ready";
        if (isReady) {
            event = "Application ad is ready";
        }

        // Sent with no body, only from notifyReady when the combined status changes.
        sm.getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, event, null, false, true);
    }
}
