/*
 * Keeps a downloaded "gld" bundle in the app cache in step with the version number and bundle
 * location in the fetched configuration. Each configuration fetch calls runConfig, which checks
 * the status, arms a timeout timer and runs doInBackground on an AsyncTask. That step compares
 * version.txt with the server version, downloads the archive into the bundle dir, unzips it into a
 * temp dir and then swaps the temp dir in. If the timer fires first, the status becomes Aborted
 * and a finished unzip is left in the temp dir with abort.txt naming its version;
 * checkAndReplaceAbortedVersion installs it at construction, at every run and on app restart or
 * new session. Entering Done, Aborted or Error notifies the startup delegate, and each outcome is
 * sent to analytics.
 */
package com.privotec.publishingsdk.runtimeconfig;

import android.os.AsyncTask;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeConfigImpl extends AppLifeCycleDelegate implements RuntimeConfig{
    private static final String TAG = RuntimeConfigImpl.class.getSimpleName();
    private final PublishingSDKFileUtils mFileUtils;
    /**
     * Read from "timeout" in seconds; startAbortTimer multiplies by 1000, so 5 becomes 5000 ms, 0
     * schedules the abort at once and a negative value arms no timer.
     */
    private final long mUpdateTimeout;
    private final String mStore;
    private final ConfigurationFetcherHelper mConfiguration;
    private final AppLifeCycleMgr mAppLifeCycleMgr;
    private final StartupDelegate mStartupDelegate;
    private Timer mAbortTimer;
    /**
     * Written from the calling thread, the AsyncTask worker and the Timer thread; only the write
     * inside setStatus is synchronized.
     */
    private RuntimeConfigStatus mStatus = RuntimeConfigStatus.NotInitialized;
    private PublishingSDKErrors mLastError;
    /**
     * Holds the downloaded archive, the installed bundle and its version.txt, under a
     * per-app-version path so each app version keeps its own bundle.
     */
    private final String mBundleDir;
    /**
     * Receives the unzipped archive, plus abort.txt when an install was aborted, before it is
     * renamed over mBundleDir.
     */
    private final String mTmpBundleDir;
    /**
     * Set only when the local version already matches the server or a non-aborted download
     * installs; null until then.
     */
    private String mCurrentServerVersion;
    private final String mAppId;
    private final String mAppVer;

    /**
     * Seconds since the epoch when runConfig last started; logEvent subtracts it to get the
     * elapsed time.
     */
    private long mStartTime;

    /**
     * Runs on the Timer thread and only changes the status; the download and unzip keep running
     * and check for Aborted later.
     */
    private class AbortTask extends TimerTask{
        final RuntimeConfigImpl mRuntimeConfig;
        AbortTask(RuntimeConfigImpl runtimeConfig){mRuntimeConfig = runtimeConfig;}
        @Override
        public void run() {
            mRuntimeConfig.abort();
        }
    }

    /**
     * Moves doInBackground off the calling thread.
     */
    private class RuntimeConfigAsyncTask extends AsyncTask<Void, Void, Void> {
        final RuntimeConfigImpl mRuntimeConfig;
        RuntimeConfigAsyncTask(RuntimeConfigImpl runtimeConfig) {mRuntimeConfig = runtimeConfig;}
        @Override
        protected Void doInBackground(Void... params) {
            mRuntimeConfig.doInBackground();
            return null;
        }
    }

    protected RuntimeConfigImpl(AppLifeCycleMgr lifeCycleMgr, Map<String, Object> gldConfiguration, StartupDelegate startupDelegate, PublishingSDKAppInfo appInfo, String store) {
        mConfiguration = new ConfigurationFetcherHelper(gldConfiguration, "gameLevelData");
        mUpdateTimeout = mConfiguration.getInt("timeout", 0);
        mAppId = appInfo.getAppId();
        mAppVer = appInfo.getAppVer();
        mStore = store;
        mBundleDir = appInfo.getCacheDir() + "/ttpsdk/gld/" + appInfo.getAppVer() + "/";
        mTmpBundleDir = appInfo.getCacheDir() + "/ttpsdk/gld_tmp/" + appInfo.getAppVer() + "/";
        // Initialized is not a terminal status, so setStatus does not reach mStartupDelegate,
        // which is still unassigned at this point.
        setStatus(RuntimeConfigStatus.Initialized);
        mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
        // Must be created before checkAndReplaceAbortedVersion below, which uses it.
        mFileUtils = createPublishingSDKFileUtils();
        mStartupDelegate = startupDelegate;
        mAppLifeCycleMgr = lifeCycleMgr;
        mAppLifeCycleMgr.register(this);
        // Installs a bundle left unzipped by an aborted earlier run before any new fetch starts.
        checkAndReplaceAbortedVersion();
        // runConfig is called on every fetch, whether or not it succeeded, and its returned error
        // is dropped here.
        ConfigurationFetcherDelegate rConfFetch = new ConfigurationFetcherDelegate() {
            @Override
            public void onConfigurationFetched(boolean result) {
                runConfig();
            }

            @Override
            public void onConnectivityChanged() {}
        };
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(rConfFetch);
    }

    /**
     * Refuses a run only while NotInitialized, Downloading or Installing; Initialized, Done, Error
     * and Aborted all allow a new run.
     */
    private PublishingSDKErrors isReadyToRun(){
        switch(mStatus){
            case NotInitialized: return PublishingSDKErrors.PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR;
            case Downloading: return PublishingSDKErrors.PSDK_RUNTIME_CONFIG_DOWNLOADING_ERROR;
            case Installing: return PublishingSDKErrors.PSDK_RUNTIME_CONFIG_INSTALLING_ERROR;
            default: return PublishingSDKErrors.PSDK_NO_ERROR;
        }
    }

    /**
     * An existing abort.txt means the temp dir holds a fully unzipped bundle; abort.txt is read
     * and deleted first so it is not carried into the bundle dir by the rename.
     */
    private void checkAndReplaceAbortedVersion(){
        String abortFilePath = mTmpBundleDir + "abort.txt";
        if(mFileUtils.isFileExist(abortFilePath)){
            String abortedVersion = readAndDeleteAbortFile();
            mFileUtils.removeDir(mBundleDir);
            mFileUtils.rename(mTmpBundleDir, mBundleDir);
            saveVersionFile(abortedVersion);
        }
    }

    private PublishingSDKErrors runConfig() {
        checkAndReplaceAbortedVersion();

        mStartTime = (new DateTime()).getMillis()/1000;
        mLastError = isReadyToRun();
        if(mLastError != PublishingSDKErrors.PSDK_NO_ERROR){
            return mLastError;
        }

        // The timer is armed before the task starts and is cancelled in doInBackground's finally
        // block, or earlier in installBundle once unzip succeeds.
        startAbortTimer(mUpdateTimeout);
        RuntimeConfigAsyncTask runTimeConfigTask = new RuntimeConfigAsyncTask(this);
        runTimeConfigTask.execute(null, null);

        return PublishingSDKErrors.PSDK_NO_ERROR;
    }

    /**
     * Each failure branch sets Error, records the matching error and logs a "Failed" event before
     * returning; the finally block cancels the timer on every path.
     */
    protected void doInBackground(){
        String localVersion = null;
        try {
            mFileUtils.makeDir(mBundleDir);

            localVersion = getLocalVersion();

            // getLocalVersion returns "NA" when version.txt is missing, so null here comes only
            // from failing to read an existing file.
            if (localVersion == null) {
                logError("doInBackground: failed to read local version");
                mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_READ_LOCAL_VERSION_ERROR;
                setStatus(RuntimeConfigStatus.Error);
                logEvent("Failed", "0");
                return;
            }

            // The server version is an integer compared as text, so only an exact match counts:
            // local "12" with server 12 is up to date, while local "13" with server 12 still
            // downloads 12.
            int serverV = mConfiguration.getInt("gldVersion", -1);
            String serverVersion = null;
            if (serverV > -1) {
                serverVersion = String.valueOf(serverV);
            }
            if (serverVersion == null) {
                setStatus(RuntimeConfigStatus.Error);
                mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR;
                logError("doInBackground: get server version error: " + mLastError.getDescription());
                logEvent("Failed", localVersion);
                return;
            }

            String bundleLocation = mConfiguration.getString("gldBundleLocation");
            if (bundleLocation == null || bundleLocation.isEmpty()) {
                setStatus(RuntimeConfigStatus.Error);
                mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR;
                logError("doInBackground: get bandle path error: " + mLastError.getDescription());
                logEvent("Failed", localVersion);
                return;
            }

            if (localVersion.compareTo(serverVersion) == 0) {
                Log.d(TAG, "doInBackground: current gld version is up to date (version:" + localVersion + ")");
                mCurrentServerVersion = serverVersion;
                setStatus(RuntimeConfigStatus.Done);
                mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
                logEvent("UpToDate", localVersion);
                return;
            }

            // A leftover abort.txt matching the server version is installed from the temp dir
            // without downloading again, unless this run is already Aborted, in which case it
            // stays for checkAndReplaceAbortedVersion.
            String abortedVersion =  readAndDeleteAbortFile();
            if(abortedVersion != null && !abortedVersion.isEmpty()){
                if(serverVersion.compareTo(abortedVersion) == 0){//the aborted download is the latest version
                    if(mStatus != RuntimeConfigStatus.Aborted) {
                        finalizeInstallation(serverVersion);
                        Log.d(TAG, "doInBackground: finalize the aborted installation of version version:" + serverVersion);
                    } else {
                        mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
                        logEvent("Abort", serverVersion);
                        Log.d(TAG, "doInBackground: finalize the aborted installation of version version:" + serverVersion + " was aborted");
                    }
                    return;
                }else{//the aborted download is not the latest version, discard it.
                    // A leftover for an older or different version is dropped so the new unzip
                    // starts clean.
                    mFileUtils.removeFile(mTmpBundleDir);
                }
            }

            Log.d(TAG, "doInBackground: local version:"+localVersion + ", server version: " + serverVersion + ", need to update from server");
            // An Aborted status is kept so installBundle still sees the abort.
            if(mStatus != RuntimeConfigStatus.Aborted) {
                setStatus(RuntimeConfigStatus.Downloading);
            }

            HttpConnector httpConn = new HttpConnector();

            // The archive lands in mBundleDir under the last path segment of bundleLocation, the
            // same name installBundle derives.
            if(httpConn.startDownload(bundleLocation, mBundleDir)){
                if(!installBundle(bundleLocation, serverVersion)){
                    setStatus(RuntimeConfigStatus.Error);
                    mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_UNZIP_BUNDLE_ERROR;
                    logError("doInBackground: get bundle path error: " + mLastError.getDescription());
                    logEvent("Failed", localVersion);
                }else if(mStatus != RuntimeConfigStatus.Aborted){
                    mCurrentServerVersion = serverVersion;
                }
            }else{
                setStatus(RuntimeConfigStatus.Error);
                mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_BUNDLE_ERROR;
                logError("doInBackground: get bundle path error: " + mLastError.getDescription());
                logEvent("Failed", localVersion);
            }
        }
        catch(Exception e) {
            setStatus(RuntimeConfigStatus.Error);
            mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_UKNOWN_ERROR;
            logError("doInBackground: " + mLastError.getDescription() + ", exception: " + e.getMessage());
            logEvent("Failed", localVersion);
            e.printStackTrace();
        }
        finally {
            stopAbortTimer();
        }
    }

    /**
     * The delegate is called on every transition into Done, Aborted or Error, so it can fire more
     * than once, for example Aborted from the timer and then Error if unzip fails.
     */
    private void setStatus(RuntimeConfigStatus newStatus){
        synchronized(this) {
            mStatus = newStatus;
        }
        if(newStatus == RuntimeConfigStatus.Done || newStatus == RuntimeConfigStatus.Aborted || newStatus == RuntimeConfigStatus.Error){
            mStartupDelegate.onConfigurationReady();
        }
    }

    /**
     * Sends a "Gld Version" event and a "Run Time Config" event with end state, elapsed seconds
     * and error description; both are skipped when no analytics service exists.
     */
    private void logEvent(String endState, String version){
        try {
            JSONObject versionJsonMap = new JSONObject();
            versionJsonMap.put("version", version);
            if (ServiceManager.instance().getAnalytics() != null) {
                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "Gld Version", versionJsonMap, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        long endTime = (new DateTime()).getMillis()/1000;
        long downloadTimeInSec = endTime - mStartTime;
        try {
            JSONObject downloadTimeJsonMap = new JSONObject();
            downloadTimeJsonMap.put("end state", endState);
            // Elapsed time is bucketed: start 100 and end 107 gives "7", end 112 gives "10+",
            // exactly 10 gives "10".
            if (downloadTimeInSec > 10) {
                downloadTimeJsonMap.put("download seconds", "10+");
            } else {

                downloadTimeJsonMap.put("download seconds", Long.toString(downloadTimeInSec));
            }
            if(mLastError != PublishingSDKErrors.PSDK_NO_ERROR){
                downloadTimeJsonMap.put("error", mLastError.getDescription());
            }

            if (ServiceManager.instance().getAnalytics() != null) {
                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "Run Time Config", downloadTimeJsonMap, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveVersionFile(String version){
        String versionFilePath = mBundleDir + "version.txt";
        mFileUtils.saveStringToFile(versionFilePath, version);
    }

    private void saveAbortFile(String version){
        String abortFilePath = mTmpBundleDir + "abort.txt";
        mFileUtils.saveStringToFile(abortFilePath, version);
    }

    /**
     * Returns null when no abort file exists.
     */
    private String readAndDeleteAbortFile(){
        String abortFilePath = mTmpBundleDir + "abort.txt";
        String version =  readFromFile(abortFilePath);
        mFileUtils.removeFile(abortFilePath);
        return version;
    }

    private String readFromFile(String filePath){
        if(!mFileUtils.isFileExist(filePath)){
            return null;
        }
        return mFileUtils.getStringFromFile(filePath);
    }

    /**
     * With no version.txt the local version is "NA", which never equals a numeric server version,
     * so a first run always downloads.
     */
    private String getLocalVersion() {
        String versionFilePath = mBundleDir + "version.txt";
        if(!mFileUtils.isFileExist(versionFilePath)){
            return "NA";
        }
        return mFileUtils.getStringFromFile(versionFilePath);
    }

    /**
     * Returns null when the key is absent or not readable as a string.
     */
    private String getServerVersion(JSONObject gldConfigFile) {
        String serverVersion = null;
        try {
            serverVersion = gldConfigFile.getString("gldVersion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return serverVersion;
    }

    /**
     * Returns whether unzip succeeded; a failed unzip deletes the temp dir so no partial bundle is
     * later promoted.
     */
    private boolean installBundle(String bundleLocation, String serverVersion){
        if(mStatus != RuntimeConfigStatus.Aborted) {
            setStatus(RuntimeConfigStatus.Installing);
        }

        // A location ending in "/bundle_7.zip" gives mBundleDir + "bundle_7.zip".
        String gzFileName = bundleLocation.substring(bundleLocation.lastIndexOf('/')+1);
        String gzFilePath = mBundleDir + gzFileName;
        ZipDecompress unzipObj = createZipDecompress(gzFilePath, mTmpBundleDir);
        boolean success = unzipObj.unzip();
        if(success){
            // Stopping the timer here keeps a late abort from interrupting the swap in
            // finalizeInstallation.
            stopAbortTimer();
            if(mStatus != RuntimeConfigStatus.Aborted) {
                finalizeInstallation(serverVersion);
                Log.d(TAG, "installBundle: installation of version: " + serverVersion + " succeed");
            }else{
                // The unzipped bundle stays in the temp dir tagged with its version, and only the
                // archive is removed.
                saveAbortFile(serverVersion);
                mFileUtils.removeFile(gzFilePath);
                logEvent("Abort", serverVersion);
                Log.d(TAG, "installBundle: abort installation of version: " + serverVersion);
            }

        }else{
            mFileUtils.removeDir(mTmpBundleDir);
        }
        return success;
    }


    /**
     * The timer runs the abort on its own thread after the delay.
     */
    private void startAbortTimer(long timeout) {
        if(timeout >= 0){
            mAbortTimer = new Timer();
            mAbortTimer.schedule(new AbortTask(this), timeout*1000);
        }else{
            mAbortTimer = null;
        }
    }

    private void stopAbortTimer() {
        if(mAbortTimer != null) {
            mAbortTimer.cancel();
            mAbortTimer = null;
        }
    }

    /**
     * Reads gld.json from the bundle dir and deletes it right away; returns null when the file is
     * empty or not valid JSON.
     */
    private JSONObject parseGldConfigFile() {
        String gldConfiguration = null;
        String gldConfigFilePath = mBundleDir + "gld.json";
        gldConfiguration = mFileUtils.getStringFromFile(gldConfigFilePath);
        mFileUtils.removeFile(gldConfigFilePath);
        if(gldConfiguration == null || gldConfiguration.isEmpty()){
            return null;
        }

        JSONObject gldConfigFile = null;
        try {
            gldConfigFile = new JSONObject(gldConfiguration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return gldConfigFile;
    }

    /**
     * Returns null when "gldBundleLocation" is missing from the given JSON.
     */
    private String readBundleLocation(JSONObject gldConfigFile, String environment) {
        String bundleLocation = null;
        try {
            bundleLocation = gldConfigFile.getString("gldBundleLocation");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundleLocation;
    }

    /**
     * The old bundle dir, with the downloaded archive, is removed before the rename, and
     * version.txt is written afterwards so it lands in the new dir.
     */
    private void finalizeInstallation(String serverVersion){
        mFileUtils.removeDir(mBundleDir);
        mFileUtils.rename(mTmpBundleDir, mBundleDir);
        saveVersionFile(serverVersion);
        setStatus(RuntimeConfigStatus.Done);
        mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
        logEvent("Success", serverVersion);
    }

    /**
     * Only marks the run; a finished Done or Error is never overwritten, and the background steps
     * check for Aborted at several points.
     */
    protected void abort(){
        if(mStatus != RuntimeConfigStatus.Done && mStatus != RuntimeConfigStatus.Error) {
            setStatus(RuntimeConfigStatus.Aborted);
        }
    }

    /**
     * Logs to logcat and to the SDK logger under the runtime config category.
     */
    private void logError(String msg){
        Log.e(TAG, msg);
        ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.RUNTIME_CONFIG, msg, PublishingSDKAppLogger.Error);
    }

    private void logWarning(String msg){
        Log.e(TAG, msg);
        ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.RUNTIME_CONFIG, msg, PublishingSDKAppLogger.Warning);
    }

    //******************************************************************************************************************************************
    // RuntimeConfig interface
    //******************************************************************************************************************************************

    @Override
    public RuntimeConfigStatus getStatus() {
        return mStatus;
    }

    @Override
    public PublishingSDKErrors getPSDKLastError() {
        return mLastError;
    }

    @Override
    public String relativeToAbsolute(String relativePath) {
        // Paths resolve against the installed bundle: "levels/1.json" becomes mBundleDir +
        // "levels/1.json", or null when that file does not exist.
        String absolutePath = mBundleDir + relativePath;
        File file = new File(absolutePath);
        if (file.exists()) {
            return absolutePath;
        }
        return null;
    }

    @Override
    public void onResume(AppLifeCycleResumeState state, Object userData) {
        // Records the error and skips promotion while the instance has not been initialized.
        if (RuntimeConfigStatus.NotInitialized == mStatus) {
            mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR;
            return;
        }

        // A restart or new session is the point where a bundle left by an aborted run is swapped
        // in.
        if (AppLifeCycleResumeState.ALCRS_RESTART_APP == state || AppLifeCycleResumeState.ALCRS_NEW_SESSION == state) {
            checkAndReplaceAbortedVersion();
        }
    }

    /**
     * Overridable factories let a subclass supply other implementations of these helpers.
     */
    protected RuntimeConfigServer createRuntimeConfigServer() {
        return new RuntimeConfigServer();
    }

    protected PublishingSDKFileUtils createPublishingSDKFileUtils() {
        return new PublishingSDKFileUtils();
    }
    protected ZipDecompress createZipDecompress(String gzFilePath, String tmpBundleDir) { return new ZipDecompress(gzFilePath, tmpBundleDir); }

    @Override
    public String getGldVersion() {
        return mCurrentServerVersion;
    }
}
