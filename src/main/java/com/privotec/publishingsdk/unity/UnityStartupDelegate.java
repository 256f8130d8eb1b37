/*
 * Signals startup milestones to Unity as UnityUtils messages: configuration ready, SDK ready, and
 * the remote consent form type once it is known.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.services.ConsentFormType;

public class UnityStartupDelegate implements StartupDelegate{

    private static final String TAG = "UnityStartupDelegate";

    @Override
    public void onConfigurationReady() {
        Log.d(TAG, "onConfigurationReady");
        UnityUtils.psdkUnitySendMessage("OnConfigurationReady", "");
    }

    @Override
    public void onPSDKReady() {
        Log.d(TAG, "onPSDKReady");
        UnityUtils.psdkUnitySendMessage("OnPSDKReady", "");
    }

    @Override
    public void onRemoteConsentModeReady(final ConsentFormType consentFormType) {
        Log.d(TAG, "onRemoteConsentModeReady - " + consentFormType);
        // The enum's toString() is sent as a quoted JSON string. A null consentFormType throws on
        // this line, after the log call has already run.
        UnityUtils.psdkUnitySendMessage("OnRemoteConsentModeReady", "{\"consentFormType\":\"" + consentFormType.toString() + "\"}");
    }
}
