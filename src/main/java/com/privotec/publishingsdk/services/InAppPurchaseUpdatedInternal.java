/*
 * Called by InAppPurchase.addProduct on the promotion page after each product is added.
 */
package com.privotec.publishingsdk.services;

public interface InAppPurchaseUpdatedInternal {
    public void inAppPurchaseUpdated();
}
