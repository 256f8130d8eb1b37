/*
 * Passes permission request results to Unity under "OnPermissionsRequestResult" through
 * UnityUtils.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.utils.permissions.AndroidPermissionsWrapperDelegate;

public class UnityAndroidPermissionsDelegate implements AndroidPermissionsWrapperDelegate {
    private static final String TAG = UnityAndroidPermissionsDelegate.class.getSimpleName();

    @Override
    public void onRequestPermissionsResult(String results) {
        Log.d(TAG, "onRequestPermissionsResult");
        // The results string is sent exactly as received, so its format is whatever the caller
        // passes in.
        UnityUtils.psdkUnitySendMessage("OnPermissionsRequestResult", results);
    }
}
