/*
 * Declares native methods only and holds no fields. Every call runs native code and throws
 * UnsatisfiedLinkError if no matching native implementation has been linked.
 */
package com.privotec.mobile.acs.services;

public class InAppDelegateWrapperJni {
    public native String getSceneName();
    public native boolean isReadyForSale(String productId);				
    public native void purchase(String productId);
    public native void purchaseInternal(String productId, int quantity, String customData);
    public native boolean isReadyForSaleInternal(String productId, int quantity, String customData);    
    public native String getPriceString(String productId);
    public native int getCurrencyBalance(String productId);

}
