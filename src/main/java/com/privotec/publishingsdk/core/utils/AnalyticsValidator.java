/*
 * Checks analytics parameters against limits on count, length and allowed characters, and only
 * logs warnings. It never rejects or changes the parameters. The JSON overload turns its input
 * into a string map and hands it to the map overload.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsValidator {
    public static final String TAG = AnalyticsValidator.class.getSimpleName();
    private final int MAX_PARAMS = 10;
    private final int MAX_STRING_LENGTH = 256;
    /**
     * Matches one or more ASCII letters, digits, plus signs, underscores, dots or spaces. For
     * example, "level_1" passes, while "a-b" and the empty string fail.
     */
    private final String VALID_CHARACTERS = "^[a-zA-Z0-9+_\\. ]+$";

    public void validateParams(Map<String, String> params) {
        if (params == null) {
            return;
        }

        int paramSize = params.size();
        // Eleven parameters log a warning; exactly ten do not.
        if (MAX_PARAMS < params.size()) {
            Log.w(TAG, "number of parameters " + paramSize + " exceeds the maximum allowed " + MAX_PARAMS);
        }

        // The length loop stops at the first key or value that is too long, so it reports at most
        // one length warning per call.
        for (String key : params.keySet()) {
            int keySize = key.length();
            if (keySize > MAX_STRING_LENGTH) {
                Log.w(TAG, "At least one parameter's key length " + keySize + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                break;
            }

            String value = params.get(key);
            // A null value counts as length 0 here, but the character check below still warns
            // about it.
            int valueSize = value != null ? value.length() : 0;
            if (valueSize > MAX_STRING_LENGTH) {
                Log.w(TAG, "At least one parameter's value length " + valueSize + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                break;
            }
        }

        // The character check visits every entry, so it can log one warning per bad key and one
        // per bad value.
        for (String key : params.keySet()) {
            if (!key.matches(VALID_CHARACTERS)) {
                Log.w(TAG, "The parameter's key name: " + key + " contain invalid character");
            }

            String value = params.get(key);
            if (value == null || !value.matches(VALID_CHARACTERS)) {
                Log.w(TAG, "The parameter's value name: " + value + " contain invalid character");
            }
        }
    }

    /**
     * Builds the map with each key's getString result. An entry whose getString throws is logged
     * and left out of the map, so it is never character-checked.
     */
    public void validateParams(JSONObject jsonParams) {
        Map<String, String> params = new HashMap<String, String>();

        Iterator<String> keys = jsonParams.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            try {
                params.put(key, jsonParams.getString(key));
            } catch (JSONException e) {
                Log.w(TAG, "At least one parameter in the given is either null or not a string");
            }
        }

        validateParams(params);
    }
}
