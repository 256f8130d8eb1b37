/*
 * Relays each banner lifecycle event to Unity as a message named after the callback, with an empty
 * payload. UnityUtils holds these messages until the Unity listener registers, then delivers them
 * in call order.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.BannersDelegate;

public class UnityBannersDelegate implements BannersDelegate {

    private static final String TAG = "UnityBannersDelegate";

    @Override
    public void onBannerShown() {
        Log.d(TAG, "onBannerShown");
        // These method names start in lowercase, unlike most other delegates, so the receiving
        // Unity methods must match this exact casing.
        UnityUtils.psdkUnitySendMessage("onBannerShown", "");
    }

    @Override
    public void onBannerHidden() {
        Log.d(TAG, "onBannerHidden");
        UnityUtils.psdkUnitySendMessage("onBannerHidden", "");
    }

    @Override
    public void onBannerFailed() {
        Log.d(TAG, "onBannerFailed");
        UnityUtils.psdkUnitySendMessage("onBannerFailed", "");
    }

    @Override
    public void onBannerConfigurationUpdate() {
        Log.d(TAG, "onBannerConfigurationUpdate");
        UnityUtils.psdkUnitySendMessage("onBannerConfigurationUpdate", "");
    }
}
