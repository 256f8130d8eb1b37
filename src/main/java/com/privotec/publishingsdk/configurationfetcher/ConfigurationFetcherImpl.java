/*
 * Downloads a remote key/value configuration for the app, keeps it in memory for lookups, and
 * caches it to a file under the app cache directory for later launches. Lifecycle resume events
 * start a fetch on a background thread, but only once user consent has been received. A
 * connectivity receiver replays a resume that arrived while the device was offline. Each fetch
 * POSTs device, user and app details to a server and races the request against a timer. Registered
 * delegates are notified once per fetch, with either the fresh values or the cached file. String
 * values are read directly, while JSON-object values are parsed on demand and cached until the
 * configuration is replaced.
 */
package com.privotec.publishingsdk.configurationfetcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.ConsentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as a lifecycle listener (onPaused/onResume) and as the configuration and language
 * service. Its fields are written from the receiver thread, timer threads and fetch threads.
 */
public class ConfigurationFetcherImpl extends AppLifeCycleDelegate implements ConfigurationFetcher, Language {
    /**
     * Server host used when the fetcher settings are absent or give a null or empty serverDomain.
     */
    private static final String DEFAULT_SERVER_DOMAIN =  "configserver.example";

    /**
     * Name of the cached configuration file, which is kept in the "ttpsdk" folder of the app cache
     * directory.
     */
    static private final String CONFIGURATION_FILE_NAME = "configuration.json";

    /**
     * Keys read from the fetcher settings map; the timeout key holds seconds as a float.
     */
    static private final String CONFIG_KEY_SERVER_DOMAIN = "serverDomain";
    static private final String CONFIG_KEY_CONFIG_PATH = "configPath";
    static private final String CONFIG_KEY_BUCKET = "bucket";
    static private final String CONFIG_KEY_TIMEOUT_FOR_WAITING_TO_DOWNLOAD = "remoteConfigDownloadTimeOut";

    /**
     * The log level is read from the logLevel entry of the global section; the profile keys name
     * the tags of the profile analytics event.
     */
    static private final String CONFIG_LOG_LEVEL = "logLevel";
    static private final String CONFIG_GLOBAL = "global";
    static private final String CONFIG_PROFILE_ID = "profileId";
    static private final String CONFIG_PROFILE_NAME = "profileName";

    private static final String TAG = ConfigurationFetcherImpl.class.getSimpleName();

    /**
     * Caller-supplied settings (server domain, config path, bucket, timeout); may be null, in
     * which case defaults apply.
     */
    private final Map<String, Object> mConfigurationFetcherConfig;

    /**
     * Comma-separated list of requested configuration types, sent as "type" in the request body;
     * it starts empty.
     */
    private String mConfigurationType;
    private String mLanguage;
    private String mOrientation;
    private String mSdkVersion;
    private String mGameEngine;
    /**
     * Optional extra listener, told after the delegate list; may be null.
     */
    private ConfigurationDelegate mDelegate;

    /**
     * Current configuration, with every value in string form. It is null until a cached file or a
     * download supplies one; while null, getString and getDictionary return null.
     */
    private HashMap<String, String> mConfiguration;
    /**
     * Set by the fetch timer once delegates have been notified before the download finished. A
     * download that completes afterwards is only cached to file, not swapped in.
     */
    private boolean mTimeoutElapsed;
    /**
     * True between onPaused and the next resume; while it is set, the connectivity receiver does
     * not replay a pending resume.
     */
    private boolean mInBG;
    /**
     * Whether the latest fetch succeeded remotely; when false, notifying reloads the cached file.
     */
    private boolean mRemoteLoad;
    private AdvertisingIdClient.AdInfo mAdInfo;
    private String mStore;

    /**
     * Last known network state, kept current by the receiver. When false, a fetch skips the server
     * and its timer fires after 100 ms.
     */
    private boolean mConnectivity;

    // ensures delegates are notified once per configuration load
    private boolean mNotifyDelegates;
    /**
     * Set while loadConfiguration runs, so a second fetch started by the ad-id callback or by the
     * receiver returns at once.
     */
    private boolean mInProgress;

    private PublishingSDKAppInfo mAppInfo;

    /**
     * Parsed JSON-object sections keyed by configuration key. It is cleared whenever
     * mConfiguration is replaced or saved, so sections never outlive the values they came from.
     */
    private Map<String, Map<String, Object>> mDictionaries;

    /**
     * Resume state waiting for a server attempt; onResumeInternal only ever stores NEW_SESSION or
     * RESTART_APP here. It is kept while offline so the receiver can replay it.
     */
    private AppLifeCycleResumeState mPendingUpdate;

    private PublishingSDKFileUtils mFileUtils;

    /**
     * Listeners told by notifyOnConfigurationFetched; the list also serves as the lock for the
     * notify-once check.
     */
    private final List<ConfigurationFetcherDelegate> mConfigurationFetcherDelegates = new ArrayList<>();

    /**
     * Timer of the current fetch; the first notification cancels and clears it.
     */
    private Timer mTimer;

    /**
     * Bundled default configuration, used by lookForPlacments when the remote section is missing.
     */
    private JSONObject mLocalConfig = null;

    public ConfigurationFetcherImpl(PublishingSDKAppInfo appInfo, AppLifeCycleMgr appLifeCycleMgr,
                                    String language, String store,
                                    Map<String, Object> configuration, String sdkVersion,
                                    String gameEngine, String orientation, ConfigurationDelegate delegate,
                                    JSONObject localConfig) {
        mLocalConfig = localConfig;

        mInBG = false;
        mInProgress = false;

        mStore = store;
        mAppInfo = appInfo;
        mLanguage = language;
        mOrientation = orientation;
        mSdkVersion = sdkVersion;
        mGameEngine = gameEngine;

        // Initial network state; the receiver keeps it current afterwards.
        mConnectivity = Utils.isNetworkAvailable(mAppInfo.getActivity());

        mConfigurationType = "";

        mConfigurationFetcherConfig = configuration;
        mFileUtils = new PublishingSDKFileUtils();

        mDictionaries = new HashMap<>();

        mRemoteLoad = false;

        mDelegate = delegate;

        // Registering makes onPaused and onResume reach this object; a fetch is only ever started
        // from a resume path.
        appLifeCycleMgr.register(this);

        initConnectivityManager();

        // Seeds the configuration from the cached file (or null) so lookups work before the first
        // fetch. This needs mAppInfo and mFileUtils set above, and it also updates the stored
        // last-run version.
        mConfiguration = loadPreviousConfiguration();

        Log.d(TAG, "PSDK FULL VERSION 4.20.1.937.7");
    }

    private void initConnectivityManager() {

        // Connectivity broadcasts keep mConnectivity current and can trigger a deferred fetch.
        mAppInfo.getActivity().registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
                            mConnectivity = true;

                            // Replays a resume that never reached the server, but only in the
                            // foreground. Example: NEW_SESSION while offline leaves mPendingUpdate
                            // = NEW_SESSION; when the network returns, onResume(NEW_SESSION,
                            // runnable) starts a fetch, and the non-null runnable marks the call
                            // as coming from here.
                            if (mPendingUpdate != null && mInBG == false) {
                                // in case there is pending resume but not in background we'll update configuration fetcher from here.
                                // in case no connectivity during resume this method is called when there is connectivity
                                // no pending request, or resume happen after pause - not need to load configuration fetcher here
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onResume(mPendingUpdate, this);
                                        // onResume only starts the fetch thread, so this clears
                                        // the pending state before that fetch has finished.
                                        mPendingUpdate = null;
                                    }
                                }).start();
                            }
                        } else {
                            mConnectivity = false;
                        }
                    }
                },
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public void addConfigurationType(String configurationType) {
        // Appends with a comma: "banners" then "rewarded" gives "banners,rewarded". Duplicates are
        // kept.
        if (mConfigurationType.isEmpty() == true) {
            mConfigurationType = configurationType;
        } else {
            mConfigurationType += "," + configurationType;
        }
    }

    @Override
    public void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate) {
        mConfigurationFetcherDelegates.add(delegate);
    }

    @Override
    public void setLanguage(String language) {
        // The new language only affects the next server request.
        mLanguage = language;
    }

    @Override
    public String getString(String key) {
        // For a section stored as a JSON object, this returns the section's JSON text.
        if (mConfiguration != null) {
            return mConfiguration.get(key);
        }

        return null;
    }

    /**
     * Turns a value holding a JSON object into a map of its top-level entries, whose values stay
     * org.json types (JSONObject, JSONArray, numbers, strings). The map is cached and the same
     * instance is returned until the cache is cleared, so a change one caller makes is seen by
     * later callers.
     */
    @Override
    public Map<String, Object> getDictionary(String key) {

        if (mConfiguration == null) {
            return null;
        }

        Map<String, Object> dictionary = mDictionaries.get(key);

        if (dictionary != null) {
            return dictionary;
        }

        String stringDictionary = mConfiguration.get(key);

        // A missing key gives null. A value that is not a JSON object logs and returns null
        // without caching, so it is parsed again on every call.
        if (stringDictionary == null) {
            return null;
        }

        try {
            JSONObject jsonObj = new JSONObject(stringDictionary);

            dictionary = new HashMap<String, Object>();

            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String currentKey = iter.next();

                Object valueObj = jsonObj.get(currentKey);

                dictionary.put(currentKey, valueObj);
            }

            mDictionaries.put(key, dictionary);

        } catch (JSONException exp) {
            Log.e(TAG, "failed to parse dictionary, exception: " + exp.getMessage());
            return null;
        }

        return dictionary;
    }

    /**
     * Posts the request and, on success, fills the given map, clears the section cache and
     * schedules a save to file. Returns false only when the download fails or the response is not
     * a JSON object. A response ignored because of an experiment mismatch still returns true.
     */
    private boolean loadServerConfiguration(HashMap<String, String> configuration) {
        ConfigurationFetcherHelper configFetcherHelper = new ConfigurationFetcherHelper(mConfigurationFetcherConfig, null);

        String appId = mAppInfo.getAppId();

        String domain = DEFAULT_SERVER_DOMAIN;

        String configPath = null;
        String bucket = null;

        // Any of these settings may be missing; only the domain falls back to the default.
        if (mConfigurationFetcherConfig != null) {
            configPath = configFetcherHelper.getString(CONFIG_KEY_CONFIG_PATH);
            bucket = configFetcherHelper.getString(CONFIG_KEY_BUCKET);
            domain = configFetcherHelper.getString(CONFIG_KEY_SERVER_DOMAIN);
        }
        if (domain == null || domain.isEmpty()) {
            domain = DEFAULT_SERVER_DOMAIN;
        }

        String connectionType = getConnectionType();

        JSONObject jsonObj = new JSONObject();

        HttpConnector connector = new HttpConnector();

        StringBuilder urlStrb = new StringBuilder();

        // Example: domain "host", store "google" and app id "123" give
        // "host/remote-config/v4/google/123".
        urlStrb.append(domain);
        urlStrb.append("/remote-config/v4/");
        urlStrb.append(mStore);
        urlStrb.append("/");
        urlStrb.append(appId);

        try {
            jsonObj.put("language", mLanguage);
            jsonObj.put("type", mConfigurationType);
            jsonObj.put("psdkVersion", ServiceManager.PSDK_VERSION_VALUE);
            jsonObj.put("sdkVersion", mSdkVersion);
            jsonObj.put("manufacturer", Build.MANUFACTURER);
            jsonObj.put("deviceModel", Build.MODEL);
            jsonObj.put("os", "Android");
            jsonObj.put("osVersion", Build.VERSION.RELEASE);
            jsonObj.put("orientation", mOrientation);

            jsonObj.put("connectionType", connectionType);

            jsonObj.put("sessionNumber", ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());


            // Empty or null optional fields are left out of the body rather than sent blank.
            if (configPath != null && configPath.isEmpty() == false) {
                jsonObj.put("configPath", configPath);
            }

            if (bucket != null && bucket.isEmpty() == false) {
                jsonObj.put("bucket", bucket);
            }

            if (mGameEngine != null && mGameEngine.isEmpty() == false) {
                jsonObj.put("gameEngine", mGameEngine);
            }

            String experimentId = null;
            String experimentGroup = null;

            experimentId = ((GlobalData)ServiceManager.instance().getGlobalData()).getExperiment().getId();
            experimentGroup = ((GlobalData)ServiceManager.instance().getGlobalData()).getExperiment().getGroup();

            // Identity rules, traced case by case. With no user id, idfa is the advertising id
            // when one is known and tracking is not limited, else "anonymous". With user id
            // "anonymous" and a usable advertising id, only idfa is sent, and it is omitted when
            // that id is itself "anonymous". Every other case sends userId, with idfa "cleared"
            // when a usable advertising id exists, else "anonymous".
            String userId = ServiceManager.instance().getUserData().getUserId();
            if (userId!=null) {
                if (userId.equals("anonymous") && mAdInfo != null && !mAdInfo.isLimitAdTrackingEnabled() ){
                    if(mAdInfo.getId().compareTo("anonymous") != 0) {
                        jsonObj.put("idfa", mAdInfo.getId());
                    }
                } else {
                    jsonObj.put("userId", userId);
                    if(mAdInfo != null && !mAdInfo.isLimitAdTrackingEnabled()){
                        jsonObj.put("idfa", "cleared");
                    }else {
                        jsonObj.put("idfa", "anonymous");
                    }
                }
            }
            else {
                if(mAdInfo == null || mAdInfo.isLimitAdTrackingEnabled()) {
                    jsonObj.put("idfa", "anonymous");
                } else {
                    jsonObj.put("idfa", mAdInfo.getId());
                }
            }

            if (experimentId != null) {
                jsonObj.put("experimentId", experimentId);
            }

            if (experimentGroup != null) {
                jsonObj.put("experimentGroup", experimentGroup);
            }

            int age = ((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAge();
            // An age of -1 or below is not sent.
            if (age > -1) {
                jsonObj.put("age", age);
            }

            try {
                String version = mAppInfo.getActivity().getPackageManager().getPackageInfo(mAppInfo.getActivity().getPackageName(), 0).versionName;
                if (version != null) {
                    jsonObj.put("appVersion", version);
                }
            } catch (PackageManager.NameNotFoundException exp) {
                Log.e(TAG, "could not parse app version, it will not be send through configuration fetcher. Exception - " + exp.getMessage());
            }

            //send audience mode
            GlobalData.AudienceMode audienceMode = ((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode();
            // MIXED_CHILDREN and MIXED_NON_CHILDREN are both reported as MIXED_UNKNOWN; other
            // modes are sent unchanged.
            if(audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN ||
                    audienceMode == GlobalData.AudienceMode.MIXED_NON_CHILDREN){
                audienceMode = GlobalData.AudienceMode.MIXED_UNKNOWN;
            }
            jsonObj.put("audienceMode", audienceMode);

            // Only spaces are escaped; for example, a store "my store" becomes "my%20store" in the
            // URL.
            replaceAll(urlStrb, " ", "%20");

            // The URL is logged only when the SDK is not set to work with HTTPS.
            if(!((GlobalData)ServiceManager.instance().getGlobalData()).doesWorkWithHttps()){
                Log.d(TAG, "loadServerConfiguration url: "+ urlStrb.toString());
            }

            String configStr = connector.postData(urlStrb.toString(), jsonObj.toString(), null, true);
            // A null result means the download failed; the caller then falls back to the cached
            // file.
            if (configStr == null) {
                Log.e(TAG, "loadServerConfiguration failed to download configuration from server, url: %s" + urlStrb.toString());
                return false;
            }

            // The map may already hold some entries when this fails; loadConfiguration only uses
            // the map when true is returned.
            if (jsonToDictionary(configStr, configuration) == false) {
                return false;
            }

            /// 'configuration' now holds all name/value pairs read from the server ///
            if (mTimeoutElapsed) {
                try {
                    boolean overwriteConfigurationFile = true;
                    ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(new JSONObject(configStr), null);
                    ConfigurationFetcherHelper experimentConfigHelper = helper.getHelper("experiment");

                    if (experimentConfigHelper != null) {
                        String configExpId = experimentConfigHelper.getString("id");
                        // A conflict means the response names an experiment and either none is in
                        // use or a different one is. Example: current null, response "e1" leads to
                        // an analytics event and no save. A response without an experiment id
                        // never conflicts.
                        if ((experimentId == null && configExpId != null)
                                || (experimentId != null && configExpId != null &&  !experimentId.equals(configExpId))) {
                            // the experiment differs from the one in use - keep the current configuration
                            overwriteConfigurationFile = false;
                        }
                    }

                    if (!overwriteConfigurationFile) {
                        ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "remote configuration ignored", null, false, true);
                        return true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException exp) {
            exp.printStackTrace();
        }

        // Cached sections were parsed from the old values.
        mDictionaries.clear();

        // The save runs asynchronously after a delay; this method returns before the file is
        // written.
        saveConfiguration(configuration);

        return true;
    }

    /**
     * Reports "none", "wifi", "mobile" or "unknown" (connected by another transport). It is
     * computed fresh each time rather than taken from mConnectivity.
     */
    private String getConnectionType() {
        String connectionType;
        if (Utils.isNetworkAvailable(mAppInfo.getActivity()) == false) {
            connectionType = "none";
        } else {
            if (Utils.isConnectedWifi(mAppInfo.getActivity())) {
                connectionType = "wifi";
            } else if (Utils.isConnectedMobile(mAppInfo.getActivity())) {
                connectionType = "mobile";
            } else {
                connectionType = "unknown";
            }
        }

        return connectionType;
    }

    /**
     * Replaces each occurrence in place, resuming the scan after each replacement so the inserted
     * text is not rescanned. Example: "a b c" with " " to "%20" becomes "a%20b%20c".
     */
    private static void replaceAll(StringBuilder sb, String toReplace, String replacement) {
        int index = sb.indexOf(toReplace);
        while (index != -1) {
            sb.replace(index, index + toReplace.length(), replacement);
            index += replacement.length(); // Move to the end of the replacement
            index = sb.indexOf(toReplace, index);
        }
    }


    /**
     * Writes the map as JSON to the cache file after five seconds, on a new Timer thread per call.
     * The old file is deleted just before writing.
     */
    private void saveConfiguration(final HashMap<String, String> configuration) {

        // wait SAVE_CONFIGURATION_TO_FILE_AFTER_X_SECONDS(5) seconds
        // and then save the downloaded configuration to file.
        final int SAVE_CONFIGURATION_TO_FILE_AFTER_X_SECONDS = 5;

        Timer delayedSaveConfigurationToFileTimer = new Timer();
        delayedSaveConfigurationToFileTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Same path that loadPreviousConfiguration reads.
                String cachePath = mAppInfo.getCacheDir() + "/ttpsdk";
                mFileUtils.makeDir(cachePath);

                String file = cachePath + "/" + CONFIGURATION_FILE_NAME;

                mFileUtils.removeFile(file);

                boolean res = mFileUtils.saveStringToFile(file, dictionaryToJson(configuration));

                if (res == false) {
                    Log.e(TAG, "saveConfiguration failed to save configuration to file");
                    return;
                }
            }
        }, SAVE_CONFIGURATION_TO_FILE_AFTER_X_SECONDS * 1000);
    }

    /**
     * Entries that cannot be put are logged and skipped, so the output may hold fewer keys than
     * the map.
     */
    private String dictionaryToJson(Map<String, String> dictionary) {
        JSONObject jObject = new JSONObject();
        for (Map.Entry<String, String> entry : dictionary.entrySet()) {
            try {
                jObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Log.e(TAG, "dictionaryToJson to convert configuration to json, exception: " + e.getMessage());
                continue;
            }
        }

        return jObject.toString();
    }

    /**
     * Copies each top-level entry as text; getString turns numbers, booleans, nested objects and
     * arrays into strings, which is why getDictionary reparses sections. Returns false on an
     * unparsable document or a value error, leaving already copied entries in the map.
     */
    private boolean jsonToDictionary(String json, Map<String, String> dictionary) {
        JSONObject jObject = createJsonObject(json);

        if (jObject == null) {
            return false;
        }

        Iterator iter = jObject.keys();

        try {
            while (iter != null && iter.hasNext()) {
                Object data = iter.next();
                String key = data.toString();

                String value = null;

                try {
                    value = jObject.getString(key);
                } catch (JSONException e) {
                    Log.e(TAG, "jsonToDictionary to parse json configuration to json, exception: " + e.getMessage());
                    return false;
                }

                dictionary.put(key, value);
            }
        } catch (NoSuchElementException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns null instead of throwing on bad JSON.
     */
    private JSONObject createJsonObject(String json) {
        JSONObject jObject = null;

        try {
            jObject = new JSONObject(json);
        } catch (JSONException exp) {
            Log.e(TAG, "failed to parse json, exception: " + exp.getMessage());
            return null;
        }

        return jObject;
    }

    /**
     * Reads the cached file into a map, or returns null when it is missing, empty, unparsable, or
     * deleted by the upgrade check. Runs at construction and whenever a fetch ends without a
     * remote load.
     */
    private HashMap<String, String> loadPreviousConfiguration() {

        String file = mAppInfo.getCacheDir() + "/ttpsdk/" + CONFIGURATION_FILE_NAME;

        boolean res = mFileUtils.isFileExist(file);

        // With no file, the current version is recorded as the last run, so a later upgrade check
        // compares against it.
        if (res == false) {
            Log.d(TAG, "loadPreviousConfiguration previous config file not exist " + file);
            LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
            localStorage.setString("PSDKVersionOfLastRun", ServiceManager.PSDK_VERSION_VALUE);
            return null;
        }

        // The upgrade check also stores the current version, so the file is deleted at most on the
        // first read after such an upgrade.
        boolean ifUpateTo41000 = checkIfUpdateTo41000();
        if (ifUpateTo41000) {
            mFileUtils.removeFile(file);
            Log.d(TAG, "deleting old remote configuration file " + file);
            return null;
        } else {
            Log.d(TAG, "not an update to 4.10.0.0");
        }

        String configStr = mFileUtils.getStringFromFile(file);
        if (configStr == null || configStr.isEmpty() == true) {
            Log.e(TAG, "loadPreviousConfiguration failed to read previous configuration file " + file);
            return null;
        }

        HashMap<String, String> configuration = new HashMap<String, String>();

        res = jsonToDictionary(configStr, configuration);
        if (res == false) {
            Log.e(TAG, "loadPreviousConfiguration failed to parse previous configuration file %@" + file);
            return null;
        }

        return configuration;
    }

    private void sendAnalytics(long latency) {
        // Latency is in whole seconds because both timestamps are truncated before subtracting:
        // 3.9 s and 5.1 s give 5 - 3 = 2. It is then grouped by Utils.roundTo against this bucket
        // list.
        int[] buckets = {1,2,3,4,5,10,15};
        String roundString = Utils.roundTo((int) latency,buckets);//round the latency to fixed buckets
        String connectionType = getConnectionType();

        try {
            JSONObject analyticsTags =  new JSONObject();
            analyticsTags.put("Time",roundString);
            analyticsTags.put("Connection", connectionType);
            analyticsTags.put("OS",Build.VERSION.RELEASE);
            analyticsTags.put("Device model",Build.MODEL);

            // Analytics may not be available yet, so the event is skipped then.
            if (ServiceManager.instance() != null && ServiceManager.instance().getAnalytics() != null){
                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS,"ConfigurationFetcher time to report",analyticsTags,false,true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaused() {
        // Only sets the flag; a fetch already running is not stopped.
        mInBG = true;
    }

    /**
     * Starts a fetch for NEW_SESSION, RESTART_APP, or a RESUME that follows such a pending state.
     * Any other state only reports connectivity, and only for calls from the receiver (non-null
     * o).
     */
    private void onResumeInternal(AppLifeCycleResumeState stateUpdate, final Object o) {
        mInBG = false;
        Log.d(TAG, "onResumeInternal resumeState: " + stateUpdate);

        if (stateUpdate == AppLifeCycleResumeState.ALCRS_RESUME) {
            String connectionType = getConnectionType();
            // A plain resume while offline with a request already pending returns early; the
            // receiver will replay the pending state.
            if (connectionType.equals("none")) {
                // no connectivity during resume
                if (mPendingUpdate != null) {
                    // there is already pending request that will be made when connectivity returns
                    return;
                }
            }
        }
        // && binds tighter than ||, so the pending-state condition applies only to the RESUME
        // alternative.
        if (stateUpdate == AppLifeCycleResumeState.ALCRS_NEW_SESSION ||
                stateUpdate == AppLifeCycleResumeState.ALCRS_RESTART_APP ||
                stateUpdate == AppLifeCycleResumeState.ALCRS_RESUME &&
                        (mPendingUpdate == AppLifeCycleResumeState.ALCRS_NEW_SESSION ||
                                mPendingUpdate == AppLifeCycleResumeState.ALCRS_RESTART_APP)) {

            // Keeps the first pending state; loadConfiguration clears it after the server attempt.
            if (mPendingUpdate == null) {
                mPendingUpdate = stateUpdate;
            }


            boolean adInfoFailed = false;
            try {
                // The advertising id may arrive now or later through the callback, and each route
                // starts a fetch. mInProgress keeps overlapping fetches from running twice. If
                // this returns null without throwing, the fetch waits for the callback.
                mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
                    @Override
                    public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo) {
                        mAdInfo = adInfo;
                        // mPendingUpdate will be handled in the refresh thread
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                loadConfiguration();
                            }
                        }).start();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                adInfoFailed = true;
            }

            // A failed lookup still fetches, using whatever mAdInfo already held, possibly null.
            if (mAdInfo != null || adInfoFailed) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        loadConfiguration();
                    }
                }).start();
            }
        } else {
            // report network
            if (o != null) {
                for (ConfigurationFetcherDelegate delegate : mConfigurationFetcherDelegates) {
                    delegate.onConnectivityChanged();
                }
            }
        }
    }

    @Override
    public void onResume(final AppLifeCycleResumeState stateUpdate, final Object o) {
        // Before consent, the resume is deferred: a consent listener later runs the handler as
        // RESTART_APP, which always starts a fetch whatever the original state was.
        if (((ConsentInstructor)ServiceManager.instance().getConsentInstructor()).recievedConsent()){
            onResumeInternal(stateUpdate, o);
        } else {
            ((ConsentInstructor)ServiceManager.instance().getConsentInstructor()).registerToConsentStatus(new ConsentManager.ConsentListener() {
                @Override
                public void onReceivedValidConsentStatus() {
                    onResumeInternal(AppLifeCycleResumeState.ALCRS_RESTART_APP, null);
                }
            });
        }

    }

    /**
     * Runs one fetch on the calling background thread. It logs a session-start event, arms the
     * timeout, downloads if online, and ensures delegates are notified by whichever of the timer
     * or the download finishes first.
     */
    private void loadConfiguration() {
        // The unlocked first check avoids waiting on the lock, which is held for the whole
        // download.
        if (mInProgress) {
            // there is configuration fetch in progress - no need to refresh
            return;
        }

        synchronized (this) {
            // check again under the lock
            if (mInProgress) {
                // there is configuration fetch in progress - no need to refresh
                return;
            }
            mInProgress = true;

            mNotifyDelegates = true;
            HashMap<String, String> configuration = new HashMap<>();
            mRemoteLoad = false;

            String connectionType = getConnectionType();
            try {
                JSONObject analyticsTags = new JSONObject();
                analyticsTags.put("Online Connection Status", connectionType);

                // Produces for example "Monday : 14"; the US locale keeps day names independent of
                // the device language.
                DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE : HH").withLocale(Locale.US);
                DateTime jodatime = new DateTime();
                String dateString = jodatime.toString(fmt);
                analyticsTags.put("Local Time", dateString);
                if (ServiceManager.instance().getAnalytics() != null) {
                    ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "PSDK On Session Start", analyticsTags, false, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            long toWaitInMilliseconds = 4 * 1000;
            mTimeoutElapsed = false;

            // The setting is in seconds: 2.5 gives 2500 ms; the default is 4 s.
            if (mConfigurationFetcherConfig != null) {
                ConfigurationFetcherHelper configFetcherHelper = new ConfigurationFetcherHelper(mConfigurationFetcherConfig, null);
                float timeoutInSeconds = configFetcherHelper.getFloat(CONFIG_KEY_TIMEOUT_FOR_WAITING_TO_DOWNLOAD, 4);
                toWaitInMilliseconds = (long)(timeoutInSeconds * 1000);
            }
            mTimer = new Timer();
            // If the timer fires first, it sets mTimeoutElapsed and notifies. Since mRemoteLoad is
            // still false then, delegates get the cached file's values.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimeoutElapsed = true;
                    notifyOnConfigurationFetched();
                }
            }, mConnectivity ? toWaitInMilliseconds : 100);


            // Uses the receiver's last known state, not a fresh check.
            if (mConnectivity) {
                long startTime = new DateTime().getMillis()/1000;
                mRemoteLoad = loadServerConfiguration(configuration);
                long endTime = new DateTime().getMillis()/1000;
                sendAnalytics(endTime-startTime);
                // Cleared after any server attempt, successful or not, so the receiver will not
                // replay it; the offline path keeps it.
                mPendingUpdate = null;
                if (mRemoteLoad) {
                    // The download is swapped in only if delegates have not been told yet;
                    // otherwise it is only cached for the next launch.
                    if (!mTimeoutElapsed) {
                        mConfiguration = configuration;
                        mDictionaries.clear(); // a section read meanwhile came from the replaced configuration
                    }
                    // Delegates are notified here unless the timer already did so. The log level
                    // is updated from the new global section only after a remote success.
                    notifyOnConfigurationFetched();
                    sendProfileIDAnalytics();
                    updateLogLevel();
                    mInProgress = false;
                    return;

                } else {
                    // With mRemoteLoad false, notifying reloads the cached file.
                    notifyOnConfigurationFetched();
                    sendProfileIDAnalytics();
                    mInProgress = false;
                    return;
                }
            } else {
                notifyOnConfigurationFetched();
                sendProfileIDAnalytics();
                mInProgress = false;
                return;
            }
        }
    }

    /**
     * Searches the providersString array of the named section for the first entry whose "provider"
     * matches providerName ignoring case, and returns the array under a fixed attribute key. The
     * section comes from the remote configuration, or from mLocalConfig when the remote one is
     * absent. Returns null when nothing matches.
     */
    private JSONArray lookForPlacments(String dictionaryName, String providersString, String providerName) {
        JSONArray placements = null;

        Map<String, Object> valuesFromConfig= getDictionary(dictionaryName);
        if (valuesFromConfig == null) {
            // if no values in config file then look for local default values
            try {
                // A section missing from the local defaults makes get throw JSONException, which
                // is logged and leaves nothing to search.
                Object localConfiguration = mLocalConfig.get(dictionaryName);
                if (localConfiguration != null) {
                    if (localConfiguration instanceof JSONObject) {
                        valuesFromConfig = Utils.jsonKeyValueToMap((JSONObject) localConfiguration);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "failed to parse local config, exception: " + e.getMessage());
            }
        }

        // check if there are values to handle: either downloaded from config file or default values
        if (valuesFromConfig != null) {

            Object interstitialsProvidersData = valuesFromConfig.get(providersString);
            if (interstitialsProvidersData != null) {
                if (interstitialsProvidersData instanceof JSONArray) {
                    JSONArray interstitialsProviders = (JSONArray) interstitialsProvidersData;
                    for (int i = 0; i < interstitialsProviders.length(); i++) {
                        // An entry without "provider", or a match lacking attributes or the key,
                        // throws here; it is logged and the loop goes on to the next entry.
                        try {
                            Object providerDef = interstitialsProviders.get(i);
                            if (providerDef != null) {
                                if (providerDef instanceof JSONObject) {
                                    JSONObject jsonObject = (JSONObject)providerDef;
                                    String curProvider = jsonObject.getString("provider");
                                    if (curProvider != null && curProvider.equalsIgnoreCase(providerName)) {
                                        Object attributes = ((JSONObject)providerDef).get("attributes");
                                        if (attributes != null) {
                                            if (attributes instanceof JSONObject) {
                                                Object placementsIds = ((JSONObject)attributes).get("vungle");
                                                if (placementsIds != null) {
                                                    if (placementsIds instanceof JSONArray) {
                                                        placements = (JSONArray) placementsIds;
                                                        return placements;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return placements;
    }

    @Override
    public String[] getVunglePlacments() {
        // The results of the interstitial and rewarded sections are combined; either may be null.
        JSONArray interstitialsProvidersArray = lookForPlacments("interstitial", "interstitialsProviders", "admob");
        JSONArray rewardedProvidersArray = lookForPlacments("rewardedAds", "rvProviders", "admob-rv");
        return Utils.mergeJSONArrayToStringArray(interstitialsProvidersArray, rewardedProvidersArray);
    }


    /**
     * Reached from both the timer thread and the fetch thread. mNotifyDelegates, read under the
     * delegate-list lock, lets only the first caller notify. Success is reported when the remote
     * load worked or any cached configuration exists: offline with a cached file gives true,
     * offline on a first launch gives false.
     */
    private void notifyOnConfigurationFetched() {
        // remote configuration was not loaded - fall back to the previous configuration file
        if (mRemoteLoad == false) {
            // This also runs on the later, non-notifying call, so a failed download after a
            // timeout reloads the file again.
            mConfiguration = loadPreviousConfiguration();
        }

        synchronized (mConfigurationFetcherDelegates) {
            if (mNotifyDelegates) {
                mNotifyDelegates = false;
                for (ConfigurationFetcherDelegate delegate : mConfigurationFetcherDelegates) {
                    Log.d(TAG, "calling delegate " + delegate.getClass().toString());
                    delegate.onConfigurationFetched(mRemoteLoad || mConfiguration != null);
                }
                if (mDelegate != null) {
                    mDelegate.onConfigurationLoaded();
                }

                // Stops a timer that has not fired yet; when the timer's own task is the caller,
                // cancelling from inside the task is allowed.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        }
    }

    /**
     * Sends "NA" for each value when the service manager or global data is missing or the value is
     * null.
     */
    private void sendProfileIDAnalytics() {
        JSONObject analyticsTags = new JSONObject();
        String profileId = "NA";
        String profileName = "NA";
        ServiceManager serviceManager = ServiceManager.instance();
        if (serviceManager != null && ServiceManager.instance().getGlobalData() != null) {
            profileId = ((GlobalData)ServiceManager.instance().getGlobalData()).getProfileId();
            profileName = ((GlobalData)ServiceManager.instance().getGlobalData()).getProfileName();
        }
        try {
            analyticsTags.put(CONFIG_PROFILE_ID, profileId == null ? "NA":profileId);
            analyticsTags.put(CONFIG_PROFILE_NAME, profileName == null ? "NA":profileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (ServiceManager.instance().getAnalytics() != null) {
            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "Profile Data", analyticsTags, false, true);
        }
    }

    /**
     * Applies global.logLevel only when it parsed as an Integer. Anything else, including a
     * missing section or a decimal such as 2.0, sets PublishingSDKAppLogger.None.
     */
    private void updateLogLevel() {
        int logLevel = -1;

        Map<String, Object> props = this.getDictionary(CONFIG_GLOBAL);
        if (props != null) {
            Object val = props.get(CONFIG_LOG_LEVEL);
            if (val != null) {
                if (val instanceof Integer) {
                    logLevel = (int)val;
                }
            }
        }

        if (logLevel != -1) {
            ServiceManager.instance().setLogLevel(logLevel);
        } else {
            ServiceManager.instance().setLogLevel(PublishingSDKAppLogger.None);
        }
    }

    private boolean checkIfUpdateTo41000() {
        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());

        String lastVersionOfRun = localStorage.getString("PSDKVersionOfLastRun");
        boolean ifUpdateToVersion = false;
        if (lastVersionOfRun == null) {
            ifUpdateToVersion = true;
        } else if (lastVersionOfRun != null) {
            if (higherThanOrEqual(lastVersionOfRun, "4.10.0.0") == false) {
                ifUpdateToVersion = true;
            }
        }

        if (ifUpdateToVersion) {
            // now check if our version is higher than version to compare with
            boolean res = higherThanOrEqual(ServiceManager.PSDK_VERSION_VALUE, "4.10.0.0");
            if (res == false) {
                ifUpdateToVersion = false;
            }
        }

        localStorage.setString("PSDKVersionOfLastRun", ServiceManager.PSDK_VERSION_VALUE);

        return ifUpdateToVersion;
    }

    private boolean higherThanOrEqual(String version, String wantedVersion) {
        if (version.equals(wantedVersion)) {
            return true;
        }

        String[] versionTokens = version.split("\\.");
        String[] wantedVersionTokens = wantedVersion.split("\\.");

        for (int i = 0; i < versionTokens.length; i++) {
            String versionTokenStr = versionTokens[i];
            String wantedVersionTokenStr = null;
            if (i < wantedVersionTokens.length) {
                wantedVersionTokenStr = wantedVersionTokens[i];
            }
            if (wantedVersionTokenStr != null) {
                int versionTokenInt = Integer.valueOf(versionTokenStr);
                int wantedVersionTokenInt = Integer.valueOf(wantedVersionTokenStr);
                if (versionTokenInt > wantedVersionTokenInt) {
                    return true;
                } else if (versionTokenInt < wantedVersionTokenInt) {
                    return false;
                }
            }
        }

        return false;
    }
}
