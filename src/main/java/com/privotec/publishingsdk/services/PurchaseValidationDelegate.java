/*
 * Callback that gets a validation result with the price, currency and product id.
 */
package com.privotec.publishingsdk.services;

public interface PurchaseValidationDelegate {

	public void validationResponse(String price, String currency, String productId, Boolean valid);
}
