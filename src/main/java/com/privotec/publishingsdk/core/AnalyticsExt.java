package com.privotec.publishingsdk.core;

import java.util.Map;

/**
 * This interface does not extend Analytics, so an object needs both to offer event logging and
 * these purchase and attribution calls.
 */
public interface AnalyticsExt {
    /**
     * Report a purchase event. This is used for internal publishing sdk reporting.
     * @param trackingId The tracking id of the purchase.
     * @param receipt The receipt of the purchase.
     * @param signature The signature of the receipt.
     */
    void reportValidPurchase(String trackingId, String receipt, String signature);

    /**
     * Report a purchase event. This is used for internal publishing sdk reporting.
     * @param trackingId The tracking id of the purchase.
     * @param receipt The receipt of the purchase.
     * @param signature The signature of the receipt.
     * @param status The status of the purchase.
     */
    void reportPurchaseStatus(String trackingId, String receipt, String signature, String status);

    /**
     * Attribution data is flat string pairs, so nested values must be flattened to strings first.
     */
    void reportAttributionEvent(Map<String, String> conversionData);

    String getCustomerUserId();
}
