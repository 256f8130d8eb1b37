/*
 * Wraps one Activity and derives app facts from it: the package name as app id, the installed
 * version name, and a cache directory path.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

public class PublishingSDKAppInfo {
    private static final String TAG = "PublishingSDKAppInfo";
    private final Activity mActivity;

    public PublishingSDKAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getAppId() {
        return mActivity.getPackageName();
    }

    /**
     * Returns null when the package manager cannot find this app's own package, so callers must
     * handle a null version.
     */
    public String getAppVer() {
        try {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVer: " + e.getMessage());
            return null;
        }
    }

    /**
     * Prefers the external cache directory and falls back to internal cache when
     * getExternalCacheDir returns null because shared storage is unavailable.
     */
    public String getCacheDir() {
        File dir = mActivity.getExternalCacheDir();
        if (dir == null)
            dir = mActivity.getCacheDir();
        return dir.getAbsolutePath();
    }
}
