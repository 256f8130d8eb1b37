/*
 * Decides and records the user's ad-consent mode for the SDK. The constructor resolves the bundled
 * form assets, restores any stored mode and waits for the advertising ID; manageConsent then asks
 * the privacy server on a background thread for form URLs and a consent mode. The result (stored
 * mode, server mode, override or a fallback after failure) sets mIsConsentNeeded, which decides
 * whether a consent web view opens now, waits for onSplashRemoved, or is left to the startup
 * delegate. setConsent, reached from the form's "setConsent" action or called directly, persists
 * the mode, notifies listeners and posts it to the server. forgetUser sends a forget request, and
 * failed posts leave stored flags that the lifecycle delegate resends on resume or restart.
 */
package com.privotec.publishingsdk.services;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.Utils;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SplashDelegate so that onSplashRemoved can open a consent form that manageConsent
 * held back while the splash was still up.
 */
public class ConsentManager implements SplashDelegate {

    /**
     * True from the moment showPrivacySettings opens its web view until that view's onClosed
     * delegate runs; the back-press handler reads the same flag.
     */
    public boolean isPrivacyWebViewDisplayed() {
        return mPrivacyWebViewDisplayed;
    }

    /**
     * Fired when consent is settled without a form (end of manageConsent) or by setConsent before
     * the ready signal; the listener set is cleared after notifying, so a listener must be added
     * again to hear a later change.
     */
    public interface ConsentListener {
        void onReceivedValidConsentStatus();
    }

    private static final String TAG = ConsentManager.class.getSimpleName();
    /**
     * Asset-relative path; the constructor turns it into an android_asset URL only if the file
     * exists, otherwise the local form URL stays null.
     */
    private static final String PSDK_CONSENT_POPUP_DEFAULT_URL = "consentForm/index.html";
    /**
     * Same handling as the consent form path, used as the offline fallback for
     * showPrivacySettings.
     */
    private static final String PRIVACY_SETTINGS_DEFAULT_URL = "privacyForm/index.html";
    /**
     * Used only when the constructor receives a null server domain.
     */
    private static final String DEFAULT_SERVER_DOMAIN = "privacy-api.example";
    /**
     * Keys read from the JSON config returned by the consent/config request in manageConsent.
     */
    private static final String CONFIG_KEY_PRIVACY_SETTINGS_URL = "privacySettingsURL";
    private static final String CONFIG_KEY_PSDK_CONSENT_FORM_URL = "consentFormURL";
    private static final String CONFIG_KEY_PSDK_CONSENT_FORM_VERSION = "consentFormVersion";
    /**
     * Read only when the server sets useLocalConsent to false; a known value replaces any stored
     * mode.
     */
    private static final String CONFIG_KEY_OVERRIDE_CONSENT_MODE = "overrideConsentMode";
    /**
     * Read only when useLocalConsent is true and no mode was stored yet.
     */
    private static final String CONFIG_KEY_REMOTE_CONSENT_MODE = "remoteConsentMode";
    private static final String CONFIG_KEY_USE_LOCAL_CONSENT = "useLocalConsent";
    /**
     * Boolean flags in LocalStorage; set when a post cannot be sent and cleared on HTTP 200, so
     * the onResume handler knows what to resend.
     */
    private static final String PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND = "failedServerData";
    private static final String PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND = "failedServerForgetRequestSend";
    /**
     * Holds the mode's string form so the constructor can restore it through
     * ConsentType.fromString on the next launch.
     */
    private static final String PERSISTENCY_KEY_LOCAL_CONSENT_MODE = "psdkLocalConsentMode";
    /**
     * Passed as the timeout argument of every HttpConnector.postData call in this class.
     */
    private static final int SERVER_REQUEST_TIMEOUT = 4000;
    private PublishingSDKAppInfo mAppInfo;
    private Set<ConsentListener> mConsentListeners;
    /**
     * Gate for manageConsent; set by either path of the advertising ID lookup, even when the ID
     * itself is null.
     */
    private boolean mAdInfoRecieved;
    /**
     * One-shot guard: cleared only when manageConsent actually starts its server thread.
     */
    private boolean mShouldCallManageConsent;
    private boolean mNoAdsPurchased;
    /**
     * Starts true and is cleared once a mode is known from storage, the server, a failure fallback
     * or setConsent; hasConsent and the form decision read it.
     */
    private boolean mIsConsentNeeded;
    /**
     * UNKNOWN until restored from storage, taken from the server, set by the failure fallback or
     * chosen by the user.
     */
    private ConsentType mLocalConsentMode;
    /**
     * From the localConsent JSON, default true; when false the SDK never opens the form itself and
     * hands the form type to the startup delegate instead.
     */
    private boolean mUsePSDKGDPRPopups;
    /**
     * Server-provided URL, null until a config response arrives or when the key is missing;
     * preferred over the local URL only when the network is available and the value is non-empty.
     */
    private String mConsentFormUrl;
    /**
     * Asset URL of the bundled form, or null when the asset is missing.
     */
    private String mLocalConsentFormUrl;
    private String mPrivacySettingsUrl;
    private String mLocalPrivacySettingsUrl;
    private TTFormWebView mTTFormWebViewPrivacySettings;
    private LocalStorage mLocalStorage;
    private StartupDelegate mStartUpDelegate;
    /**
     * Set by onSplashRemoved; lets manageConsent open the form at once instead of deferring it.
     */
    private boolean mSplashIsDone;
    /**
     * Set by manageConsent when a form is needed but the splash is still shown; onSplashRemoved
     * consumes it.
     */
    private boolean mWaitForSplashIsDone;
    private String mAdvertisingId;
    private String mServerDomain;
    private String mConsentFormVersion;
    private String mLocalConsentFormVersion;
    /**
     * True unless the config request returned HTTP 200 with a body; sent in the analytics event.
     */
    private boolean mFailedToConnect;
    /**
     * Last parsed config response; every key is copied into the displayConsentForm analytics
     * event.
     */
    private JSONObject mResponse;
    /**
     * Shared by the consent form and the privacy settings web view so both route a chosen mode
     * through setConsent.
     */
    private TTFormWebView.TTFormAction mSetConsentFormAction;
    private static final String MESSAGE_FORGET_USER_FAILED = "Failed to connect to server. Request to forget will be resent automatically next time you start the app";
    private static final String MESSAGE_UPDATE_SERVER_CONSENT_DATA_FAILED = "Failed to connect to server. Request to update consent will be resent automatically next time you start the app.";

    private boolean mPrivacyWebViewDisplayed = false;

    /**
     * Order matters: storage, the restored mode and the form action are all set before the
     * advertising ID lookup, because that lookup can call manageConsent synchronously, and
     * manageConsent's thread reads them.
     */
    public ConsentManager(PublishingSDKAppInfo appInfo, String serverDomain, StartupDelegate startUpDelegate, boolean noAdsPurchased, JSONObject localConsent) {
        // "NA" when absent; sendServerData reports this version when it falls back to the local
        // form while offline.
        mLocalConsentFormVersion = localConsent.optString("consentFormVersion", "NA");
        mUsePSDKGDPRPopups = localConsent.optBoolean("usePSDKGDPRPopups", true);
        mConsentListeners = new HashSet<>();
        mAppInfo = appInfo;
        mNoAdsPurchased = noAdsPurchased;
        mShouldCallManageConsent = true;
        mIsConsentNeeded = true;
        mLocalConsentMode = ConsentType.UNKNOWN;
        mStartUpDelegate = startUpDelegate;
        mServerDomain = serverDomain;

        AssetManager assetManager = mAppInfo.getActivity().getAssets();
        mLocalPrivacySettingsUrl = PRIVACY_SETTINGS_DEFAULT_URL;
        // Example: if privacyForm/index.html is bundled, the field becomes the android_asset
        // prefix plus that path; if not, it is null and showPrivacySettings can only use a server
        // URL.
        if (!Utils.fileExistsInAssets(PRIVACY_SETTINGS_DEFAULT_URL, assetManager)) {
            mLocalPrivacySettingsUrl = null;
            Log.e(TAG, "Missing from assets privacySettings.html file.");
        } else {
            mLocalPrivacySettingsUrl = "file:///android_asset/" + mLocalPrivacySettingsUrl;
        }
        mLocalConsentFormUrl = PSDK_CONSENT_POPUP_DEFAULT_URL;
        if (!Utils.fileExistsInAssets(PSDK_CONSENT_POPUP_DEFAULT_URL, assetManager)) {
            mLocalConsentFormUrl = null;
            Log.e(TAG, "Missing from assets consentPopup.html file.");
        } else {
            mLocalConsentFormUrl = "file:///android_asset/" + mLocalConsentFormUrl;
        }
        if (mServerDomain == null) {
            mServerDomain = DEFAULT_SERVER_DOMAIN;
        }

        mLocalStorage = new LocalStorage(mAppInfo.getActivity());

        // A restored mode other than UNKNOWN lets manageConsent skip the form when the server
        // allows local consent.
        if (mLocalStorage.hasKey(PERSISTENCY_KEY_LOCAL_CONSENT_MODE)) {
            String consentModeInStorage = mLocalStorage.getString(PERSISTENCY_KEY_LOCAL_CONSENT_MODE);

            if (consentModeInStorage != null) {
                mLocalConsentMode = ConsentType.fromString(consentModeInStorage);
            }
        }
        
        // Ignores a missing consentType and any value that parses to UNKNOWN, so the form cannot
        // reset the mode to UNKNOWN.
        mSetConsentFormAction = new TTFormWebView.TTFormAction() {
            @Override
            public void doAction(JSONObject action) {
                String consentType = action.optString("consentType", null);
                if (consentType != null) {
                    ConsentType consent = ConsentType.fromString(consentType);
                    if (consent != ConsentType.UNKNOWN) {
                        setConsent(consent);
                    }
                }
            }
        };

        // The callback path covers an ID that arrives later; both paths call manageConsent, and
        // its one-shot guard stops a second run once the server thread has started.
        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
            @Override
            public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo) {
                mAdInfoRecieved = true;
                mAdvertisingId = adInfo.getId();
                manageConsent();
            }
        });
        if(adInfo != null) {
            mAdInfoRecieved = true;
            mAdvertisingId = adInfo.getId();
            manageConsent();
        }

        // Registered once per instance; it retries failed posts and lets back presses close the
        // privacy web view.
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public void onResume(AppLifeCycleResumeState resumeState, Object intent) {
                // Only these two resume states trigger a resend; each resend is silent
                // (userRequest false), so no failure dialog appears.
                if(resumeState == AppLifeCycleResumeState.ALCRS_RESUME || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
                    if (mLocalStorage.getBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, false)) {
                        sendServerData(false);
                    }
                    if (mLocalStorage.getBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, false)) {
                        sendForgetUserRequest(false);
                    }
                }
            }

            @Override
            public boolean onBackPressed() {
                // Closes the open privacy view and returns true only in that case; closing fires
                // onClosed, which clears mPrivacyWebViewDisplayed.
                if(mPrivacyWebViewDisplayed) {
                    mTTFormWebViewPrivacySettings.closeWebView();
                    return true;
                }
                return  false;
            }
        });
    }

    public void addListener(ConsentListener consentListener) {
        if(consentListener != null) {
            mConsentListeners.add(consentListener);
        }
    }

    /**
     * Each early return leaves mShouldCallManageConsent true, so a later call, for example after
     * the age is set or ad info arrives, can still run; only the first call that passes all three
     * checks reaches the server.
     */
    public void manageConsent() {
        if(((GlobalData) ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode() == GlobalData.AudienceMode.MIXED_UNKNOWN) {
            Log.v(TAG, "manageConsent not calling consent since we are mixed mode and age was not set yet.");
            return;
        }
        if(!mAdInfoRecieved) {
            Log.v(TAG, "manageConsent not calling consent we did not receive google ad info yet.");
            return;
        }
        if(!mShouldCallManageConsent) {
            Log.v(TAG, "manageConsent not calling because it was already called.");
            return;
        }

        // Cleared before the thread starts, so a call arriving while the request is in flight
        // returns at the third check.
        mShouldCallManageConsent = false;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject postData = new JSONObject();
                    HttpConnector connector = new HttpConnector();

                    // Without an advertising ID the request still goes out, with the literal
                    // "anonymous" as its idfa.
                    if (mAdvertisingId != null) {
                        postData.put("idfa", mAdvertisingId);
                    } else {
                        postData.put("idfa", "anonymous");
                    }
                    GlobalData globalData = (GlobalData) ServiceManager.instance().getGlobalData();
                    int age = globalData.getAudience().getAge();
                    // Ages below zero are sent as "0"; for example, age 12 is sent as "12" and age
                    // -1 as "0".
                    if (age > -1) {
                        postData.put("age", Integer.toString(age));
                    } else {
                        postData.put("age", "0");
                    }
                    postData.put("audienceMode", globalData.getAudience().getAudienceModeStr());
                    postData.put("psdkVersion", ServiceManager.PSDK_VERSION_VALUE);

                    // URL is domain, then the consent/config path, then store and app id, for
                    // example domain/privacy/v4/rest/consent/config/google/appId when the store is
                    // "google".
                    Pair<Integer, String> response = connector.postData(mServerDomain + "/privacy/v4/rest/consent/config/" + globalData.getStore() + "/"+ mAppInfo.getAppId(), postData.toString(), SERVER_REQUEST_TIMEOUT, true);
                    // Assume failure until a 200 response with a body proves otherwise, so both
                    // the non-OK branch and a JSON parse error leave it true.
                    mFailedToConnect = true;
                    if (response != null && response.first == HttpURLConnection.HTTP_OK && (response.second != null)) {
                        mFailedToConnect = false;
                        mResponse = new JSONObject(response.second);
                        mConsentFormUrl = mResponse.optString(CONFIG_KEY_PSDK_CONSENT_FORM_URL, null);
                        mPrivacySettingsUrl = mResponse.optString(CONFIG_KEY_PRIVACY_SETTINGS_URL, null);
                        mConsentFormVersion = mResponse.optString(CONFIG_KEY_PSDK_CONSENT_FORM_VERSION, null);
                        // Defaults to true when the key is missing, so a stored mode keeps
                        // priority unless the server disables it explicitly.
                        boolean useLocalConsent = mResponse.optBoolean(CONFIG_KEY_USE_LOCAL_CONSENT, true);

                        // Decision table: local allowed and a mode stored means no form; local
                        // allowed and nothing stored means the server's remoteConsentMode is
                        // adopted and persisted if known; local not allowed means a known override
                        // replaces the stored mode. In the other cases mIsConsentNeeded stays true
                        // and a form is required.
                        if (useLocalConsent) {
                            if (mLocalConsentMode == ConsentType.UNKNOWN) {
                                // No stored consent for the user - take the mode from the server.
                                ConsentType remoteLocalConsentMode = ConsentType.fromString(mResponse.optString(CONFIG_KEY_REMOTE_CONSENT_MODE, ConsentType.UNKNOWN.toString()));
                                if(remoteLocalConsentMode != ConsentType.UNKNOWN) {
                                    updateConsent(remoteLocalConsentMode);
                                    mIsConsentNeeded = false;
                                }
                            } else {
                                mIsConsentNeeded = false;
                            }
                        } else {
                            ConsentType overrideConsentMode = ConsentType.fromString(mResponse.optString(CONFIG_KEY_OVERRIDE_CONSENT_MODE, ConsentType.UNKNOWN.toString()));
                            if(overrideConsentMode != ConsentType.UNKNOWN) {
                                updateConsent(overrideConsentMode);
                                mIsConsentNeeded = false;
                            }
                        }
                    } else {
                        // Reached for a null response, a non-200 status or an empty body.
                        handleServerFailure();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "json exception while parsing server response - " + e.getMessage());
                    // A malformed body is treated like an unreachable server, so the fallback mode
                    // still applies.
                    handleServerFailure();
                }

                // Example: consent needed with noAds purchased gives NO_PURCHASE, consent needed
                // otherwise gives ANY, and no consent needed gives NONE.
                ConsentFormType consentFormType = ConsentFormType.NONE; //no need to display
                if (mIsConsentNeeded) {
                    if (mNoAdsPurchased) {
                        consentFormType = ConsentFormType.NO_PURCHASE;
                    } else {
                        consentFormType = ConsentFormType.ANY;
                    }
                }

                // The analytics event is sent before the form decision, so it also records cases
                // where no form can be shown.
                sendRemoteConsentReadyEvent(consentFormType);

                Log.v(TAG, "manageConseent: mSplashIsDone - "
                        + mSplashIsDone
                        + ", mUsePSDKGDPRPopups - "
                        + mUsePSDKGDPRPopups
                        + ", (mConsentFormUrl != null) - "
                        + (mConsentFormUrl != null));
                // Four outcomes: no URL at all, show the form now, defer until the splash is
                // removed, or let the app display it through the delegate.
                if (mIsConsentNeeded) { //no stored or server consent.
                    if (mUsePSDKGDPRPopups) { //the game is not taking care of Form displaying
                        // With neither a server nor an asset URL, nothing is shown and the
                        // delegate gets no call; listeners are not notified either, because
                        // consentFormType is not NONE here.
                        if (mConsentFormUrl == null && mLocalConsentFormUrl == null) {
                                Log.w(TAG, "Consent form URL is null, app will not resume.");
                            try {
                                JSONObject eventParams = new JSONObject();
                                eventParams.put("consentUrlIsNull",true);
                                if(ServiceManager.instance().getAnalytics() != null) {
                                    ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS,"consentUrlIsNull", eventParams,false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Prefers the server URL when the network is up and the URL is
                            // non-empty; otherwise the bundled form is used.
                            if (mSplashIsDone) {
                                TTFormWebView webview = new TTFormWebView();
                                webview.mapAction("setConsent", mSetConsentFormAction);
                                if (Utils.isNetworkAvailable(mAppInfo.getActivity()) && (mConsentFormUrl != null && !mConsentFormUrl.isEmpty())) {
                                    webview.start(mConsentFormUrl, mAppInfo.getActivity());
                                } else {
                                    webview.start(mLocalConsentFormUrl, mAppInfo.getActivity());
                                }
                                // The delegate is told NONE because the SDK is already showing the
                                // form itself.
                                if (mStartUpDelegate != null) {
                                    mStartUpDelegate.onRemoteConsentModeReady(ConsentFormType.NONE); //no need to display
                                }
                            } else {
                                // The form is shown once the splash is removed
                                mWaitForSplashIsDone = true;
                            }
                        }
                    } else {
                        // The app draws its own form, so it receives the real form type.
                        if (mStartUpDelegate != null) {
                            mStartUpDelegate.onRemoteConsentModeReady(consentFormType);
                        }
                    }
                } else {
                    if (mStartUpDelegate != null) {
                        mStartUpDelegate.onRemoteConsentModeReady(ConsentFormType.NONE); //no need to display
                    }
                }

                // When a form is shown, listeners are not notified here; setConsent notifies them
                // once the user picks a mode.
                if(consentFormType == ConsentFormType.NONE) {
                    for (ConsentListener consentListener : mConsentListeners) {
                        consentListener.onReceivedValidConsentStatus();
                    }
                    mConsentListeners.clear();
                }

            }
        });
        t.start();
    }

    /**
     * Counts timer retries of sendRemoteConsentReadyEvent; it is static and nothing in this class
     * resets it, so at most five retries are made across all calls and instances.
     */
    static int retryCount = 0;

    /**
     * Builds the displayConsentForm event; if analytics is missing or still the AnalyticsFake
     * placeholder, it re-runs itself on a 500 ms timer until retryCount reaches 5, after which the
     * event is dropped.
     */
    private void sendRemoteConsentReadyEvent(final  ConsentFormType consentFormType){
        try {
            JSONObject eventParams = new JSONObject();
            eventParams.put("consentFormType", consentFormType.toString());
            eventParams.put("localConsentMode",mLocalConsentMode.toString());
            eventParams.put("bundleId",mAppInfo.getAppId());
            eventParams.put("failedToConnect", mFailedToConnect);

            // Add age and audience mode
            GlobalData globalData = null;
            // Every GlobalData and audience lookup is null-guarded so the event can still be built
            // before those services exist.
            if(ServiceManager.instance() != null){
                globalData = (GlobalData) ServiceManager.instance().getGlobalData();
            }
            int age = -1;
            if(globalData != null && globalData.getAudience() != null) {
                age = globalData.getAudience().getAge();
            }
            if (age > -1) {
                eventParams.put("age", Integer.toString(age));
            } else {
                eventParams.put("age", "0");
            }
            String audienceMode = globalData != null && globalData.getAudience() != null ? globalData.getAudience().getAudienceModeStr() : "NA";
            eventParams.put("audienceMode", audienceMode);
            // Add sdk version
            eventParams.put("psdkVersion", ServiceManager.PSDK_VERSION_VALUE);

            // Add store
            String store = globalData != null && globalData.getStore() != null ? globalData.getStore() : "google";
            eventParams.put("store", store);


            // Add fields from the server response
            if(mResponse != null) {
                // Server keys are added last, so a server key with the same name, such as age or
                // store, replaces the locally computed value.
                for (Iterator<String> it = mResponse.keys(); it.hasNext(); ) {
                    String key = it.next();
                    eventParams.put(key, mResponse.get(key));
                }
            }

            // An AnalyticsFake instance counts as not ready, so the event waits for the real
            // analytics object.
            if(ServiceManager.instance().getAnalytics() != null && !(ServiceManager.instance().getAnalytics() instanceof ServiceManager.AnalyticsFake)) {
                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "displayConsentForm", eventParams, false);
            } else {
                // Wait for analytics to initialize with a timer
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // Each Timer fires once; cancel ends its thread before the retry schedules
                        // a new Timer.
                        timer.cancel();
                        if (retryCount < 5) {
                            Log.d(TAG, "sendRemoteConsentReadyEvent retry in 0.5 sec");
                            retryCount++;
                            sendRemoteConsentReadyEvent(consentFormType);
                        }
                    }
                };
                timer.schedule(task, 500);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops any form from being requested; a fallback mode is picked only when nothing is stored,
     * UA for an under-aged audience and NPA otherwise. It is assigned directly rather than through
     * updateConsent, so it is not persisted and the next launch asks the server again.
     */
    private void handleServerFailure() {
        Log.e(TAG, "manageConsent Failed to get server response - using locally stored mode - " + mLocalConsentMode.toString());

        mIsConsentNeeded = false;

        if (mLocalConsentMode == ConsentType.UNKNOWN) {
            if (ServiceManager.instance() != null && ServiceManager.instance().getGlobalData() != null &&
                    ((GlobalData) ServiceManager.instance().getGlobalData()).getAudience() != null &&
                    ((GlobalData) ServiceManager.instance().getGlobalData()).getAudience().isUnderAged()) {
                mLocalConsentMode = ConsentType.UA;
            } else {
                mLocalConsentMode = ConsentType.NPA;
            }
        }
    }

    /**
     * Every mode except NE is written to storage; NE is kept in memory only, so after a restart
     * the previously stored mode, or UNKNOWN, comes back.
     */
    private void updateConsent(ConsentType consentMode) {
        mLocalConsentMode = consentMode;

        if (mLocalConsentMode != ConsentType.NE) {
            mLocalStorage.setString(PERSISTENCY_KEY_LOCAL_CONSENT_MODE, mLocalConsentMode.toString());
        }
    }

    /**
     * False while a form is still pending, even if a mode was restored from storage.
     */
    public boolean hasConsent() {
        return (mLocalConsentMode != ConsentType.UNKNOWN && !mIsConsentNeeded);
    }

    public ConsentType getConsentMode() {
        return mLocalConsentMode;
    }

    /**
     * Null until a config response arrives, and null when the response lacks consentFormVersion.
     */
    public String getConsentVersion(){
        return  mConsentFormVersion;
    }

    /**
     * Called through runOnUiThread from the sender thread, since an AlertDialog must be shown on
     * the UI thread.
     */
    private void showUpdateConsentFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage(MESSAGE_UPDATE_SERVER_CONSENT_DATA_FAILED)
                .setTitle("Request Failed")
                .setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * userRequest decides whether a failure shows a dialog; without an advertising ID nothing is
     * sent and the failure flag is set, so every resume retries until an ID exists.
     */
    private void sendServerData(boolean userRequest) {

        if (mAdvertisingId == null) {
            Log.d(TAG, "Server Failure - Cannot send Set Consent to server - missing IDFA");
            mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, true);
            return;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject postData = new JSONObject();
                    HttpConnector connector = new HttpConnector();
                    GlobalData globalData = (GlobalData) ServiceManager.instance().getGlobalData();

                    postData.put("idfa", mAdvertisingId);
                    postData.put("bundleId", mAppInfo.getAppId());
                    postData.put("store", globalData.getStore());
                    postData.put("consentMode", mLocalConsentMode.toString());
                    // Online sends the server form version and URL, offline the local ones; a null
                    // value drops that key from the body, because org.json removes a mapping that
                    // is put with null.
                    if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
                        postData.put("consentFormVersion", mConsentFormVersion);
                        postData.put("consentFormURL", mConsentFormUrl);
                    } else {
                        postData.put("consentFormVersion", mLocalConsentFormVersion);
                        postData.put("consentFormURL", mLocalConsentFormUrl);
                    }
                    // The form type is derived from the purchase flag alone, not from what
                    // manageConsent displayed.
                    ConsentFormType consentFormType = mNoAdsPurchased ? ConsentFormType.NO_PURCHASE : ConsentFormType.ANY;
                    postData.put("consentFormType", consentFormType.toString());

                    Pair<Integer, String> response = connector.postData(mServerDomain + "/privacy/v4/rest/consent/user/set/", postData.toString(), SERVER_REQUEST_TIMEOUT, true);
                    // HTTP 200 clears the resend flag; any other result, including a null
                    // response, sets it for the next resume.
                    if (response != null && response.first == HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "SetConsent was sent to server successfully");
                        Log.d(TAG, "SetConsent params: " + postData.toString());
                        mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, false);
                    } else {
                        Log.d(TAG, "Failed sending log to the server. Retrying in the next session");
                        mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, true);
                        if (userRequest) { //display dialog
                            // This code runs on the worker thread, so the dialog is posted to the
                            // UI thread.
                            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                                                     public void run() {
                                                                         showUpdateConsentFailed();
                                                                     }
                                                                 }
                            );
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "json exception while parsing server response - " + e.getMessage());
                }
            }
        });
        t.start();
    }

    /**
     * Order: persist the mode, mark consent as no longer needed, log analytics, notify listeners
     * or providers, clear the listeners, then post to the server with the failure dialog enabled.
     */
    public void setConsent(ConsentType consentMode) {
        updateConsent(consentMode);
        mIsConsentNeeded = false;

        try {
            JSONObject eventParams = new JSONObject();
            eventParams.put("consentmode", consentMode.toString());
            if(ServiceManager.instance().getAnalytics() != null) {
                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "setConsent", eventParams, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Before the SDK's ready signal the listeners are told directly; after it,
        // ConsentInstructor pushes the new consent to every provider instead. The listener set is
        // cleared in both cases.
        if(!ServiceManager.instance().getAppLifeCycleMgr().mOnPSDKReadySent) {
            for (ConsentListener consentListener : mConsentListeners) {
                consentListener.onReceivedValidConsentStatus();
            }
        } else {
            ((ConsentInstructor)ServiceManager.instance().getConsentInstructor()).setConsentToAllProviders(true);
        }
        mConsentListeners.clear();

        sendServerData(true);
    }

    /**
     * Sends NPA as the mode along with forgetUser true; for a user request the local mode is
     * switched to NPA right after the thread starts, whatever the server result.
     */
    private void sendForgetUserRequest(boolean userRequest) {

        if (mAdvertisingId == null) {
            Log.d(TAG, "Forget me was not sent to server - failure");
            mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, true);
            return;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    HttpConnector connector = new HttpConnector();
                    GlobalData globalData = (GlobalData) ServiceManager.instance().getGlobalData();

                    jsonObject.put("idfa", mAdvertisingId);
                    jsonObject.put("consentMode", ConsentType.NPA.toString());
                    jsonObject.put("forgetUser", true);
                    jsonObject.put("bundleId", mAppInfo.getAppId());
                    jsonObject.put("store", globalData.getStore());
                    // ddnaUserId is added only when the analytics extension exists; a null or
                    // empty id is sent as "NA".
                    if(ServiceManager.instance().getAnalyticsExt() != null){
                        String playerId = ServiceManager.instance().getAnalyticsExt().getCustomerUserId();
                        jsonObject.put("ddnaUserId", playerId == null || playerId.isEmpty() ? "NA" : playerId);
                    }

                    Pair<Integer, String> response = connector.postData(mServerDomain + "/privacy/v4/rest/consent/user/forget/", jsonObject.toString(), SERVER_REQUEST_TIMEOUT, true);
                    if (response != null && response.first == HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "Forget me was sent to server successfully");
                        mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, false);
                    } else {
                        // The status is logged only when a response came back; a null response
                        // just sets the resend flag.
                        if(response != null) {
                            Log.e(TAG, "server error for forget request - " + response.first);
                        }
                        Log.d(TAG, "Forget me was not sent to server - failure");
                        mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, true);
                        if (userRequest) { //display dialog
                            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    showForgetUserFailed();
                                                                }
                                                            }
                            );
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "json exception creating request - " + e.getMessage());
                    Log.d(TAG, "Forget me was not sent to server - failure");
                    mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, true);
                }
            }
        });
        t.start();

        // Retries from onResume pass false, so they never change the local mode.
        if (userRequest) {
            updateConsent(ConsentType.NPA);
        }
    }

    private void showForgetUserFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage(MESSAGE_FORGET_USER_FAILED)
                .setTitle("Request Failed")
                .setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a single-button error dialog; like the other dialogs it has to be called on the UI
     * thread.
     */
    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage("No network connection available.")
                .setTitle("Error")
                .setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Clears the analytics-side user data first, then starts the server request, which also sets
     * the local mode to NPA.
     */
    public void forgetUser() {
        ServiceManager.instance().getAnalytics().forgetUser();
        sendForgetUserRequest(true);
    }

    /**
     * Uses the server URL only when the network is up and the URL is non-empty, otherwise the
     * bundled page; nothing opens when both are null or a privacy view is already showing.
     */
    public void showPrivacySettings() {
        String urlToUse = mLocalPrivacySettingsUrl;
        if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            if (mPrivacySettingsUrl != null && !mPrivacySettingsUrl.isEmpty()) {
                urlToUse = mPrivacySettingsUrl;
            }
        }
        if (urlToUse != null && !mPrivacyWebViewDisplayed) {
            mPrivacyWebViewDisplayed = true;
            mTTFormWebViewPrivacySettings = new TTFormWebView();
            mTTFormWebViewPrivacySettings.setDelegate(new TTFormWebView.TTFormDelegate() {
                @Override
                public void onClosed() {
                    // Clearing the flag here re-enables showPrivacySettings and stops the
                    // back-press handler from using a closed view.
                    mPrivacyWebViewDisplayed = false;
                }
            });
            mTTFormWebViewPrivacySettings.mapAction("setConsent", mSetConsentFormAction);
            // Maps the page's forgetUser action to the same path as a direct forgetUser call, with
            // the failure dialog enabled.
            mTTFormWebViewPrivacySettings.mapAction("forgetUser", new TTFormWebView.TTFormAction() {
                @Override
                public void doAction(JSONObject action) {
                    forgetUser();
                }
            });
            // Example: with a null store the URL ends in ?consentType= followed by the mode's
            // toString, then &store=google and the psdkVersion parameter.
            String privacySettingsUrl = urlToUse + "?consentType=" + mLocalConsentMode.toString();
            String store = ((GlobalData) ServiceManager.instance().getGlobalData()).getStore();
            if(store != null) {
                privacySettingsUrl += "&store=" + store + "&psdkVersion=4.20.99.1";
            } else {
                privacySettingsUrl += "&store=google&psdkVersion=4.20.99.1";
            }

            mTTFormWebViewPrivacySettings.start(privacySettingsUrl, mAppInfo.getActivity());
        }
    }

    @Override
    public void onSplashRemoved() {
        // Set first, so that a manageConsent thread finishing after this point opens the form
        // directly instead of deferring it.
        mSplashIsDone = true;
        boolean isMixedModeEnabled = ((GlobalData) ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode() == GlobalData.AudienceMode.MIXED_UNKNOWN;
        Log.v(TAG, "onSplashRemoved: mWaitForSplashIsDone - "
                + mWaitForSplashIsDone
                + ", mUsePSDKGDPRPopups - "
                + mUsePSDKGDPRPopups
                + ", isMixedAudience - "
                + isMixedModeEnabled);
        // Same URL choice as manageConsent: the server URL when online and non-empty, otherwise
        // the bundled one.
        String urlToUse = mLocalConsentFormUrl;
        if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            if (mConsentFormUrl != null && !mConsentFormUrl.isEmpty()) {
                urlToUse = mConsentFormUrl;
            }
        }
        // If any condition fails, for example the audience is still MIXED_UNKNOWN,
        // mWaitForSplashIsDone stays set and a later onSplashRemoved call can still show the form.
        if (mWaitForSplashIsDone && mUsePSDKGDPRPopups && urlToUse != null && !isMixedModeEnabled) {
            // Show the consent form that was deferred until the splash was removed
            mWaitForSplashIsDone = false;
            TTFormWebView webview = new TTFormWebView();
            webview.mapAction("setConsent", mSetConsentFormAction);
            webview.start(urlToUse, mAppInfo.getActivity());
            if (mStartUpDelegate != null) {
                mStartUpDelegate.onRemoteConsentModeReady(ConsentFormType.NONE); //no need to display
            }
        }
    }

    /**
     * Nothing to do when the splash appears; only its removal matters for the deferred form.
     */
    @Override
    public void onSplashAdded() {

    }
}
