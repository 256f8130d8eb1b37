/*
 * Sends the publishing SDK's analytics events to the DeltaDNA SDK, and decides per device whether
 * that reporting happens at all. agentConfigure gates reporting by a persisted lock flag, a
 * persisted key and a first-session percentage lottery, then initialises and starts the DDNA
 * singleton. Outgoing events pass through agentModifyParams, which adds version fields, play
 * durations and extras, and then agentLogEvent, which filters, stamps fields and queues the event.
 * Each recordEvent call is queued on one single-thread executor, so events are recorded off the
 * caller's thread in the order they were submitted. Lifecycle callbacks open new DDNA sessions and
 * queue gameStarted and gameEnded, and engagement results return through the delegate.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Engagement;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.Params;
import com.deltadna.android.sdk.exceptions.NotInitialisedException;
import com.deltadna.android.sdk.helpers.ClientInfo;
import com.deltadna.android.sdk.listeners.EngageListener;
import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DeltaDNAAgent extends AnalyticsAgent {
    private static final String TAG = DeltaDNAAgent.class.getSimpleName();
    private static final String COLLECT_HOSTNAME = "collectUrl";
    private static final String ENGAGE_HOSTNAME = "engageUrl";
    private static final String USER_ENABLE_PERCENTAGE = "activateUsers";
    /**
     * Local-storage flag name; once set to true, reporting stays off on every later configure
     * until the remote config turns on activateAllUsers.
     */
    private static final String LOCK = "ddnaLock";
    private static final String LTV_ONLY = "ltvOnly";
    private static final String ACTIVATE_ALL_USERS = "activateAllUsers";
    private static final String FLUSH_RATE = "flushRate";
    /**
     * Value written into event fields whose real value is unavailable, such as idfa, and ttID or
     * gldVersion when they are unknown.
     */
    private static final String NOT_AVAILABLE = "NA";
    private boolean mFirstSessionAfterInstall = false;
    private boolean mLtvOnly = false;
    /**
     * When mLtvOnly is set, only events whose names exactly match one of these entries are
     * forwarded, and every other event is dropped.
     */
    private String[] mLtvOnlyEventNames = {"adShow", "transaction", "appsFlyerAttribution", "abTest", "gameEnded", "gameStarted", "newUser", "clientDevice", "subscriptionStarted"};

    /**
     * Last user id read from ServiceManager user data; updateTTID only ever replaces it with a
     * non-null value.
     */
    private String mTTID;
    
    /**
     * Extra key/value pairs merged into every event built by agentModifyParams; addExtras and
     * removeExtras change it.
     */
    private JSONObject mExtras;
    /**
     * One worker thread, so recordEvent calls run one at a time, in submission order, and never on
     * the caller's thread.
     */
    private ExecutorService mExecutionPool;
    /**
     * Makes onResume ignore its first call after construction, so that call neither starts a DDNA
     * session nor sends gameStarted.
     */
    private boolean mFirstTime = true;
    
    public DeltaDNAAgent(PublishingSDKAppInfo appInfo, Map<String, Object> psdkConfig, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
        super(appInfo, psdkConfig, storageManager, appLifeCycleMgr, delegate);
        mFirstSessionAfterInstall = mConfig.getBool("isFirstSessionAfterInstall", false);
        mExtras = new JSONObject();
        mExecutionPool = Executors.newSingleThreadExecutor();
    }

    @Override
    protected boolean agentConfigure(boolean shouldUpdateConfigIfPossible) {
        // The lock flag lives here, while the activated key lives in the separate "psdkDeltaDna"
        // preferences.
        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
        boolean isConfigured = true;
        updateTTID();

        ConfigurationFetcherHelper helper = mConfig.getHelper(getServiceParamKey());

        boolean activateAllUsers = helper.getBool(ACTIVATE_ALL_USERS, false);
        mLtvOnly = helper.getBool(LTV_ONLY, false);

        // A device locked out on an earlier run returns false before any SDK setup, unless the
        // config activates all users.
        if (!activateAllUsers && localStorage.getBoolean(LOCK, false)) {
            Log.v(TAG, "user is locked out of delta dna reporting. this happens when configuration changes.");
            return false;
        }

        String keyFromPersistency = getKeyFromPersistency();
        // A stored key that differs from the current mKey stops any running SDK; without
        // activateAllUsers the device is also locked, so it stays off on later launches.
        if (keyFromPersistency != null && !mKey.equals(keyFromPersistency)) {
            if (getDDNAInstance() != null) {
                getDDNAInstance().stopSdk();
            }
            if (!activateAllUsers) {
                localStorage.setBoolean(LOCK, true);
                return false;
            }
        }

        // Nothing to set up unless all users are activated, this is a fresh install or the stored key matches
        if (!activateAllUsers && (!mFirstSessionAfterInstall || keyFromPersistency != null) && (mKey == null || keyFromPersistency == null || !mKey.equals(keyFromPersistency))){
            // By this point any differing stored key without activateAllUsers has already returned
            // false. So this branch covers a device with no stored key outside its first session,
            // for example one that lost the lottery on install. It reports success without
            // creating a DDNA instance.
            return true;
        }

        String collectHostName = helper.getString(COLLECT_HOSTNAME);
        String engageHostName = helper.getString(ENGAGE_HOSTNAME);
        int usersToActivatePercentage = helper.getInt(USER_ENABLE_PERCENTAGE, 100);
        boolean shouldEnable = false;

        if (activateAllUsers) {
            shouldEnable = true;
            logKeyToPersistency(mKey);
        } else if (mFirstSessionAfterInstall) {
            Log.v(TAG, "Performing lottery - percentage is set to " + usersToActivatePercentage);

            // nextInt(99) returns 0..98, so the draw is 1..99. With a percentage of 100 the device
            // always wins, with 0 it never does, and with 50 it wins on draws 1..50.
            shouldEnable = (new Random().nextInt(99) + 1 <= usersToActivatePercentage);
            
            if (shouldEnable) {
                // Saving the key is what lets later launches skip the lottery and go straight to
                // initialisation.
                logKeyToPersistency(mKey);
                Log.v(TAG, "lottery won");
            }
        } else {
            Log.v(TAG, "Not performing lottery since this is not first install.");
        }

        // Cleared so that a later configure in the same process does not draw the lottery again.
        mFirstSessionAfterInstall = false;

        // A non-null stored key that reaches here matches mKey, or else activateAllUsers is on, so
        // a returning activated device starts without a new lottery.
        if (shouldEnable || keyFromPersistency != null){
            // DDNA.initialise runs only when no instance exists or the existing one is stopped, so
            // a running SDK is not configured twice.
            if (getDDNAInstance() == null || getDDNAInstance() != null && !getDDNAInstance().isStarted()) {
                Log.v(TAG, "Initializing Delta DNA SDK");
                DDNA.Configuration config = new DDNA.Configuration(mAppInfo.getActivity().getApplication(), mKey, collectHostName, engageHostName);
                config.clientVersion(mAppInfo.getAppVer());

                DDNA.initialise(config);
            }

            if (getDDNAInstance() != null) {
                getDDNAInstance().getSettings().setDebugMode(true);
                // Background upload interval in seconds, taken from config and defaulting to 30.
                getDDNAInstance().getSettings().setBackgroundEventUploadRepeatRateSeconds(helper.getInt(FLUSH_RATE, 30));

                getDDNAInstance().startSdk();

                // Must run after startSdk, because the mode it picks depends on whether the SDK
                // actually started.
                determineStorageMode();
            }
        } else {
            Log.v(TAG, "Disabling Delta DNA since did not win lottery");
            isConfigured = false;
        }

        return isConfigured;
    }

    /**
     * Returns the key saved when this device was activated, or null if it never was. The key is
     * stored under the preference name held in USER_ENABLE_PERCENTAGE.
     */
    private String getKeyFromPersistency(){
        SharedPreferences sp = mAppInfo.getActivity().getSharedPreferences("psdkDeltaDna", Context.MODE_PRIVATE);
        return sp.getString(USER_ENABLE_PERCENTAGE, null);
    }

    private void logKeyToPersistency(String key){
        SharedPreferences sp = mAppInfo.getActivity().getSharedPreferences("psdkDeltaDna", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // apply() writes to disk asynchronously, but later reads in this process already see the
        // new value.
        editor.putString(USER_ENABLE_PERCENTAGE, key);
        editor.apply();
    }

    /**
     * Exact, case-sensitive linear scan; a null name returns false.
     */
    private boolean isLtvOnlyEventName(String eventName) {
        for (String ltvOnlyEventName : mLtvOnlyEventNames) {
            if (eventName != null && eventName.equals(ltvOnlyEventName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean agentLogEvent(final String eventName, final JSONObject json) {
        if (mLtvOnly && !isLtvOnlyEventName(eventName)) {
            // Returns true so callers treat the dropped event as handled.
            return true;
        }

        this.validateParams(eventName, json);

        try {
            // Without a DDNA instance nothing is queued and false is returned.
            if (getDDNAInstance() != null){
                json.put("idfa", NOT_AVAILABLE);
                json.put("ttID", mTTID != null ? mTTID : NOT_AVAILABLE);

                // isNull is true both for a missing key and for a JSON null, so values the caller
                // supplied are kept and only absent ones are filled in.
                if (json.isNull("appVersion") && mAppInfo != null && mAppInfo.getAppVer() != null) {
                    json.put("appVersion", mAppInfo.getAppVer());
                }

                if (json.isNull("gldVersion")) {
                    // Written first so the field is never absent; it is overwritten below when the
                    // runtime config supplies a version.
                    json.put("gldVersion", NOT_AVAILABLE);
                    if (ServiceManager.instance().getRuntimeConfig() != null && ServiceManager.instance().getRuntimeConfig().getGldVersion() != null) {
                        json.put("gldVersion", ServiceManager.instance().getRuntimeConfig().getGldVersion());
                    }
                }

                if (json.isNull("psdkVersion")) {
                    json.put("psdkVersion", "4.20.99.1");
                }

                Log.v(getName(), "sent event - " + eventName + " with Params : " + (json != null ? json.toString() : "null"));

                final Event eventToSend = json != null ? new Event(eventName, new Params(json)) : new Event(eventName);
                
                // The event is built on the caller's thread, but recordEvent runs later on the
                // worker. The method returns true once the event is queued, so a failure inside
                // recordEvent never reaches the caller.
                mExecutionPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        getDDNAInstance().recordEvent(eventToSend);
                    }
                });

                return true;
            }
        }catch (Exception ex){
            Log.e(TAG, " Falied Sending " + eventName + " .Exception - " + ex.getMessage());
        }
        return false;
    }
    
    /**
     * A missing or started instance leaves stored-events mode through the base class. An instance
     * that exists but is not started sets mStoreEventsMode, so events are kept rather than sent.
     */
    private void determineStorageMode(){
        if (getDDNAInstance() == null || getDDNAInstance().isStarted()) {
            endStoredMode();
        } else {
            mStoreEventsMode = true;
        }
        
        Log.v(TAG, "DEBUG storage mode determined - mStoreEventsMode = " + mStoreEventsMode);
    }

    /**
     * When user data is unavailable, the previous TTID is kept rather than cleared.
     */
    private void updateTTID() {
        String newTTID = null;
        if (ServiceManager.instance() != null && ServiceManager.instance().getUserData() != null) {
            newTTID = ServiceManager.instance().getUserData().getUserId();
        }
        
        if (newTTID != null) {
            this.mTTID = newTTID;
        }
    }

    @Override
    protected JSONObject agentModifyParams(String eventName, JSONObject params) {
        // Parameters that already carry both duration keys only get the extras merged, so
        // durations set earlier are not overwritten.
        if (params != null && params.has(TIMED_EVENT_TOTAL_GAME_DURATION) && params.has(TIMED_EVENT_GAME_DURATION)) {
            return Utils.mergeJsons(params, mExtras, true);
        }
        
        try {
            if (params == null) {
                params = new JSONObject();
            }

            // Unlike agentLogEvent, this step always overwrites gldVersion, appVersion and
            // psdkVersion, even when the caller set them.
            params.put("gldVersion", NOT_AVAILABLE);
            if (ServiceManager.instance().getRuntimeConfig() != null && ServiceManager.instance().getRuntimeConfig().getGldVersion() != null) {
                String gldVersion = ServiceManager.instance().getRuntimeConfig().getGldVersion();
                if (gldVersion != null) {
                    params.put("gldVersion", gldVersion);
                }
            }

            if (mAppInfo != null && mAppInfo.getAppVer() != null) {
                params.put("appVersion", mAppInfo.getAppVer());
            }

            params.put("psdkVersion", "4.20.99.1");
            // Both time values are divided by 1000 and truncated toward zero, so 90500 becomes 90.
            params.put(TIMED_EVENT_TOTAL_GAME_DURATION, (int)(getPsdkTimeManager().getTotalGameTime() / 1000.0f));
            params.put(TIMED_EVENT_GAME_DURATION, (int)(getPsdkTimeManager().getTotalSessionTime() / 1000.0f));

            return Utils.mergeJsons(params, mExtras, true);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception; the params are returned as modified so far, without the
        // extras merged in.
        return params;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (getDDNAInstance() != null) {
                // Queued after the base onStop, so gameEnded follows any work that was already on
                // the executor.
                mExecutionPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        getDDNAInstance().recordEvent("gameEnded");
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed sending event gameEnded. Exception - " + e.getMessage());
        }
    }

    /**
     * Intentionally empty; the gameStarted event is sent from onResume instead.
     */
    @Override
    public void onStart() {
    }
    @Override
    public void onResume(AppLifeCycleResumeState resumeReason, Object data){
        if (!mEnabled){
            return;
        }
        
        if (mFirstTime){
            mFirstTime = false;
            return;
        }

        // Only a new session or an app restart opens a DDNA session; any other resume just sends
        // gameStarted below.
        if (resumeReason == AppLifeCycleResumeState.ALCRS_NEW_SESSION || resumeReason == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            // Once the session count passes 1, the install-time flag is cleared, so a later
            // agentConfigure cannot draw the lottery.
            if (ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber() > 1) {
                mFirstSessionAfterInstall = false;
            }
            
            if (getDDNAInstance() != null && getDDNAInstance().isStarted()) {
                getDDNAInstance().newSession();
            }
        }

        // Sent on every resume after the first while the SDK is running, including resumes within
        // the same session.
        if (getDDNAInstance() != null && getDDNAInstance().isStarted()) {
            sendGameStartedEvent();
        }
    }

    private void sendGameStartedEvent(){
        if (!mEnabled){
            return;
        }
        if (getDDNAInstance() != null && getDDNAInstance().isStarted()){
            String LOG_TAG = "DeltaDNA";
            Log.d(LOG_TAG, "Sending 'gameStarted' event");

            // All parameters, including the registration id, are read now on the calling thread;
            // only recordEvent runs on the worker.
            final Event eventToSend = new Event("gameStarted")
                    .putParam("clientVersion", mAppInfo.getAppVer())
                    .putParam("androidRegistrationID", getDDNAInstance().getRegistrationId())
                    .putParam("userLocale", ClientInfo.locale());

            try {
                mExecutionPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        getDDNAInstance().recordEvent(eventToSend);
                    }
                });
            }catch (Exception e){
                Log.e(TAG, "Failed sending event gameStarted. Exception - " + e.getMessage());
            }
        }
    }

    /**
     * Returns null when DDNA.initialise has not run yet, which is why every caller null-checks.
     * The queued tasks call it again when they run rather than holding the instance.
     */
    private DDNA getDDNAInstance() {
        try {
            return DDNA.instance();
        } catch (NotInitialisedException nie) {
            return null;
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        if (getDDNAInstance() != null && getDDNAInstance().isStarted()){
            getDDNAInstance().stopSdk();
        }
        super.finalize();
    }

    /**
     * Returns null unless the SDK is started, including before configuration or after stopSdk.
     */
    @Override
    public String getCustomerUserId() {
        if (getDDNAInstance() != null && getDDNAInstance().isStarted()) {
            return getDDNAInstance().getUserId();
        } else {
            return null;
        }
    }

    @Override
    public boolean requestEngagement(final String decisionPoint, JSONObject optionalParams) {
        if (mEnabled && getDDNAInstance() != null && getDDNAInstance().isStarted()) {
            try {
                Engagement engagement = optionalParams != null ? new Engagement(decisionPoint, null, new Params(optionalParams)) : new Engagement(decisionPoint, null);

                getDDNAInstance().requestEngagement(engagement, new EngageListener<Engagement>() {
                    @Override
                    public void onCompleted(Engagement engagement) {
                        mDelegate.onRequestEngagementComplete(decisionPoint, engagement.getJson());
                    }

                    @Override
                    public void onError(Throwable e) {
                        mDelegate.onRequestEngagementComplete(decisionPoint, null);
                    }
                });

                return true;
            } catch (Exception ex) {
                Log.e(TAG, "failed to send requestEngagment. Exception -" + ex.toString());
            }
        }

        return false;
    }

    @Override
    protected void agentValidateParams(String eventName, JSONObject params) {
        if (eventName != null && (eventName.isEmpty() || eventName.indexOf(' ') != -1 || Character.isUpperCase(eventName.charAt(0))))
            Log.w(TAG, "eventName - " + eventName + " either empty or contains a space or starts with uppercase.");

        Iterator<String> keys = params.keys();
        while(keys.hasNext()){
            try {
                String k = keys.next();
                // Empty keys are skipped before charAt, which would otherwise throw on them.
                if (!k.isEmpty() && (k.indexOf(' ') != -1 || Character.isUpperCase(k.charAt(0)))) {
                    Log.w(TAG, "key - " + k + ". value contains either space or starts with uppercase letter.");
                }
                
                Object v = params.get(k);
                if (v != null && v instanceof JSONObject) {
                    validateParams(null, (JSONObject) v);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getName() {
        return TAG;
    }
    
    @Override
    public void reportAttributionEvent(Map<String, String> data) {
        if (mEnabled && getDDNAInstance() != null && getDDNAInstance().isStarted()) {
            // Boolean.valueOf is true only for "true", ignoring case; a missing is_fb gives false,
            // so the ad-group fields below are skipped.
            Boolean isFacebook = Boolean.valueOf(data.get("is_fb"));
            try {
                JSONObject json = new JSONObject();

                json.put("acquisitionChannel", data.get("media_source") != null && data.get("media_source").length() > 0 ? data.get("media_source") : "ORGANIC");
                String afStatus = data.get("af_status");
                // Matches values that start with "non-organ" in any letter case, so "Non-organic"
                // gives NON-ORGANIC; anything else, including null, gives ORGANIC.
                json.put("afAttrStatus", (afStatus != null && afStatus.matches("^[n|N][o|O][n|N]-[o|O][r|R][g|G][a|A][n|N].*")) ? "NON-ORGANIC" : "ORGANIC");
                json.put("afAttrMessage", (data.get("af_message") != null) ? data.get("af_message") : "");
                json.put("afAttrMediaSource", data.get("media_source") != null && data.get("media_source").length() > 0 ? data.get("media_source") : "ORGANIC");
                // campaign_name is preferred, campaign is the fallback, and an empty string is
                // used when both are missing.
                json.put("afAttrCampaign", (data.get("campaign_name") != null) ? data.get("campaign_name") : ((data.get("campaign") == null) ? "" : data.get("campaign")));
                json.put("afAttrSiteID", (data.get("af_siteid") != null) ? data.get("af_siteid") : "");
                json.put("afAttrSub1", (data.get("af_sub1") != null) ? data.get("af_sub1") : "");
                json.put("afAttrSub2", (data.get("af_sub2") != null) ? data.get("af_sub2") : "");
                json.put("afAttrSub3", (data.get("af_sub3") != null) ? data.get("af_sub3") : "");
                json.put("afAttrSub4", (data.get("af_sub4") != null) ? data.get("af_sub4") : "");
                json.put("afAttrSub5", (data.get("af_sub5") != null) ? data.get("af_sub5") : "");
                // Missing or empty click and install times are replaced by a fixed default
                // timestamp string, so the field always has that format.
                json.put("afAttrClickTime", data.get("click_time") != null && data.get("click_time").length() > 0 ? data.get("click_time") : "1970-01-01 00:00:00.000");
                json.put("afAttrInstallTime", data.get("install_time") != null && data.get("install_time").length() > 0? data.get("install_time") : "1970-01-01 00:00:00.000");
                json.put("afAttrAgency", (data.get("agency") != null) ? data.get("agency") : "");
                json.put("afAttrCostModel", (data.get("cost_cents_USD") != null) ? data.get("cost_cents_USD") : "");
                json.put("afAttrIsFacebook", isFacebook);

                if (isFacebook){
                    json.put("afAttrAdgroupName", (data.get("adgroup") != null) ? data.get("adgroup") : "");
                    json.put("afAttrAdgroupID", (data.get("adgroup_id") != null) ? data.get("adgroup_id") : "");
                    json.put("afAttrCampaignID", (data.get("campaign_id") != null) ? data.get("campaign_id") : "");
                    json.put("afAttrAdsetName", (data.get("Adset") != null) ? data.get("Adset") : "");
                    json.put("afAttrAdsetID", (data.get("adset_id") != null) ? data.get("adset_id") : "");
                    json.put("afAttrAdID", (data.get("ad_id") != null) ? data.get("ad_id") : "");
                }
                
                final Params params =new Params(json);

                mExecutionPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        getDDNAInstance().recordEvent(new Event("appsFlyerAttribution", params));
                    }
                });
            }catch (Exception ex){
                Log.e(TAG, "failed to send attribution data to deltaDna. Exception - " + ex.getMessage());
            }
        }
    }
    
    @Override
    public void addExtras(JSONObject json) {
        this.mExtras = Utils.mergeJsons(this.mExtras, json, false);
    }
    
    @Override
    public void removeExtras(String[] keys) {
        // A null or empty key array changes nothing, and keys that are not present are skipped.
        if (keys != null && keys.length > 0) {
            for(String k : keys) {
                if (mExtras.has(k)) {
                    mExtras.remove(k);
                }
            }
        }
    }
    
    @Override
    protected String getServiceParamKey() {
        // Names the config section that agentConfigure reads through getHelper.
        return "deltaDna";
    }
    
    @Override
    public void onPaused() {
    }
}
