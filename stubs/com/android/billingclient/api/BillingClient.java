// Stand-in for Google Play Billing's BillingClient: the Play store on this device, unpaid unless a test says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Set<String> forSale = new HashSet<>();
    /** Purchase tokens acknowledged and consumed by the app. */
    public static final List<String> acknowledged = new ArrayList<>();
    public static final List<String> consumed = new ArrayList<>();

    /** The store lists the sku, e.g. ("..._coins", "€0.99", "EUR", 990000). */
    public static synchronized void addProduct(String sku, String price, String currencyCode, long priceAmountMicros) {
        products.put(sku, new SkuDetails(sku, price, currencyCode, priceAmountMicros));
    }

    /** The user already bought the sku: it is in the purchase history. */
    public static synchronized void setOwned(String sku) {
        owned.put(sku, newPurchase(sku));
    }

    /** The next purchase flow for the sku ends with a purchase. */
    public static synchronized void sellNext(String sku) {
        forSale.add(sku);
    }

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        forSale.clear();
        acknowledged.clear();
        consumed.clear();
    }

    private static Purchase newPurchase(String sku) {
        try {
            JSONObject json = new JSONObject().put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", "token-" + sku + "-" + System.nanoTime());
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, while Play Billing's builder needs one.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * A no-op here; Play Billing records it and refuses to build without it.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No listener check, unlike Play Billing, which throws when none is set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always answers OK, while Play Billing can report a failed setup.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                if (products.containsKey(sku)) {
                    found.add(products.get(sku));
                }
            }
        }
        post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /**
     * The sku type is ignored here, so every owned purchase is listed.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> history = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned.values()) {
                try {
                    history.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        post(() -> responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), history));
    }

    /**
     * Shows no purchase screen and never answers ITEM_ALREADY_OWNED: unless sellNext queued the
     * sku the listener hears USER_CANCELED, and an owned sku can be bought again.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (forSale.remove(sku)) {
                purchase = newPurchase(sku);
                owned.put(sku, purchase);
            }
        }
        List<Purchase> bought = purchase == null ? null : Collections.singletonList(purchase);
        int code = purchase == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK;
        post(() -> listener.onPurchasesUpdated(new BillingResult(code), bought));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        synchronized (BillingClient.class) {
            acknowledged.add(params.purchaseToken);
        }
        post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        synchronized (BillingClient.class) {
            owned.values().removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
            consumed.add(params.purchaseToken);
        }
        post(() -> responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken));
    }
}
