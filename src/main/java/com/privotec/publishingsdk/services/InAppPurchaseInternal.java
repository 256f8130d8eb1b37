/*
 * Extends InAppPurchase to hold analytics parameters set before a purchase campaign and log them
 * once, when the campaign's transaction completes with a purchase.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.ServiceManager;

import org.json.JSONObject;

public class InAppPurchaseInternal extends InAppPurchase {
    private final static String TAG = InAppPurchaseInternal.class.getSimpleName();

    protected JSONObject preloadedPurchaseEventParams;

    // stored params are sent once a purchase campaign transaction completes
    public void preLoadPurchaseParams(JSONObject eventValue) {
        this.preloadedPurchaseEventParams = eventValue;
    }

    @Override
    public void purchaseCampaignCompleteTransaction(boolean purchaseDone) {
        // Logs only when analytics exists, a purchase was made and parameters were preloaded.
        if(ServiceManager.instance().getAnalytics() != null && purchaseDone && this.preloadedPurchaseEventParams != null) {
            ServiceManager.instance().getAnalytics().logEvent(2L, "purchaseCampaignCompleteTransaction", this.preloadedPurchaseEventParams, false, true);
        }
        // Cleared in every case, so the parameters are used at most once, and a transaction
        // without a purchase discards them.
        this.preloadedPurchaseEventParams = null;
    }
}
