/*
 * Reports cross-device persistence changes to Unity. Each callback flattens the changed keys into
 * one semicolon-separated string, embeds it in a small hand-built JSON message, and sends that
 * through UnityUtils.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;

public class UnityCrossDevicePersistencyDelegate implements CrossDevicePersistencyDelegate {
    private static final String TAG = UnityCrossDevicePersistencyDelegate.class.getSimpleName();

    @Override
    public void onUpdate(final String[] keysChanged) {
        String keys = semicolonDelimitedString(keysChanged);
        Log.d(TAG, "onUpdate " + keys);
        // The keys travel as a single string, for example {"keysChanged":"a;b"}, not as a JSON
        // array.
        UnityUtils.psdkUnitySendMessage("OnCDPUpdate", "{\"keysChanged\":\"" + keys + "\"}");
    }

    @Override
    public void onStoreChangeReasonKey(final String[] keysChanged, final long reason) {
        String keys = semicolonDelimitedString(keysChanged);
        Log.d(TAG, "onRequestEngagementComplete " + reason + " keys: " + keys);
        // The reason is written as a bare JSON number and the keys as a quoted string.
        UnityUtils.psdkUnitySendMessage("OnCDPStoreChange", "{ \"reason\":" + reason +  ", \"keysChanged\":\"" + keys + "\"}");
    }

    // Joins the strings with ';' and drops the trailing separator.
    private String semicolonDelimitedString(final String[] stringArray) {
        // For example, {"a","b"} builds "a;b;" and is trimmed to "a;b". An empty array yields "",
        // and the length check skips the trim. The array must not be null.
        StringBuilder strings = new StringBuilder();
        for (String string : stringArray) {
            strings.append(string);
            strings.append(";");
        }
        String allStrings = strings.toString();
        if (allStrings.length() > 0) {
            allStrings = allStrings.substring(0, allStrings.length()-1);
        }

        return allStrings;
    }
}
