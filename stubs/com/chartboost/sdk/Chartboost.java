// Stand-in for the Chartboost SDK entry point (com.chartboost.sdk.Chartboost): start completes on the main looper.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.callbacks.StartCallback;

public class Chartboost {
    /**
     * Start never fails here and ignores the ids.
     */
    public static void startWithAppId(Context context, String appId, String signature, final StartCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onStartCompleted(null));
    }

    public static void setLoggingLevel(LoggingLevel level) {
    }
}
