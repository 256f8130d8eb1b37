/*
 * Holds one product's price, fixed when it is built, and a purchased flag that callers can read
 * and change later.
 */
package com.privotec.publishingsdk.services;

public class ProductData {
	
	private final String mPrice;
	private boolean mIsPurchased;
	public ProductData(String price, boolean isPurchased){
		mPrice = price;
		mIsPurchased = isPurchased;
	}
	public boolean isPurchased() {
		return mIsPurchased;
	}
	public String getPrice() {
		return mPrice;
	}
	public void setIsPurchased(boolean isPurchased) {
		mIsPurchased = isPurchased;
	}
}
