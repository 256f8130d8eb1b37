/*
 * Reads a cached advertising id and its limit-tracking flag from the app's private shared
 * preferences, whose file is named after the package, and wraps them in an immutable AdInfo.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

// No advertising-id service is part of this build: the id comes from the cache that ServiceManager
// fills from global.idfaForTesting, else the user is "anonymous".
public class AdvertisingIdClient {
    /**
     * Prefix for both preference keys, keeping these entries apart from other values in the same
     * preferences file.
     */
    private static final String PREFIX = "com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo.";

    public static class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public interface AdvertisingIdUpdateDelegate {
        void updateAdvertisingId(AdInfo adInfo);
    }

    /**
     * The delegate is never called here, and the result is returned synchronously. With no stored
     * id the method returns "anonymous" with tracking not limited, ignoring any stored flag.
     */
    public static AdInfo getAdvertisingIdInfo(Context context, AdvertisingIdUpdateDelegate delegate) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String id = prefs.getString(PREFIX + "advertisingId", null);
        if (id == null)
            return new AdInfo("anonymous", false);
        return new AdInfo(id, prefs.getBoolean(PREFIX + "limitAdTrackingEnabled", false));
    }
}
