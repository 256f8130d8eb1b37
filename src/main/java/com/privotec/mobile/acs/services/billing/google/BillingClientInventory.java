/*
 * Collects the answers of two Play Billing queries, SKU details and purchase history, into maps
 * keyed by SKU, and tells a listener once both answers are in. Each response callback stores its
 * BillingResult, adds its list entries and then calls onComplete. onComplete fires the listener
 * only when both results are non-null, so the two queries may answer in either order. Purchases
 * added through addPurchase(Purchase) are turned into PurchaseHistoryRecord objects, so one map
 * type serves both sources.
 */
package com.privotec.mobile.acs.services.billing.google;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

class BillingClientInventory {
    /**
     * Null until the SKU details callback arrives; onComplete and isSuccess treat null as still
     * pending.
     */
    BillingResult querySkuResult;
    BillingResult purchaseHistoryResult;
    Map<String,SkuDetails> mSkuMap;
    /**
     * One record may appear under several keys, since a purchase can cover multiple SKUs.
     */
    Map<String, PurchaseHistoryRecord> mPurchaseMap;
    private BillingClientInventoryListener listener;

    public interface BillingClientInventoryListener
    {
         void onComplete(BillingClientInventory inventory);
    }

    BillingClientInventory(BillingClientInventoryListener l)
    {
        querySkuResult = null;
        purchaseHistoryResult = null;
        mSkuMap = new HashMap<>();
        mPurchaseMap = new HashMap<>();
        listener = l;
    }



    /**
     * Runs after each response, not only the second; if a response callback runs again after both
     * results are set, the listener is notified again.
     */
    private synchronized void onComplete()
    {
        if ((listener!=null) && (querySkuResult != null) && (purchaseHistoryResult != null))
            listener.onComplete(this);
    }

    // Succeeds once both queries have answered and at least one of them succeeded
    public boolean isSuccess()
    {
        if ((querySkuResult == null) || (purchaseHistoryResult == null))
            return false;
        // Response code 0 is the billing library's OK code; e.g. a SKU query answering 6 with a
        // history query answering 0 still counts as success.
        if ((querySkuResult.getResponseCode() != 0)  && (purchaseHistoryResult.getResponseCode() != 0))
            return false;
        else
            return true;
    }

    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        querySkuResult = billingResult;
        // A null list leaves the map unchanged, but the result is still recorded and may complete
        // the inventory.
        if (list != null) {
            for (SkuDetails skuDetails : list) {
                addSkuDetails(skuDetails);
            }
        }
        onComplete();
    }

    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list)
    {
        purchaseHistoryResult = billingResult;
        if (list != null) {
            for (PurchaseHistoryRecord phr : list) {
                addPurchase(phr);
            }
        }
        onComplete();
    }


    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    public PurchaseHistoryRecord getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku)
    {
        return mSkuMap.containsKey(sku);
    }

    /**
     * Removes only the key given; other SKUs of the same purchase keep their entry.
     */
    public void erasePurchase(String sku)
    {
        if (mPurchaseMap.containsKey(sku)) {
            mPurchaseMap.remove(sku);
        }
    }

    List<String> getAllOwnedSkus()
    {
        // A new list built from the keys, so callers may change it without touching the map.
        List<String> result = new ArrayList<String>(mPurchaseMap.keySet());
        return result;
    }

    public List<PurchaseHistoryRecord> getAllPurchases()
    {
        List<PurchaseHistoryRecord> result = new ArrayList<PurchaseHistoryRecord>(mPurchaseMap.values());
        return result;
    }

    void addSkuDetails(SkuDetails d)
    {
        mSkuMap.put(d.getSku(), d);
    }

    public void addPurchase(PurchaseHistoryRecord p)
    {
        // Each SKU of the record maps to the same object; an existing entry for that SKU is
        // replaced.
        ArrayList<String> skus = p.getSkus();
        for (String sku : skus) {
            mPurchaseMap.put(sku, p);
        }
    }

    public void addPurchase(Purchase p)
    {
        try {
            // Rebuilds a history record from the purchase's JSON and signature; if the JSON can't
            // be parsed, the catch below skips the purchase without any notice.
            PurchaseHistoryRecord phr = new PurchaseHistoryRecord(p.getOriginalJson(), p.getSignature());
            ArrayList<String> skus = p.getSkus();
            for (String sku : skus) {
                mPurchaseMap.put(sku, phr);
            }
        } catch (JSONException err) {
        }
    }
}
