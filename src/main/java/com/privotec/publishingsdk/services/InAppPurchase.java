/*
 * Keeps an in-memory map from product id to a price and a purchased flag. addProduct stores or
 * replaces an entry, then tells the promotion page that purchases changed. The query methods look
 * up the id, and for a null or absent id they log an error and return a default.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;

import java.util.HashMap;
import java.util.Map;

public class InAppPurchase {
    private final static String TAG = InAppPurchase.class.getSimpleName();

    private final Map<String, ProductData> mProductMap = new HashMap<>();

    /**
     * Does nothing here; InAppPurchaseInternal overrides it to act when a campaign completes.
     */
    public void purchaseCampaignCompleteTransaction(boolean purchaseDone) {
    }

    public void addProduct(String productID, String price, boolean isPurchased) {
        mProductMap.put(productID, new ProductData(price, isPurchased));
        // The promotion page from ServiceManager is cast to InAppPurchaseUpdatedInternal, so it
        // must implement that interface or this throws ClassCastException.
        InAppPurchaseUpdatedInternal promotionPage = (InAppPurchaseUpdatedInternal)ServiceManager.instance().getPromotionPage();
        promotionPage.inAppPurchaseUpdated();

    }

    public void itemPurchased(String productID) {
        if(productID != null && mProductMap.keySet().contains(productID) == true) {
            mProductMap.get(productID).setIsPurchased(true);
        }
        else {
            Log.e(TAG, "itemPurchased: did not find item - " + productID);
        }
    }

    /**
     * Available means known and not yet purchased; a null or unknown id gives false, and after
     * itemPurchased("x") this gives false for "x".
     */
    public boolean isItemAvailable(String productID) {
        boolean isAvailable = false;
        if(productID != null && mProductMap.keySet().contains(productID) == true) {
            isAvailable = !mProductMap.get(productID).isPurchased();
        }
        else {
            Log.e(TAG, "isItemPurchased: did not find item - " + productID);
        }
        return isAvailable;
    }

    /**
     * Returns null for a null or unknown id.
     */
    public String getPrice(String productID) {
        String price = null;
        if(productID != null && mProductMap.keySet().contains(productID) == true) {
            price = mProductMap.get(productID).getPrice();
        }
        else {
            Log.e(TAG, "getPrice: did not find item - " + productID);
        }
        return price;
    }
}
