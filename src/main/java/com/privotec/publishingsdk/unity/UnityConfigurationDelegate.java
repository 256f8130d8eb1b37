/*
 * Tells Unity that configuration has loaded by sending "OnConfigurationLoaded" with an empty
 * payload through UnityUtils.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.ConfigurationDelegate;

public class UnityConfigurationDelegate implements ConfigurationDelegate{

    private static final String TAG = "UnityConfigDelegate";

    @Override
    public void onConfigurationLoaded() {
        Log.d(TAG, "onConfigurationLoaded");
        UnityUtils.psdkUnitySendMessage("OnConfigurationLoaded", "");
    }
}
