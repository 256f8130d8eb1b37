/*
 * Collects analytics events, adds user, session, device and experiment fields to them, and passes
 * them to a TTKinesisRecorder that saves records and later submits them to a Kinesis stream.
 * agentConfigure decodes the service key into a region, a stream and session credentials.
 * setupKinesis then builds the recorder on a single-thread executor, and a Timer queues
 * submitKinesisRecords on that executor every mInterval seconds. Events flow from
 * agentModifyParams through agentLogEvent into saveKinesisLog, which refuses them while the
 * recorder, the ttID or setup is missing; determineStorageMode sets mStoreEventsMode to match.
 * onResume starts sessions and restarts the timer, while onStop submits pending records and
 * schedules one forced flush 45 seconds later.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class TTAnalyticsAgent extends AnalyticsAgent {
    public static final String TAG =TTAnalyticsAgent.class.getSimpleName();
    /**
     * Keys read from this agent's configuration section; interval and sessionDuration are both in
     * seconds.
     */
    public final String ANALYTICS_TT_KEY = "key";
    public final String ANALYTICS_TT_INTERVAL = "interval";
    public final String ANALYTICS_TT_SESSION_DURATION = "sessionDuration";
    /**
     * Values of the type field: startNewSession writes sessionStart and agentModifyParams writes
     * logEvent.
     */
    public final String TT_ANALYTICS_TYPE_SS = "sessionStart";
    public final String TT_ANALYTICS_TYPE_LOGEVENT = "logEvent";
    /**
     * JSON field names used in the event records built by agentModifyParams, startNewSession and
     * saveKinesisLog.
     */
    public final String TT_ANALYTICS_USER_ID = "userId";
    public final String TT_ANALYTICS_TTID = "ttID";
    public final String TT_ANALYTICS_SESSION_ID = "sessionId";
    public final String TT_ANALYTICS_TYPE = "type";
    public final String TT_ANALYTICS_TIME = "time";
    public final String TT_ANALYTICS_PARAMS = "params";
    public final String TT_ANALYTICS_BUNDLE_ID = "bundleID";
    public final String TT_ANALYTICS_STORE = "store";
    public final String TT_ANALYTICS_CONNECTION_TYPE = "internetConnectionState";
    public final String TT_ANALYTICS_OS_VERSION = "osVersion";
    public final String TT_ANALYTICS_DEVICE_LANG = "deviceLang";
    public final String TT_ANALYTICS_PSDK_LANG = "psdkLang";
    public final String TT_ANALYTICS_APP_VERSION = "appVersion";
    public final String TT_ANALYTICS_PSDK_VERSION = "psdkVersion";
    public final String TT_ANALYTICS_PLATFORM_VERSION = "gameVersion";
    public final String TT_ANALYTICS_SESSION_INDEX = "sessionIndex";
    public final String TT_ANALYTICS_DEVICE_TIME_ZONE = "deviceTimeZone";
    public final String TT_ANALYTICS_DEVICE_MODEL = "deviceModel";
    public final String TT_ANALYTICS_GEO_CODE = "geoCode";
    public final String TT_ANALYTICS_ANONYMOUS_VAL = "anonymous";
    /**
     * Fallback geo code used when the configuration has none, and in saveKinesisLog when mGeoCode
     * is null.
     */
    public final String TT_ANALYTICS_UNKNOWN_VAL = "UNKNONWN";

    /**
     * Periodic submission timer. scheduleKinesis creates one only when this is null, so
     * cancelTimer must null it or no new schedule can start.
     */
    protected Timer mTimer;
    /**
     * One-shot timer started by onStop that forces a flush while the app is in the background;
     * onResume cancels it.
     */
    protected Timer mBackgroundTimer;
    /**
     * Null until setupKinesis succeeds; saveKinesisLog, submitKinesisRecords and
     * determineStorageMode all check it for null before use.
     */
    protected TTKinesisRecorder mTTKinesisRecorder;
    /**
     * Seconds between submissions. Zero is replaced with 60, so the timer period becomes 60 * 1000
     * = 60000 ms.
     */
    protected int mInterval;
    protected String mGamePlatformVersion;
    protected String mPsdkLanguage;

    /**
     * Credential fields decoded from the service key in agentConfigure and passed to
     * BasicSessionCredentials in setupKinesis.
     */
    protected String mEncodedKey;
    protected String mSessionId;
    protected String mUserId;
    protected String mTTID;
    protected String mGeoCode;
    /**
     * True while the recorder is being built and again after onStop; while it is set,
     * saveKinesisLog accepts events only during a forced flush.
     */
    protected boolean mWaitForKinesisSetup;

    protected Regions mRegion;
    protected String mStream;
    protected String mSecret;
    protected String mToken;
    /**
     * Epoch milliseconds after which the key counts as expired; it is persisted so a later
     * configure without an update can restore it.
     */
    protected long mExpiration;
    protected String mStore;
    /**
     * Single worker thread, so recorder setup, record saving and submission run one at a time in
     * the order they were submitted.
     */
    protected ExecutorService mExecutionPool;

    /**
     * Session number for which a session start was last sent; -1 until the first one is sent.
     */
    protected long mSessionStartSentNum;
    protected boolean mUserIdFetchDone;
    /**
     * Stays false until the first onResume; before that, events carry JSON null for session id and
     * session index.
     */
    protected boolean mOnResumeCalled;
    public final String TT_ANALYTICS_EVENT_NAME = "eventName";
    public final String TT_ANALYTICS_LOG_EVENT_IN_BACKROUND = "inBackground";
    public final String TT_ANALYTICS_EXPERIMENT_GROUP = "experimentGroup";
    public final String TT_ANALYTICS_EXPERIMENT_NAME = "experimentName";
    public final String TT_ANALYTICS_PROFILE_ID = "profileId";
    public final String TT_ANALYTICS_PROFILE_NAME = "profileName";
    /**
     * Joda pattern giving local time with milliseconds and a numeric offset such as +0300; it is
     * formatted with Locale.US so digits stay ASCII.
     */
    public final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Filled in agentConfigure from GlobalData, with "NA" when a value is missing; saveKinesisLog
     * swaps event fields still equal to "NA" for these.
     */
    protected String mExperimentGroup;
    protected String mExperimentName;
    protected String mProfileId;
    protected  String mProfileName;
    protected AdvertisingIdClient.AdInfo mAdInfo;

    public final String TT_ANALYTICS_START_TIME = "ttAnalyticsStartTime";
    public final String TT_ANALYTICS_EVENT_DURATION = "eventDuration";
    public final String TT_ANALYTICS_TOTAL_GAME_DURATION = "totalGameDuration";
    public final String TT_ANALYTICS_GAME_DURATION = "gameDuration";
    /**
     * Storage key for mExpiration, so a key's lifetime survives restarts when configure runs
     * without an update.
     */
    private final String TT_ANALYTICS_EXP_PERSISTENCY_KEY = "ttAnalyticsExpiration";
    public static final String TT_ANALYTICS_UNIQUE_INDEX = "uniqueIndex";
    /**
     * Both counters are persisted after each increment and restored in the constructor, so their
     * numbering continues across app launches.
     */
    public final String TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY = "ttAnalyticsLogEventCounter";
    public final String TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY  = "ttAnalyticsSentEventCounter";
    public final String TT_ANALYTICS_LOG_EVENT_COUNTER = "logEventCounter";
    public final String TT_ANALYTICS_SENT_EVENT_COUNTER = "sentEventCounter";
    /**
     * Counts event records built by this agent; each built record takes the current value and then
     * the counter increments.
     */
    protected int mLogEventCounter;
    /**
     * Counts records handed to the recorder; a record keeps the number it was given the first time
     * it was saved.
     */
    protected int mSentEventCounter;

    private final static String TT_ANALYTICS_PERSISTENCY_CLIENT_ID_KEY = "ttAnalyticsClientId";
    protected LocalStorage mLocalStorage;
    /**
     * Random UUID kept in local storage and stamped on every record saveKinesisLog queues;
     * forgetUser replaces it.
     */
    protected String mClientId;


    /**
     * Initializes nothing, so all fields keep Java defaults: null timers and executor, and a zero
     * interval.
     */
    protected TTAnalyticsAgent () {}

    public TTAnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config,
                            StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr,
                            AnalyticsDelegate delegate)    {
        super(appInfo, config, storageManager, appLifeCycleMgr, null);
        mLocalStorage = new LocalStorage(mAppInfo.getActivity());
        // The stored client id is reused when present; otherwise a new UUID is created and
        // persisted, so the id stays stable across launches until forgetUser.
        mClientId =  mLocalStorage.getString(TT_ANALYTICS_PERSISTENCY_CLIENT_ID_KEY);
        if(mClientId == null) {
            mClientId = UUID.randomUUID().toString();
            mLocalStorage.setString(TT_ANALYTICS_PERSISTENCY_CLIENT_ID_KEY, mClientId);
        }
        // -1 ensures the first startNewSession call sends a session start unless the session
        // number is itself -1.
        mSessionStartSentNum =-1L;
        mUserIdFetchDone = false;
        mOnResumeCalled = false;
        // All agent tasks share this one thread, so work queued here runs in submission order.
        mExecutionPool = Executors.newSingleThreadExecutor();

        // extracting interval time from config and check validity.
        // if interval is not valid, a value of 60 (one minute) will be used

        ConfigurationFetcherHelper configHelper = mConfig.getHelper(getServiceParamKey());
        mGamePlatformVersion = mConfig.getString("gamePlatformVersion");

        if(configHelper != null){
            // A missing interval yields 60. When the helper itself is null, mInterval keeps its
            // default of 0, which the check below turns into 60.
            mInterval = configHelper.getInt(ANALYTICS_TT_INTERVAL,60);

        }
        mStore = mConfig.getString("store");
        mPsdkLanguage = mConfig.getString("psdkLang");
        // Also covers a configured interval of 0; a negative value is not replaced.
        if(mInterval == 0)
            mInterval = 60;
        // Events are held back until setupKinesis or a non-session resume clears this flag.
        mWaitForKinesisSetup = true;
        // Restored as long and cast to int; a missing key gives 0.
        mLogEventCounter = ( int ) mLocalStorage.getLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY,0);
        mSentEventCounter = (int) mLocalStorage.getLong(TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY,0);
        mGeoCode = mConfig.getString(TT_ANALYTICS_GEO_CODE, TT_ANALYTICS_UNKNOWN_VAL);
    }

    /**
     * Returns true on every path, including expired or corrupt keys; failures are only logged.
     * With an update, the expiry is now plus sessionDuration seconds (default 86400, i.e.
     * 86,400,000 ms ahead).
     */
    @Override
    protected boolean agentConfigure(boolean shouldUpdateConfigIfPossible) {
        //check interval value from config. validity will be checked at runtime.
        ConfigurationFetcherHelper configHelper = mConfig.getHelper(getServiceParamKey());
        if(configHelper != null)
            mInterval = configHelper.getInt(ANALYTICS_TT_INTERVAL,60);
        if(shouldUpdateConfigIfPossible) {
            mExpiration = new DateTime().getMillis() + mConfig.getLong(ANALYTICS_TT_SESSION_DURATION, 86400) * 1000;
            mLocalStorage.setLong(TT_ANALYTICS_EXP_PERSISTENCY_KEY, mExpiration);
        }
        else {
            // Without an update, the persisted expiry is used; -1 when none was stored, which
            // makes the check below treat the key as expired.
            mExpiration = mLocalStorage.getLong(TT_ANALYTICS_EXP_PERSISTENCY_KEY, -1);
        }

        // An expired key ends configuration before ttID, experiment data and recorder setup are
        // refreshed, so events stay in stored mode.
        if(mExpiration <= new DateTime().getMillis()){
            Log.e(TAG, "key recieved from service has expired. Events will be internally logged but sent only when " +
                    "valid key is recieved and initiated.");

            return true;
        }
        // Captured before the zero fix. For example, a configured interval of 0 gives
        // previousInterval 0 and mInterval 60, so the timer is reset below unless the key is
        // unchanged.
        int previousInterval = mInterval;
        if(mInterval == 0){
            mInterval = 60;
        }
        // Refreshing the ttID can change storage mode, because determineStorageMode needs a
        // non-null ttID to leave stored mode.
        updateTTID();

        mGeoCode = mConfig.getString(TT_ANALYTICS_GEO_CODE, TT_ANALYTICS_UNKNOWN_VAL);

        // get experiment group and name, profileId and profileName from the ServiceManager
        GlobalData globalData =  (GlobalData) ServiceManager.instance().getGlobalData();
        // Each field starts as "NA" and is overwritten only when GlobalData supplies a non-null
        // value.
        mExperimentGroup = "NA";
        if (globalData != null && globalData.getExperiment() != null && globalData.getExperiment().getGroup() != null) {
            mExperimentGroup = globalData.getExperiment().getGroup();
        }

        mExperimentName = "NA";
        if (globalData != null && globalData.getExperiment() != null  && globalData.getExperiment().getName() != null) {
            mExperimentName = globalData.getExperiment().getName();
        }

        mProfileId = "NA";
        if (globalData != null && globalData.getProfileId() != null) {
            mProfileId = globalData.getProfileId();
        }

        mProfileName = "NA";
        if (globalData != null && globalData.getProfileName() != null) {
            mProfileName = globalData.getProfileName();
        }

        //if the service did not change the key that was previously present,
        // no need to reregister the key; only the timer is reset.
        if (mPreviousKey != null && mPreviousKey.equals(mKey)) {
            if (mTTKinesisRecorder != null) {
                mWaitForKinesisSetup = false;
                determineStorageMode();
            }
            resetTimer();
            return true;
        }
        //check if interval was changed. if it was, reset the timer for new interval.
        else if (mInterval != previousInterval){
            resetTimer();
        }

        // the first character of the key is not part of the encoded data
        byte[] decoded = Base64.decode(mKey.getBytes(), 1, mKey.length()-1, Base64.DEFAULT);
        String[] strings = null;
        try {
            // The decoded text must split on ';' into exactly six fields, in the order of the
            // ENCODED_DATA_INDEX constants. Java's split drops trailing empty strings, so a key
            // whose last field is empty fails this count.
            strings = new String(decoded, "UTF-8").split(";");
            if(strings.length != ENCODED_DATA_NUM_OF_PARAMS){
                Log.e(TAG, "encoded key is corrupt. Will not initiate with new data.");
                return true;
            }
            // getValidRegion catches its own parsing errors and falls back to a default region.
            mRegion = getValidRegion(strings[ENCODED_DATA_INDEX_REGION]);
            mStream = strings[ENCODED_DATA_INDEX_STREAM];
            mEncodedKey = strings[ENCODED_DATA_INDEX_KEY];
            mSecret = strings[ENCODED_DATA_INDEX_SECRET];
            mToken = strings[ENCODED_DATA_INDEX_TOKEN];
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "failed to decode endcodedData and will not init TT Analytics. Exception - " +e.toString());
        } catch ( IllegalArgumentException e){
            Log.e(TAG, "failed to parse aws region. will not init TT analytics service.");
        }

        // Only queues setup on the executor; the recorder does not exist yet when this method
        // returns true.
        setupKinesis();
        return true;
    }

    /**
     * Timer.cancel stops future runs, but a run already queued on the executor still executes.
     */
    protected void cancelTimer(){
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    protected void resetTimer() {
        cancelTimer();
        scheduleKinesis();
    }

    /**
     * Field positions inside the decoded key. The expiration slot counts toward the total of six
     * but is not read here.
     */
    protected final int ENCODED_DATA_INDEX_REGION = 0;
    protected final int ENCODED_DATA_INDEX_STREAM = 1;
    protected final int ENCODED_DATA_INDEX_KEY = 2;
    protected final int ENCODED_DATA_INDEX_SECRET = 3;
    protected final int ENCODED_DATA_INDEX_TOKEN = 4;
    protected final int ENCODED_DATA_INDEX_EXPIRATION = 5;
    protected final int ENCODED_DATA_NUM_OF_PARAMS = 6;

    /**
     * Runs on the executor, so tasks queued earlier finish first. On success it clears the wait
     * flag and recomputes storage mode. On failure mTTKinesisRecorder keeps its previous value
     * (null on first setup), and the error is also reported as an analytics event through
     * logException.
     */
    public void setupKinesis() {

        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                // Cache directory for the recorder; a failure to create it is only logged, and
                // setup still proceeds.
                String directoryPath = mAppInfo.getCacheDir() + "/ttpsdk/kinesis/";
                File dir= new File(directoryPath);
                if (!dir.exists() && !dir.mkdirs()) {
                    Log.e(TAG, "Failed to create kinesis directory. " +
                            "TTAnalytics will not be active for this session.");
                }
                // Session credentials are built from the decoded key, secret and token;
                // StaticCredentialsProvider returns them unchanged for every request.
                BasicSessionCredentials credentials = new BasicSessionCredentials(mEncodedKey, mSecret, mToken);
                StaticCredentialsProvider provider = new StaticCredentialsProvider(credentials);
                try {

                    mTTKinesisRecorder = new TTKinesisRecorder(provider, mRegion, mStream,mAppInfo);
                    mWaitForKinesisSetup = false;
                    determineStorageMode();
                } catch (AmazonServiceException ex) {
                    Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " +
                            ex.getMessage());
                    logException("setup kinesis failed",ex);
                } catch( Exception e) {
                    Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " +
                            e.getMessage());
                    logException("setup kinesis failed",e);
                }
            }
        });

    }

    /**
     * Does nothing while a timer exists. The timer thread only queues submitKinesisRecords on the
     * executor, which keeps submissions in order with record saving.
     */
    public void scheduleKinesis() {
        if(mTimer == null) {
            mTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    mExecutionPool.submit(new Runnable() {
                        @Override
                        public void run() {
                            submitKinesisRecords();
                        }
                    });
                }
            };
            //schedule the timer to run right away and then every mInterval seconds
            try {
                // First run at delay 0, then every mInterval * 1000 ms. Timer rejects a period of
                // zero or less with IllegalArgumentException, which is caught here, leaving a
                // non-null timer with nothing scheduled.
                mTimer.schedule(timerTask, 0, mInterval * 1000);
            } catch (Exception e) {
                Log.e(TAG, "failed to schedule timer for record submission. Exception - " + e.getMessage());
                logException("schedule timer",e);
            }
        }

    }

    /**
     * Random UUID, used both for session ids and for each record's uniqueIndex.
     */
    public String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    //the following params are appended to each event -
    //userId, ttID, sessionId, sessionIndex, eventName, time, params, type, bundleID, store, inBackground,
    //timeSinceInstall, timeInSession, geoCode, logEventCounter
    @Override
    protected JSONObject agentModifyParams(String event, JSONObject params) {
        //params that already carry a userId are used as they are
        JSONObject modParams;
        // Otherwise a fresh record wraps the caller's params under "params". For example, event
        // "levelUp" with {"level":3} becomes {eventName:"levelUp", params:{"level":3},
        // type:"logEvent", ...}. A record that already carries userId skips wrapping and does not
        // advance the log counter. Returns null when JSON building fails.
        if(params != null && params.has(TT_ANALYTICS_USER_ID) ){

            modParams = params;
        }
        else {
            try {
                modParams = new JSONObject();
                // userId is always "NA" in records built here; saveKinesisLog applies the same
                // default.
                String userId = "NA";
                modParams.put(TT_ANALYTICS_USER_ID, userId);
                if (mTTID != null)
                    modParams.put(TT_ANALYTICS_TTID, mTTID);
                // Before the first onResume there is no session yet, so both fields are JSON null;
                // saveKinesisLog fills such nulls at save time.
                if (mOnResumeCalled) {
                    modParams.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                    modParams.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(mAppLifeCycleMgr.getSessionNumber()));
                }
                else {
                    modParams.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
                    modParams.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
                }

                String timeSTamp = null;
                DateTimeFormatter dtf = DateTimeFormat.forPattern(TIMESTAMP_FORMAT);
                final DateTime dt = new DateTime();
                timeSTamp = dt.toString(dtf.withLocale(Locale.US));
                modParams.put(TT_ANALYTICS_EVENT_NAME, event);
                modParams.put(TT_ANALYTICS_TIME, timeSTamp);


                if (params != null)
                    modParams.put(TT_ANALYTICS_PARAMS, params);

                modParams.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_LOGEVENT);
                modParams.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
                modParams.put(TT_ANALYTICS_STORE, mStore);
                modParams.put(TT_ANALYTICS_LOG_EVENT_IN_BACKROUND, mStorageManager.isInBackground());
                // Milliseconds are converted to whole seconds by truncation, e.g. 125999 ms gives
                // 125. The keys are the TIMED_EVENT_ constants of AnalyticsAgent.
                modParams.put(TIMED_EVENT_TOTAL_GAME_DURATION, (int) (getPsdkTimeManager().getTotalGameTime() / 1000.0f));
                modParams.put(TIMED_EVENT_GAME_DURATION, (int) (getPsdkTimeManager().getTotalSessionTime() / 1000.0f));
                modParams.put(TT_ANALYTICS_GEO_CODE, mGeoCode);

                // Shares the lock with startNewSession so two records never get the same number.
                // The record gets the pre-increment value while storage keeps the next one:
                // counter 7 puts 7 in the record and stores 8.
                synchronized (this) {
                    modParams.put(TT_ANALYTICS_LOG_EVENT_COUNTER, (mLogEventCounter++));
                    LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
                    localStorage.setLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, mLogEventCounter);
                }
            } catch (JSONException e) {
                Log.e(getName(), "internal error when modifying params. exception - " + e.getMessage());
                logException("agentModifyParams",e);
                return null;
            }
        }
        return modParams;
    }


    /**
     * No validation is done for this agent; every event passes.
     */
    @Override
    protected void agentValidateParams(String event, JSONObject params) {
    }

    @Override
    protected String getServiceParamKey() {
        // Name of this agent's configuration section, used with mConfig.getHelper.
        return "ttAnalytics";
    }

    @Override
    protected boolean agentLogEvent(String event, JSONObject params) {

        // Returns false while saveKinesisLog's readiness check fails, and true once the record is
        // queued.
        return saveKinesisLog(params);
    }

    @Override
    protected void flushIsDone() {
        // The force flag is cleared only after submission, on the executor, so saves queued before
        // this task still pass the forced-flush check.
        mExecutionPool.submit(new Runnable(){
            @Override
            public void run() {
                submitKinesisRecords();
                mForceFlush = false;

            }
        });
    }

    @Override
    public void onStop() {
        // Only an enabled agent does background work. The periodic timer stops at once; the
        // remaining steps run in order on the executor.
        super.onStop();
        if(mEnabled){
            cancelTimer();
            mExecutionPool.submit(new Runnable(){
                @Override
                public void run() {
                    // The onStop event is logged before wait mode is set, so it can still reach
                    // the recorder and be included in the submission right after.
                    logEvent("onStop", null, false, true);
                    submitKinesisRecords();
                    // From here on, events are refused by saveKinesisLog until the background
                    // forced flush or the next resume clears the flag.
                    mWaitForKinesisSetup = true;
                    determineStorageMode();
                    scheduleBackgroundTimer();
                }
            });
        }
    }



    /**
     * Sends at most one session start per session number; repeated calls for the same session
     * return early. A JSON error drops the event after logging and reporting it.
     */
    public void startNewSession() {
        try {
            if (mSessionStartSentNum == mAppLifeCycleMgr.getSessionNumber()) {
                return;
            }

            mSessionStartSentNum = mAppLifeCycleMgr.getSessionNumber();


            DateTimeFormatter dtf = DateTimeFormat.forPattern(TIMESTAMP_FORMAT);
            final DateTime dt = new DateTime();
            String timeSTamp = dt.toString(dtf.withLocale(Locale.US));
            JSONObject params = new JSONObject();
            params.put(TT_ANALYTICS_USER_ID, "NA");
            if (mTTID != null)
                params.put(TT_ANALYTICS_TTID, mTTID);
            String appVersion = mAppInfo.getAppVer();
            // A null or empty app version is sent as "NA".
            appVersion = (appVersion == null || appVersion.isEmpty()) ? "NA" : appVersion;
            if (mOnResumeCalled) {
                params.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                params.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(mAppLifeCycleMgr.getSessionNumber()));
            } else {
                params.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
                params.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
            }
            // "NA" placeholders are replaced in saveKinesisLog with the values current at save
            // time, if those are set by then.
            params.put(TT_ANALYTICS_EXPERIMENT_GROUP, (mExperimentGroup != null) ? mExperimentGroup : "NA");
            params.put(TT_ANALYTICS_EXPERIMENT_NAME, (mExperimentName != null) ? mExperimentName : "NA");
            params.put(TT_ANALYTICS_PROFILE_ID, (mProfileId != null) ? mProfileId : "NA");
            params.put(TT_ANALYTICS_PROFILE_NAME, (mProfileName != null) ? mProfileName : "NA");
            params.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_SS);
            params.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
            params.put(TT_ANALYTICS_APP_VERSION, appVersion);
            params.put(TT_ANALYTICS_CONNECTION_TYPE, getConnectionType());
            params.put(TT_ANALYTICS_DEVICE_LANG, getLocaleLanguage());
            params.put(TT_ANALYTICS_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT));
            params.put(TT_ANALYTICS_PLATFORM_VERSION, mGamePlatformVersion);
            params.put(TT_ANALYTICS_PSDK_VERSION, "4.20.99.1");
            params.put(TT_ANALYTICS_PSDK_LANG, mPsdkLanguage);
            params.put(TT_ANALYTICS_STORE, mStore);
            TimeZone local = TimeZone.getDefault();
            // Short name of the standard (non-daylight) time zone, even during daylight time.
            String deviceTimeZone = local.getDisplayName(false, TimeZone.SHORT);
            params.put(TT_ANALYTICS_DEVICE_TIME_ZONE,deviceTimeZone);
            params.put(TT_ANALYTICS_DEVICE_MODEL,Build.MODEL);
            params.put(TT_ANALYTICS_GEO_CODE, mGeoCode);
            params.put(TT_ANALYTICS_TIME, timeSTamp);
            params.put(TT_ANALYTICS_EVENT_NAME, TT_ANALYTICS_TYPE_SS);
            // Same counter and lock as agentModifyParams, so session starts and regular events
            // share one sequence.
            synchronized (this) {
                params.put(TT_ANALYTICS_LOG_EVENT_COUNTER, (mLogEventCounter++));
                LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
                localStorage.setLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, mLogEventCounter);
            }

            // When the agent is not ready, the session start is kept through the StorageManager
            // under this agent's name and type instead of being dropped.
            boolean saved = saveKinesisLog(params);
            if (!saved) {
                mStorageManager.storeEvent(getName(), TT_ANALYTICS_TYPE_SS, params);
            }
        }
        catch(JSONException e){
            Log.e(TAG, "Failed to create session start event json. Will not send this event. Exception - " + e.toString());
            logException("startNewSession" , e);
            return;
        }
    }

    public String getConnectionType(){
        // Result is one of none, wifi, mobile or unknown. The network check runs first, so "none"
        // wins even when other checks would match.
        String conn = "none";
        if (!Utils.isNetworkAvailable(mAppInfo.getActivity()))
            conn = "none";
        else if (Utils.isConnectedWifi(mAppInfo.getActivity()))
            conn = "wifi";
        else if (Utils.isConnectedMobile(mAppInfo.getActivity()))
            conn = "mobile";
        else
            conn = "unknown";
        return conn;
    }

    /**
     * Tries the service region name first (e.g. "us-east-1" gives US_EAST_1), then the enum
     * constant name (e.g. "US_EAST_1"), and otherwise returns US_WEST_1. Both fallback paths
     * report the parsing exception through logException.
     */
    public Regions getValidRegion(String val){
        Regions region = Regions.US_WEST_1;
        try {
            region = Regions.fromName(val);
        }
        catch(Exception e){
            try{
                region = Regions.valueOf(val);
                logException("getValidRegion - " + val,e);
            }
            catch (Exception ex) {
                logException("getValidRegion - " + val,ex);
            }
        }
        return region;
    }

    public boolean saveKinesisLog(final JSONObject event){

        // A null record returns true so callers do not try to store it.
        if(event == null) {
            Log.e(TAG, "internal error: event was not created correctly.");
            return true;
        }

        // Saving requires a recorder, plus either a forced flush or both a ttID and finished
        // setup. For example, after onStop the wait flag blocks saving except while mForceFlush is
        // true.
        if((mTTKinesisRecorder != null && (mForceFlush || (mTTID != null && !mWaitForKinesisSetup))) == false)
            return false;

        // The method returns true once the task is queued. Errors inside the task are only logged
        // and reported; the record is not handed back to the caller.
        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (event.isNull(TT_ANALYTICS_GEO_CODE) == false)
                        event.put(TT_ANALYTICS_GEO_CODE, (mGeoCode != null) ? mGeoCode : TT_ANALYTICS_UNKNOWN_VAL);
                    // isNull is true for a missing key or JSON null, so placeholders written
                    // before the first onResume get the current session values here.
                    if (event.isNull(TT_ANALYTICS_USER_ID))
                        event.put(TT_ANALYTICS_USER_ID,  "NA");
                    if (event.isNull(TT_ANALYTICS_TTID))
                        event.put(TT_ANALYTICS_TTID, mTTID);
                    if (event.isNull(TT_ANALYTICS_SESSION_ID)) {
                        try {
                            event.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to add sessionid to event. Exception - " + e.getMessage());
                            logException("saveKinesisLog",e);
                        }
                    }
                    // Each of the four fields is replaced only when it is present and equals "NA";
                    // absent fields stay absent.
                    if (event.isNull(TT_ANALYTICS_EXPERIMENT_GROUP) == false) {
                        if (event.getString(TT_ANALYTICS_EXPERIMENT_GROUP).equals("NA")) {
                            event.put(TT_ANALYTICS_EXPERIMENT_GROUP, mExperimentGroup);
                        }
                    }

                    if (event.isNull(TT_ANALYTICS_EXPERIMENT_NAME) == false) {
                        if (event.getString(TT_ANALYTICS_EXPERIMENT_NAME).equals("NA")) {
                            event.put(TT_ANALYTICS_EXPERIMENT_NAME, mExperimentName);
                        }

                    }

                    if (event.isNull(TT_ANALYTICS_PROFILE_ID) == false) {
                        if (event.getString(TT_ANALYTICS_PROFILE_ID).equals("NA")) {
                            event.put(TT_ANALYTICS_PROFILE_ID, mProfileId);
                        }
                    }

                    if (event.isNull(TT_ANALYTICS_PROFILE_NAME) == false) {
                        if (event.getString(TT_ANALYTICS_PROFILE_NAME).equals("NA")) {
                            event.put(TT_ANALYTICS_PROFILE_NAME, mProfileName);
                        }
                    }
                    if (event.isNull(TT_ANALYTICS_SESSION_INDEX)) {
                        try {
                            event.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(mAppLifeCycleMgr.getSessionNumber()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Assigned once, so a record saved again keeps its original uniqueIndex.
                    if(event.isNull(TT_ANALYTICS_UNIQUE_INDEX)){
                        event.put(TT_ANALYTICS_UNIQUE_INDEX,generateSessionId());
                    }

                    // Counter assignment and persistence happen only for records that have no
                    // number yet.
                    if(event.isNull(TT_ANALYTICS_SENT_EVENT_COUNTER)) {
                        event.put(TT_ANALYTICS_SENT_EVENT_COUNTER, (mSentEventCounter++));
                        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
                        localStorage.setLong(TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY, mSentEventCounter);
                    }
                    // Overwritten on every save, so records saved after forgetUser carry the new
                    // client id.
                    event.put("clientId", mClientId);


                    Log.v(getName(), "sent event - " + event.toString());
                    // Only stores the record with the recorder; submitAllRecords in
                    // submitKinesisRecords sends stored records.
                    mTTKinesisRecorder.saveRecord(event);
                } catch (AmazonServiceException ex) {
                    Log.e(TAG, "failed to save records to kinesis. Exception - " + ex.getMessage());
                    logException("saveKinesisLog",ex);
                } catch (Exception e){
                    Log.e(TAG, "failed to save records to kinesis. Exception - " + e.getMessage());
                    logException("saveKinesisLog",e);
                }
            }
        });

        return true;
    }

    /**
     * Runs on the caller's thread; the timer, flushIsDone and onStop all call it from executor
     * tasks. It does nothing before the recorder exists, and errors are logged and reported as
     * events.
     */
    public void submitKinesisRecords(){
        if(mTTKinesisRecorder != null) {
            Log.v(TAG,"Submitting all stored TT Analytics Events - " +
                    "will now move to processing through kinesis server.");
            try {
                mTTKinesisRecorder.submitAllRecords();
            } catch (AmazonServiceException ex) {
                Log.e(TAG, "AmazonServiceException::submitKinesisRecords failed to submit records to kinesis. Exception - "
                        + ex.getMessage());
                logException("submitKinesisRecords Amazon kinesis Error",ex);
            } catch (Exception e) {
                Log.e(TAG, "Exception::submitKinesisRecords failed to submit records to kinesis. Exception - "
                        + e.getMessage());
                logException("submitKinesisRecords Amazon kinesis Error",e);
            }
        }
    }

    /**
     * Copies the set first so the caller may change it afterward. Each record then goes through
     * saveKinesisLog, which queues its own task per record behind this one.
     */
    protected void reSubmitKinesisRecords(Set<JSONObject> events) {
        Log.v(TAG, "DEBUG reSubmitKinesisLog num of events - " + events.size());
        final Set<JSONObject> eventsCopy = new HashSet<JSONObject>(events);
        mExecutionPool.submit(new Runnable() {
                                  @Override
                                  public void run() {
                                      for (JSONObject jsonObject : eventsCopy) {
                                          saveKinesisLog(jsonObject);
                                      }
                                  }
                              }
        );
    }

    protected void determineStorageMode(){
        // Stored mode is used when anything needed is missing or the key expires within one
        // interval. Example: interval 60 and expiry 30 s away gives now + 60000 > expiry, so
        // storing is chosen.
        if(mTTKinesisRecorder == null || mTTID == null || mWaitForKinesisSetup
                || mExpiration < (new DateTime().getMillis() + (mInterval * 1000))) {
            mStoreEventsMode = true;

        }
        else
            endStoredMode();
        // mStoreEventsMode is inherited; endStoredMode belongs to AnalyticsAgent.
        Log.v(TAG, "DEBUG storage mode determined - mStoreEventsMode = " + mStoreEventsMode);
    }

    public void updateTTID(){
        String ttid = null;
        if(ServiceManager.instance() != null &&
                ServiceManager.instance().getUserData() != null ) {
            // ServiceManager's user id is used as this agent's ttID.
            ttid = ServiceManager.instance().getUserData().getUserId();
        }
        // A missing user id keeps the previous ttID, so a known ttID is not cleared.
        if(ttid != null) {
            mTTID = ttid;
            determineStorageMode();
        }
    }

    @Override
    public void onResume(final AppLifeCycleResumeState resumeState, Object params) {
        // Set on the caller thread right away, so records built before the queued task runs
        // already include session fields.
        mOnResumeCalled = true;
        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                // Returning to the foreground within 45 seconds cancels the pending forced flush.
                cancelBackgroundTimer();

                if(mTimer == null){
                    scheduleKinesis();
                }

                // A new session or restart gets a new id and a session start. The wait flag is
                // left unchanged here, so the session start reaches the recorder only if setup
                // already cleared it; otherwise startNewSession stores it.
                if ((resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION)
                        || (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP)) {
                    mSessionId = generateSessionId();
                    startNewSession();
                } else {
                    mWaitForKinesisSetup = false;
                }
                // Ensures a session id exists even when the first resume is not a new session.
                if(mSessionId == null || mSessionId.isEmpty())
                {
                    mSessionId = generateSessionId();
                }
                determineStorageMode();
            }
        });


    }

    @Override
    protected PSDKTimeManager getPsdkTimeManager(){

        ServiceManager serviceManager = ServiceManager.instance();
        // ServiceManager's time manager, read by agentModifyParams for game and session durations.
        return serviceManager.getPsdkTimeManager();
    }

    protected String getLocaleLanguage(){
        // Two-letter ISO language code of the default locale, e.g. "en".
        return Locale.getDefault().getLanguage();
    }



    @Override
    public String getName() {
        return TAG;
    }
    /**
     * Reports the exception as an analytics event named "Exception::" plus methodName, with the
     * message under "error". Exceptions without a message are not reported.
     */
    protected void logException(String methodName, Exception ex){
        if(ex != null && ex.getMessage() != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("error", ex.getMessage());
                logEvent("Exception::" + methodName, params, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onAgentDisabled() {
        Log.v(TAG, "agent disabled.");
        // Only the periodic timer stops; the background timer and queued executor tasks are left
        // as they are.
        cancelTimer();
    }

    @Override
    public void reportAttributionEvent(Map<String, String> params) {
        Log.d(TAG, "TC-1838: TTreportAttributionEvent 1");
        // Disabled agents ignore attribution data.
        if ( !mEnabled ) {
            Log.d(TAG, "TC-1838: TTreportAttributionEvent 2");
            return;
        }
        // Boolean.valueOf gives true only for "true" in any case, and false for anything else,
        // including a missing key.
        Boolean isFacebook = Boolean.valueOf(params.get("is_fb"));

        try {
            JSONObject attributionParams = new JSONObject();
            // A missing or empty media source counts as "ORGANIC"; the same value is used for
            // afAttrMediaSource.
            attributionParams.put("acquisitionChannel", (params.get("media_source") == null || params.get("media_source").length() == 0) ? "ORGANIC" : params.get("media_source"));
            // Statuses beginning with "non-organ" in any letter case give NON-ORGANIC, e.g.
            // "Non-organic"; anything else, or a missing status, gives ORGANIC.
            attributionParams.put("afAttrStatus", (params.get("af_status") != null && params.get("af_status").matches("^[n|N][o|O][n|N]-[o|O][r|R][g|G][a|A][n|N].*")) ? "NON-ORGANIC" : "ORGANIC");
            attributionParams.put("afAttrMessage", (params.get("af_message") != null) ? params.get("af_message") : "");
            attributionParams.put("afAttrMediaSource", (params.get("media_source") == null || params.get("media_source").length() == 0) ? "ORGANIC" : params.get("media_source"));
            // campaign_name is used first, then campaign, then an empty string.
            attributionParams.put("afAttrCampaign", (params.get("campaign_name") != null) ? params.get("campaign_name") : ((params.get("campaign") != null) ? params.get("campaign") : ""));
            attributionParams.put("afAttrClickID", (params.get("clickid") != null) ? params.get("clickid") : "");
            attributionParams.put("afAttrSiteID", (params.get("af_siteid") != null) ? params.get("af_siteid"): "");

            attributionParams.put("afAttrSub1", (params.get("af_sub1") != null) ? params.get("af_sub1"): "");
            attributionParams.put("afAttrSub2", (params.get("af_sub2") != null) ? params.get("af_sub2"): "");
            attributionParams.put("afAttrSub3", (params.get("af_sub3") != null) ? params.get("af_sub3"): "");
            attributionParams.put("afAttrSub4", (params.get("af_sub4") != null) ? params.get("af_sub4"): "");
            attributionParams.put("afAttrSub5", (params.get("af_sub5") != null) ? params.get("af_sub5"): "");

            // A missing or empty time falls back to the epoch string.
            attributionParams.put("afAttrClickTime", (params.get("click_time") != null && params.get("click_time").length() > 0) ? params.get("click_time"):"1970-01-01 00:00:00.000");
            attributionParams.put("afAttrInstallTime", (params.get("install_time") != null && params.get("install_time").length() > 0) ? params.get("install_time"):"1970-01-01 00:00:00.000");
            attributionParams.put("afAttrAgency", (params.get("agency") != null) ? params.get("agency"): "");
            attributionParams.put("afAttrIsFacebook", isFacebook);

            // Ad group, campaign, ad set and ad ids are added only when the flag above is true; ad
            // set name is read from the capitalized "Adset" key.
            if (isFacebook) {
                attributionParams.put("afAttrAdgroupName", (params.get("adgroup") != null) ? params.get("adgroup"): "");
                attributionParams.put("afAttrAdgroupID", (params.get("adgroup_id") != null) ? params.get("adgroup_id"): "");
                attributionParams.put("afAttrCampaignID", (params.get("campaign_id") != null) ? params.get("campaign_id"): "");
                attributionParams.put("afAttrAdsetName", (params.get("Adset") != null) ? params.get("Adset"): "");
                attributionParams.put("afAttrAdsetID", (params.get("adset_id") != null) ? params.get("adset_id"): "");
                attributionParams.put("afAttrAdID", (params.get("ad_id") != null) ? params.get("ad_id"): "");
            }
            Log.d(TAG, "TC-1838: TTreportAttributionEvent 3");
            logEvent("appsFlyerAttribution", attributionParams, false, true);
        } catch (Exception e) {
            Log.e(TAG, "failed to send attribution data to TTAnalytics. Exception - " + e.getMessage());
        }
    }

    @Override
    public void forgetUser() {
        // The new id is persisted at once, and saveKinesisLog stamps it on every record saved
        // afterward.
        mClientId = UUID.randomUUID().toString();
        mLocalStorage.setString(TT_ANALYTICS_PERSISTENCY_CLIENT_ID_KEY, mClientId);
        Log.v(TAG, "forgetUser - new client id is " + mClientId);
    }


    private void scheduleBackgroundTimer(){
        // A new Timer is created each time; after a single run 45000 ms later, it sets mForceFlush
        // so saveKinesisLog accepts records despite wait mode. flushIsDone clears the flag after
        // submitting.
        mBackgroundTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mForceFlush = true;
                mStorageManager.flush(TTAnalyticsAgent.this);
            }
        };
        //schedule a single force flush 45 seconds after going to the background
        try {
            mBackgroundTimer.schedule(timerTask, 45*1000);
        } catch (Exception e) {
            Log.e(TAG, "failed to schedule timer for record submission. Exception - " + e.getMessage());
            logException("schedule timer",e);
        }
    }

    private void cancelBackgroundTimer(){
        // Nulling the reference marks that no background flush is pending.
        if(mBackgroundTimer != null){
            mBackgroundTimer.cancel();
            mBackgroundTimer = null;
        }
    }
}
