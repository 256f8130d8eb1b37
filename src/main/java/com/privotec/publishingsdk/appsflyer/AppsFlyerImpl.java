/*
 * Connects the app to the AppsFlyer SDK. It starts the SDK with the configured dev key, forwards
 * install conversion data to the analytics extension as an attribution event, and sends events and
 * purchases through the SDK.
 */
package com.privotec.publishingsdk.appsflyer;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.AppsFlyer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class AppsFlyerImpl implements AppsFlyer {
    private static final String TAG = AppsFlyerImpl.class.getSimpleName();
    private static final String CONFIG_DEV_KEY = "devKey";

    public AppsFlyerImpl(PublishingSDKAppInfo appInfo, JSONObject config, AppLifeCycleMgr appLifeCycleMgr) {
        // A missing devKey does not throw here, because optString supplies a default value.
        AppsFlyerLib.start(appInfo.getActivity(), config.optString(CONFIG_DEV_KEY), new AppsFlyerLib.ConversionListener() {
            @Override
            public void onConversionData(Map<String, String> conversionData) {
                Log.d(TAG, "install conversion data - " + conversionData);
                ServiceManager.instance().getAnalyticsExt().reportAttributionEvent(conversionData);
            }
        });
    }

    @Override
    public boolean logEvent(String eventID, JSONObject eventValue) {
        AppsFlyerLib.logEvent(eventID, eventValue);
        // Always reports success, since the SDK call returns nothing to check.
        return true;
    }

    @Override
    public void reportPurchase(String price, String currency) {
        // Delegates with no serial, so the event carries only revenue and currency.
        reportPurchase(price, currency, null);
    }

    @Override
    public void reportPurchase(String price, String currencyCode, String serial) {
        // Example: price "0.99", currency "USD" and serial "A1" build {revenue: "0.99", currency:
        // "USD", serial: "A1"}, which is logged as "purchase".
        JSONObject revenue = new JSONObject();
        try {
            revenue.put("revenue", price);
            revenue.put("currency", currencyCode);
            if (serial != null)
                revenue.put("serial", serial);
        } catch (JSONException e) {
            Log.e(TAG, "failed to build the purchase event - " + e.getMessage());
            // When building the event fails, nothing is logged to the SDK.
            return;
        }
        logEvent("purchase", revenue);
    }
}
