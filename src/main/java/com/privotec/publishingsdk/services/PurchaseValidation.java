/*
 * Contract for checking a purchase token and reporting the result to a PurchaseValidationDelegate.
 */
package com.privotec.publishingsdk.services;

public interface PurchaseValidation {
	
	public void validateReceiptAndReport(PurchaseValidationDelegate delegate, String purchaseToken, String price, String currency, String productId);
}
