/*
 * Handles the install-referrer broadcast. It first confirms that this receiver class is registered
 * in this app's package for that action, then parses the referrer extra as key=value pairs joined
 * by '&'. The af_sub1 value is copied as a string, while af_sub2 is URL-decoded as UTF-8 and
 * parsed as a JSON object. If neither value was added, both are set to "NA". The result is written
 * as JSON to ir.json in a ttpsdk folder under the external cache directory.
 */
package com.privotec.publishingsdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IRBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = IRBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        boolean isPublishingSDKReferrer = false;

        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(
                new Intent("com.android.vending.INSTALL_REFERRER"), 0);

        // Accepts only when a listed receiver belongs to this package and names this class, and
        // the incoming action is the referrer action; a broadcast with any other action does
        // nothing.
        for (ResolveInfo resolveInfo : receivers) {
            if (resolveInfo.activityInfo.packageName.equals(context.getPackageName())
                    && "com.android.vending.INSTALL_REFERRER".equals(action)
                    && getClass().getName().equals(resolveInfo.activityInfo.name)) {
                isPublishingSDKReferrer = true;
            }
        }
        if (isPublishingSDKReferrer) {
            JSONObject eventValue = new JSONObject();
            Bundle extras = intent.getExtras();

            if (extras != null) {
                Log.e(TAG, "Extras:");
                for (String key : extras.keySet()) {
                    Log.e(TAG, key + " -> " + extras.get(key));
                }
                String refferer = extras.getString("referrer");
                if(refferer != null && refferer.isEmpty() == false) {
                    // Pairs without '=' and pairs that split into other than two parts are
                    // dropped, so "flag", "a=b=c" and "x=" are all ignored; split drops the
                    // trailing empty string, which leaves "x=" as one part. A later duplicate key
                    // replaces an earlier one.
                    String params[] = refferer.split("&");
                    HashMap<String, String> refMap = new HashMap<>();
                    for (String kvString : params ) {
                        if(kvString.contains("=") == false) {
                            continue;
                        }
                        String kv[] = kvString.split("=");
                        if(kv.length != 2) {
                            continue;
                        }
                        refMap.put(kv[0], kv[1]);
                    }
                    // af_sub1 is stored as it appears in the referrer, without URL decoding.
                    if(refMap.containsKey("af_sub1") == true) {
                        try {
                            eventValue.put("af_sub1", refMap.get("af_sub1"));
                        } catch (JSONException e) {
                            Log.w(TAG, "referrer did not contain 'af_sub1'. will not add it. exception - " + e.getMessage());
                        }
                    } else {
                        Log.w(TAG, "referrer did not contain 'af_sub1'. will not add it.");
                    }

                    if(refMap.containsKey("af_sub2") == true) {
                        String sub2= refMap.get("af_sub2");
                        // af_sub2 must URL-decode to a JSON object; a value that does not parse is
                        // logged and left out, and an empty value is skipped.
                        if(sub2.isEmpty() == false) {
                            try {
                                JSONObject jsonObject = new JSONObject(URLDecoder.decode(sub2, "UTF-8"));
                                eventValue.put("af_sub2", jsonObject);
                            } catch (JSONException e) {
                                Log.e(TAG, "failed to parse appsFlyer data - " + sub2 + ". exception - " + e.getMessage());
                            } catch (UnsupportedEncodingException e) {
                                Log.e(TAG, "failed to parse appsFlyer data - " + sub2 + ". exception - " + e.getMessage());
                            }
                        } else {
                            Log.w(TAG, "referrer did not contain 'af_sub2'. will not add it.");
                        }
                    }

                }
            } else {
                Log.e(TAG, "Extras are null");
            }
            // An empty result, from missing extras, an empty referrer or no usable keys, is filled
            // with "NA" placeholders, so a file is written for every accepted broadcast.
            if(eventValue.length() <= 0) {
                try {
                    eventValue.put("af_sub1", "NA");
                    eventValue.put("af_sub2", "NA");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (eventValue.length() > 0) {
                PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
                // The directory is created first, then ir.json is saved inside it.
                String ttpSdkDir =  context.getExternalCacheDir() + "/ttpsdk";
                fileUtils.makeDir(ttpSdkDir);
                String fileName = ttpSdkDir + "/ir.json";
                fileUtils.saveStringToFile(fileName, eventValue.toString());
            }
            else{
                Log.v(TAG, "intent received, but no data was recorded, will not send event.");
            }
        }
    }
}
