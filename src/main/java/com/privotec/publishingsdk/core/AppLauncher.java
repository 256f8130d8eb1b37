/*
 * Opens an app's store page or a plain link with a view intent, and falls back to the Google Play
 * web page when no app can handle a store URI.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class AppLauncher {
    private static final String TAG = "AppLauncher";

    public void OpenAppImpl(String store, String appId, String link, Activity activity) {
        Uri uri;
        // appId takes precedence over link; when both are null, nothing happens.
        if (appId != null) {
            uri = Uri.parse(("amazon".equalsIgnoreCase(store) ? "amzn://apps/android?p=" : "market://details?id=") + appId);
        } else if (link != null) {
            uri = Uri.parse(link);
        } else {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // A plain link has no fallback, so its failure ends the call without opening anything.
            if (appId == null)
                return;
            Log.w(TAG, "no store app, opening the web page");
            // This web fallback is used for every store, amazon included.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
        }
    }
}
