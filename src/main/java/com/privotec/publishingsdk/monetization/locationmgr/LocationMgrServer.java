/*
 * Parses a JSON object string into a flat map from each top-level key to its value read as a
 * string. The two public lookups by location name return null and do not use that parser.
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationMgrServer {

    private static final String TAG = LocationMgrServer.class.getSimpleName();

    public LocationMgrServer(){}

    /**
     * The map is presized to the key count. Malformed JSON, or any value that getString cannot
     * read, logs the error and returns null for the whole input rather than a partial map.
     */
    private Map<String,String> parseConfiguration(String configuration){
        Map<String,String> tempMap = null;

        try {
            JSONObject jsonObject = new JSONObject(configuration);
            int keyCount = jsonObject.length();
            tempMap = new HashMap<>(keyCount);

            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String keyValue = it.next();
                String valueStr = jsonObject.getString(keyValue);
                tempMap.put(keyValue, valueStr);
            }
        }catch (JSONException e){
            Log.e(TAG, "failed to parse location configuration, exception: "+e.getMessage());
            return null;
        }
        return tempMap;
    }

    public Map<String, String> getConfiguration(String locationName){
        return null;
    }

    public Map<String, String> getDefaultConfiguration(String locationName){
        return null;
    }
}
