package com.privotec.publishingsdk.core.utils.permissions;

import android.app.Activity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AndroidPermissionsWrapper {
    public static final int PERMISSION_ID = 1337;
    private final Activity mActivity;

    public AndroidPermissionsWrapper(Activity activity, AndroidPermissionsWrapperDelegate delegate) {
        this.mActivity = activity;
        AndroidPermissionWrapperActivty.setDelegate(delegate);
    }

    public boolean checkSelfPermission(String permission) {
        return ContextCompat.checkSelfPermission(this.mActivity, permission) == 0;
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this.mActivity, permission);
    }

    // Permissions are passed as a ';'-separated list
    public void requestPermissions(String permissions) {
        if (permissions != null) {
            ActivityCompat.requestPermissions(this.mActivity, permissions.split(";"), 1337);
        }
    }
}
