/*
 * Forwards web view events to Unity: a sound request whose raw payload is the sound name, and the
 * end of the start animation with an empty payload.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.WebViewDelegate;

public class UnityWebViewDelegate implements WebViewDelegate {

    private static final String TAG = "UnityWebViewDelegate";

    @Override
    public void onPlaySound(String soundName) {
        Log.d(TAG, "-UnityAppShelfDelegate::onPlaySound " + soundName);
        // The sound name is sent as plain text, not wrapped in JSON.
        UnityUtils.psdkUnitySendMessage("onPlaySound", soundName);
    }

    @Override
    public void onStartAnimationEnded() {
        Log.d(TAG, "-UnityAppShelfDelegate::onStartAnimationEnded");
        UnityUtils.psdkUnitySendMessage("onStartAnimationEnded", "");
    }
}
