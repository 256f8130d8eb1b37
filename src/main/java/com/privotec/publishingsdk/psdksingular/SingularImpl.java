/*
 * Adapts the PSDKSingular interface to the Singular SDK: the constructor initializes Singular from
 * config's key and secret, and the methods then forward events and revenue.
 */
package com.privotec.publishingsdk.psdksingular;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.PSDKSingular;
import com.singular.sdk.Singular;

import org.json.JSONObject;

import java.util.Map;

public class SingularImpl implements PSDKSingular {
    private static final String CONFIG_KEY = "key";
    private static final String CONFIG_SECRET = "secret";

    public SingularImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AppLifeCycleMgr appLifeCycleMgr) {
        // Values under "key" and "secret" must be Strings, or the casts throw.
        Singular.init(appInfo.getActivity(), (String) config.get(CONFIG_KEY), (String) config.get(CONFIG_SECRET));
    }

    @Override
    public void logEvent(String eventID, JSONObject eventParams) {
        Singular.event(eventID, eventParams);
    }

    @Override
    public void reportPurchase(String price, String currencyCode) {
        // Singular.revenue takes the currency first, the reverse of this method's argument order.
        Singular.revenue(currencyCode, price);
    }

    @Override
    public void reportTutorialComplete() {
        // Sent as a plain event named tutorialComplete with no parameters.
        logEvent("tutorialComplete", null);
    }
}
