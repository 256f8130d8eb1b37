/*
 * Sets up crash reporting with CrashManager once the configuration holds a non-empty key, and
 * keeps a breadcrumb file in the app cache. The breadcrumb file's text becomes the description of
 * each crash report, and the file is deleted after reports are sent. The constructor registers for
 * configuration callbacks and then tries to initialise at once. Each fetched configuration retries
 * initialisation, so registration happens as soon as a key is available. Registration always runs
 * on the main thread, and setup and breadcrumb file access share the instance lock.
 */
package com.privotec.publishingsdk.crashTool;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.CrashTool;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class CrashToolImpl implements CrashTool, ConfigurationFetcherDelegate {
    private static final String TAG = CrashToolImpl.class.getSimpleName();
    private static final String CONFIG_HOCKEY_KEY = "hockeyAppKey";
    private static final String PSDK_HOCKEY_BREADCRUMBS_FILE = "breadCrumbs.data";

    /**
     * Set before registering and set back to false if registration throws, so a later
     * configuration fetch can try again.
     */
    private boolean mInitialized;
    private PublishingSDKFileUtils mFileUtils;
    private PublishingSDKAppInfo mAppInfo;
    private String mBreadcrumbFilePath;
    /**
     * Cached per instance so the parent directory is created only on the first breadcrumb, not on
     * every append.
     */
    private boolean mFolderCreated;

    private ConfigurationFetcherHelper mConfigurationFetcherHelper;

    public CrashToolImpl(PublishingSDKAppInfo appInfo, Map<String, Object> sdkConfiguration, String serviceName){
        mAppInfo = appInfo;
        mInitialized = false;
        mFileUtils = new PublishingSDKFileUtils();
        // With a cache dir of "/data/app/cache" this gives
        // "/data/app/cache/ttpsdk/crashTool/breadCrumbs.data".
        mBreadcrumbFilePath = mAppInfo.getCacheDir() + "/ttpsdk/crashTool/" + PSDK_HOCKEY_BREADCRUMBS_FILE;
        mFolderCreated = false;

        mConfigurationFetcherHelper = new ConfigurationFetcherHelper(sdkConfiguration, serviceName);
        // Registered before the first attempt, so a key that arrives only with a later fetch still
        // triggers initCrashTool through onConfigurationFetched.
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
        initCrashTool();
    }

    /**
     * Both callers treat true as "skip", which covers an earlier success as well as a null or
     * empty key.
     */
    protected boolean alreadyInitializedOrNotEnabled(String hockeyAppKey){
        if(mInitialized || hockeyAppKey == null || hockeyAppKey.equals("")){
            return true;
        } else {
            return false;
        }
    }

    protected void initCrashTool(){
        final String hockeyAppKey = mConfigurationFetcherHelper.getString(CONFIG_HOCKEY_KEY);

        if(!alreadyInitializedOrNotEnabled(hockeyAppKey)) {


            // Off the main thread, registration is posted to the activity's UI thread, and the key
            // is captured as a final local for the runnable.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                initHockeyAppSDK(hockeyAppKey);
            } else {
                Activity activity = mAppInfo.getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initHockeyAppSDK(hockeyAppKey);
                    }
                });
            }
        }
    }

    protected void initHockeyAppSDK(String hockeyAppKey){
        // The unlocked check skips the lock on the common path, and the recheck under the lock
        // keeps two posted runnables from both registering.
        if(alreadyInitializedOrNotEnabled(hockeyAppKey)) {
            return;
        }

        synchronized (this){
            if(alreadyInitializedOrNotEnabled(hockeyAppKey)) {
                return;
            }

            try {
                mInitialized = true;

                Log.d(TAG, "CrashToolImpl init HockeyApp SDK with key "+hockeyAppKey);

                CrashManager.resetAlwaysSend(new WeakReference<Context>(mAppInfo.getActivity()));
                // The listener auto-uploads without an alert, retries up to 5 times, sends
                // breadcrumbs as the description and clears them once crashes are sent.
                CrashManager.register(mAppInfo.getActivity(), hockeyAppKey, new CrashManagerListener() {
                    public boolean includeDeviceData() { return true; }
                    public boolean includeDeviceIdentifier() { return true; }
                    public int getMaxRetryAttempts() { return 5; }
                    public boolean shouldAutoUploadCrashes() { return true; }
                    public boolean onHandleAlertView() { return false; }
                    public void onCrashesSent() { clearAllBreadCrumbs(); }
                    public void onCrashesNotSent() { }
                    public boolean includeThreadDetails(){ return true; }
                    public String getDescription() { return getAllBreadCrumbs(); }
                });
            } catch (Exception e) {
                Log.e(TAG,"ERROR: The app identifier is invalid! Please use the HockeyApp app identifier you find on the apps website on HockeyApp! The SDK is disabled!");
                mInitialized = false;
            }
        }
    }

    @Override
    public void addBreadCrumb(String breadcrumb) {
        synchronized (this) {
            if(mFileUtils != null) {
                if(!mFolderCreated) {
                    File file = new File(mBreadcrumbFilePath);
                    mFileUtils.makeDir(file.getParent());
                    mFolderCreated = true;
                }

                mFileUtils.appendLine(mBreadcrumbFilePath, breadcrumb);
            }
        }
    }

    @Override
    public void clearAllBreadCrumbs() {
        synchronized (this) {
            if(mFileUtils != null) {
                // After removal, the next addBreadCrumb appends to a fresh file in the directory
                // that already exists.
                mFileUtils.removeFile(mBreadcrumbFilePath);
            }
        }
    }

    /**
     * Returns "" when there is no file utility, no file or a read error, so the report description
     * is never null.
     */
    private String getAllBreadCrumbs(){
        synchronized (this) {
            String breadcrumbs = "";
            try{
                if(mFileUtils == null) {
                    return breadcrumbs;
                }

                if(!mFileUtils.isFileExist(mBreadcrumbFilePath)){
                    return breadcrumbs;
                }

                breadcrumbs = mFileUtils.getStringFromFile(mBreadcrumbFilePath);

            }catch (Exception e){
                Log.e(TAG, "get exception "+ e.toString());
            }

            return breadcrumbs;
        }
    }

    @Override
    public void onConfigurationFetched(boolean success) {
        // The success flag is ignored, and every fetch retries initialisation, which does nothing
        // once it has succeeded or while the key is empty.
        initCrashTool();
    }

    @Override
    public void onConnectivityChanged() {
    }
}
