/*
 * Wraps an Activity to check, explain and request runtime permissions through the AndroidX compat
 * helpers. Constructing it registers the delegate with AndroidPermissionWrapperActivty. Every
 * request uses PERMISSION_ID, which is the only code whose results reach that delegate.
 */
package com.privotec.publishingsdk.core.utils.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AndroidPermissionsWrapper {
    /**
     * AndroidPermissionWrapperActivty compares incoming results against this same constant.
     */
    public static final int PERMISSION_ID = 1337;
    private final Activity mActivity;

    public AndroidPermissionsWrapper(Activity activity, AndroidPermissionsWrapperDelegate delegate) {
        this.mActivity = activity;
        AndroidPermissionWrapperActivty.setDelegate(delegate);
    }

    public boolean checkSelfPermission(String permission) {
        return ContextCompat.checkSelfPermission(this.mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this.mActivity, permission);
    }

    // Permissions are passed as a ';'-separated list
    public void requestPermissions(String permissions) {
        if (permissions != null) {
            // "a;b" becomes ["a","b"]. A null argument sends no request and no result.
            ActivityCompat.requestPermissions(this.mActivity, permissions.split(";"), PERMISSION_ID);
        }
    }
}
