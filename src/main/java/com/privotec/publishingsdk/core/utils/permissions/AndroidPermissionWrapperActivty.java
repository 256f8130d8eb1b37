/*
 * Turns Android permission-request results into one delimited string and passes it to a delegate
 * held in a static field. AndroidPermissionsWrapper sets that delegate when it is constructed, and
 * the host must forward its onRequestPermissionsResult calls to this class. Results carrying any
 * request code other than AndroidPermissionsWrapper.PERMISSION_ID are logged and dropped.
 */
package com.privotec.publishingsdk.core.utils.permissions;

import android.content.pm.PackageManager;
import android.util.Log;

public class AndroidPermissionWrapperActivty {
    public static final String TAG = AndroidPermissionWrapperActivty.class.getSimpleName();
    /**
     * Shared by the whole process, so the most recent setDelegate call wins and earlier delegates
     * no longer receive results.
     */
    private static AndroidPermissionsWrapperDelegate mDelegate;

    public static void setDelegate(AndroidPermissionsWrapperDelegate delegate) {
        mDelegate = delegate;
    }

    // Reports results as "permission;True|False;permission;True|False..." to the delegate
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AndroidPermissionsWrapper.PERMISSION_ID) {
            StringBuilder permissionResultsStringBuilder = new StringBuilder();
            // Bounded by the shorter array, so mismatched lengths drop the extra entries instead
            // of throwing.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                permissionResultsStringBuilder.append(permissions[i]).append(";").append(grantResults[i] == PackageManager.PERMISSION_GRANTED ? "True" : "False").append(";");
            }
            // Strips the trailing ';', so ["CAMERA"] with [PERMISSION_GRANTED] gives
            // "CAMERA;True". Empty arrays give "".
            if (permissionResultsStringBuilder.toString().endsWith(";")) {
                permissionResultsStringBuilder = new StringBuilder(permissionResultsStringBuilder.substring(0, permissionResultsStringBuilder.length() - 1));
            }
            // The static field is read once, so the null check and the call both use the same
            // delegate.
            AndroidPermissionsWrapperDelegate delegate = mDelegate;
            if (delegate != null) {
                delegate.onRequestPermissionsResult(permissionResultsStringBuilder.toString());
                return;
            } else {
                Log.e(TAG, "onRequestPermissionsResult: delegate was not initialized.");
                return;
            }
        }
        Log.e(TAG, "onRequestPermissionsResult: request code - " + requestCode + " - is not the expected request code.");
    }
}
