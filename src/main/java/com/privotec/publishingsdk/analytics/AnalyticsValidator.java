/*
 * Checks event parameters against count, length and character limits and only logs warnings.
 * Nothing is removed and nothing is returned, so callers send the parameters unchanged. The
 * JSONObject overload turns values into strings and passes them to the Map overload.
 */
package com.privotec.publishingsdk.analytics;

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
     * Allows letters, digits, plus, underscore, period, comma, colon, hyphen and space; "level_1"
     * passes, while "a/b" fails because of the slash.
     */
    private final String VALID_CHARACTERS = "^[a-zA-Z0-9-+_\\.,: -]+$";

    public void validateParams(Map<String, String> params) {
 
        if (params == null) {
            return;
        }
 
        // Eleven or more parameters give a warning; exactly ten is allowed.
        if (MAX_PARAMS < params.size()) {
            Log.w(TAG, "number of parameters " + params.size()
                    + " exceeds the maximum allowed " + MAX_PARAMS);
        }
 
        // Check for long strings
        for (String name : params.keySet()) {
            // The length loop stops at the first overlong key or value, so at most one length
            // warning is logged per call.
            if (name.length() > MAX_STRING_LENGTH) {
                Log.w(TAG,
                      "At least one parameter's key length "
                              + name.length()
                              + " exceeds the maximum allowed "
                              + MAX_STRING_LENGTH);
                break;
            }
 
            String value = params.get(name);
            if (value.length() > MAX_STRING_LENGTH) {
                Log.w(TAG,
                      "At least one parameter's value length "
                              + value.length()
                              + " exceeds the maximum allowed "
                              + MAX_STRING_LENGTH);
                break;
            }
        }
 
        // check for invalid characters
        for (String name : params.keySet()) {
 
            // Unlike the length check, the character check keeps going and warns for every bad key
            // and value.
            if (!name.matches(VALID_CHARACTERS)) {
                Log.w(TAG,
                      "The parameter's key name: " + name
                              + " contain invalid character");
            }
 
            String value = params.get(name);
            if (!value.matches(VALID_CHARACTERS)) {
                Log.w(TAG, "The parameter's value name: " + value
                		              + " contain invalid character");
            }
        }
    }

	public void validateParams(JSONObject parameters)
	{
		Map<String, String> params = new HashMap<String, String>();
		// Keys whose value getString cannot return are logged and left out of the map, so they
		// skip the checks that follow.
		for(@SuppressWarnings("unchecked")
		    Iterator<String> iter = parameters.keys(); iter.hasNext();) {
		    String key = iter.next();
		    try {
                params.put(key, parameters.getString(key));
            } catch (JSONException e) {
                Log.w(TAG, "At least one parameter in the given is either null or not a string");
            }
		}
		
		validateParams(params);
	}
}
