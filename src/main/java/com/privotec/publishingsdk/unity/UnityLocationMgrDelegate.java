/*
 * Turns location-manager events into Unity messages sent through UnityUtils. Most messages carry
 * the location name and the numeric attributes as hand-built JSON. The failure message carries the
 * error's string form in place of the attributes.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

public class UnityLocationMgrDelegate implements LocationMgrDelegate {

    private static final String TAG = "UnityLocationMgrDelegate";

    @Override
    public void onLocationLoaded(String location, long attributes) {
        Log.d(TAG, "onLocationLoaded " + location);

        // The attributes value is written as a bare number: location "menu" with attributes 3
        // gives { "location":"menu", "attributes":3}.
        String msg = "{ \"location\":\"" + location + "\", \"attributes\":" + attributes + "}";
        UnityUtils.psdkUnitySendMessage("OnLocationLoaded", msg);
    }

    @Override
    public void onLocationFailed(final String location, final PublishingSDKErrors error) {
        // The error must not be null, because toString() is called on it while building the
        // message.
        String msg = "{ \"location\":\"" + location + "\", \"psdkError\":\"" + error.toString() + "\"}";
        Log.d(TAG, "onLocationFailed " + location);
        UnityUtils.psdkUnitySendMessage("OnLocationFailed", msg);
    }

    @Override
    public void onShown(String location, long attributes) {
        Log.d(TAG, "onShown " + location);

        String msg = "{ \"location\":\"" + location + "\", \"attributes\":" + attributes + "}";
        UnityUtils.psdkUnitySendMessage("OnShown", msg);

    }

    @Override
    public void onShowFailed(String location, long attributes) {
        Log.d(TAG, "onShowFailed " + location);

        String msg = "{ \"location\":\"" + location + "\", \"attributes\":" + attributes + "}";
        // The Unity method name is "OnShownFailed", not "OnShowFailed".
        UnityUtils.psdkUnitySendMessage("OnShownFailed", msg);
    }

    @Override
    public void onClosed(String location, long attributes) {
        Log.d(TAG, "UnityLocationMgrDelegate::onClosed " + location);

        String msg = "{ \"location\":\"" + location + "\", \"attributes\":" + attributes + "}";
        UnityUtils.psdkUnitySendMessage("OnClosed", msg);
    }

    @Override
    public void onConfigurationLoaded() {
        Log.d(TAG, "onConfigurationLoaded ");
        // This name differs from the configuration delegate's "OnConfigurationLoaded", so Unity
        // receives the two events separately.
        UnityUtils.psdkUnitySendMessage("OnLocMgrConfigurationLoaded", "");
    }
}
