/*
 * Notifies Unity when the splash screen is added or removed, each as an empty-payload message
 * through UnityUtils, which queues them until a listener registers.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.SplashDelegate;

public class UnitySplashDelegate implements SplashDelegate{

    private static final String TAG = "UnitySplashDelegate";

    @Override
    public void onSplashAdded() {
        Log.d(TAG, "onSplashAdded");
        UnityUtils.psdkUnitySendMessage("OnSplashAdded", "");
    }

    @Override
    public void onSplashRemoved() {
        Log.d(TAG, "onSplashRemoved");
        UnityUtils.psdkUnitySendMessage("OnSplashRemoved", "");
    }
}
