/*
 * Forwards engagement results to the Unity listener as a JSON message through UnityUtils, which
 * holds messages until a listener game object is registered.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.AnalyticsDelegate;

import org.json.JSONObject;

public class UnityAnalyticsDelegate implements AnalyticsDelegate {
    private static final String TAG = UnityAnalyticsDelegate.class.getSimpleName();

    @Override
    public void onRequestEngagementComplete(String decisionPoint, JSONObject params) {
        Log.d(TAG, "onRequestEngagementComplete " + decisionPoint);
        // The JSON is built by string concatenation, and a null params becomes an empty object, so
        // the "parameters" key is always written.
        UnityUtils.psdkUnitySendMessage("OnRequestEngagementComplete", "{ \"decisionPoint\":\"" + decisionPoint + "\", \"parameters\":" + (params != null ? params.toString() : "{}") + "}");
    }
}
