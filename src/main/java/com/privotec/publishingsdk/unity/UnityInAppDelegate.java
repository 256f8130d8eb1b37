/*
 * Answers Unity's in-app purchase queries from the ServiceManager singleton and sends purchase
 * requests back to Unity. Availability and price checks go through the in-app purchase service
 * when one exists, and return false or null when it does not. Purchases are encoded as JSON and
 * sent with ServiceManager.unitySyncMessage rather than through UnityUtils.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.InAppDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityInAppDelegate implements InAppDelegate {

    private static final String TAG = UnityInAppDelegate.class.getSimpleName();

    @Override
    public String getSceneName() {
        Log.d(TAG, "getSceneName");
        // The cast expects getGlobalData to return a GlobalData instance; any other type throws
        // ClassCastException.
        return ((GlobalData)ServiceManager.instance().getGlobalData()).getSceneName();
    }

    @Override
    public boolean isReadyForSale(String id) {
        Log.d(TAG, "isReadyForSale");
        // The service is looked up again on each call instead of being cached, so a missing
        // service makes the item count as not ready.
        if (ServiceManager.instance().getInAppPurchase() != null) {
            return ServiceManager.instance().getInAppPurchase().isItemAvailable(id);
        }
        return false;
    }

    @Override
    public boolean isReadyForSale(String id, final int price, String currencyId) {
        Log.d(TAG, "isReadyForSale");
        if (ServiceManager.instance().getInAppPurchase() != null) {
            return !ServiceManager.instance().getInAppPurchase().isItemAvailable(id);
        }
        return false;
    }

    @Override
    public int getCurrencyBalance(String currencyId) {
        return 0;
    }

    @Override
    public String getPriceString(String id) {
        Log.d(TAG, "getPriceString");
        if (ServiceManager.instance().getInAppPurchase() != null) {
            return ServiceManager.instance().getInAppPurchase().getPrice(id);
        }
        // A null result tells the caller that no price is known because no purchase service
        // exists.
        return null;
    }

    @Override
    public void purchase(final String id) {
        Log.d(TAG, "purchase");
        try {
            JSONObject json = new JSONObject();
            // This overload sends only a productId key.
            json.put("productId", id);
            ServiceManager.instance().unitySyncMessage("OnPurchase", json.toString());
        }
        catch(JSONException e) {
            // On a JSON failure the error is logged and no message is sent.
            Log.e(TAG, "json failure. exception - " + e.getMessage());
        }
    }

    @Override
    public void purchase(String id, final int price, String currencyId) {
        Log.d(TAG, "purchase");
        try {
            JSONObject json = new JSONObject();
            // Both overloads use the same "OnPurchase" name, but this one sends different keys:
            // itemId, currencyId and amount, where amount holds the price as a string (50 becomes
            // "50").
            json.put("itemId", id);
            json.put("currencyId", currencyId);
            json.put("amount", String.valueOf(price));
            ServiceManager.instance().unitySyncMessage("OnPurchase", json.toString());
        }
        catch(JSONException e) {
            Log.e(TAG, "json failure. exception - " + e.getMessage());
        }
    }
}
