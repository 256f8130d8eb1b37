/*
 * Adapts the SDK's in-app delegate interface to native code. Each method creates a fresh
 * InAppDelegateWrapperJni and forwards its arguments unchanged, and the three-argument overloads
 * map onto the native methods with the Internal suffix. reportPurchaseResultToPSDK works in the
 * opposite direction, passing a purchase outcome back to the SDK's in-app purchase service through
 * ServiceManager.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.InAppDelegate;

@Singleton
public class InAppServiceBridge implements InAppDelegate {


    /*
    Forwards in-app calls to the native implementation
    */

    @Override
	public String getSceneName() {
        // The wrapper has no fields, so a new instance per call carries nothing from one call to
        // the next.
        InAppDelegateWrapperJni service = new InAppDelegateWrapperJni();
        return service.getSceneName();
	}

    @Override
    public int getCurrencyBalance(String productId) {
        InAppDelegateWrapperJni service = new InAppDelegateWrapperJni();
        return service.getCurrencyBalance(productId);
    }

    @Override
	public boolean isReadyForSale(String productId) {
        InAppDelegateWrapperJni service = new InAppDelegateWrapperJni();
        return service.isReadyForSale(productId);
	}

    @Override
    public boolean isReadyForSale(String productId, int quantity, String customData){
        // The quantity-and-custom-data overload routes to isReadyForSaleInternal; the native
        // method without the suffix takes only the product ID.
        InAppDelegateWrapperJni service = new InAppDelegateWrapperJni();
        return service.isReadyForSaleInternal(productId, quantity, customData);
    }
	
    @Override
	public String getPriceString(String productId) {
        InAppDelegateWrapperJni service = new InAppDelegateWrapperJni();
        return service.getPriceString(productId);
	}

    @Override
	public void purchase(String productId) {
        InAppDelegateWrapperJni service = new InAppDelegateWrapperJni();
        service.purchase(productId);
	}

    @Override
    public void purchase(String productId, int quantity, String customData){
        InAppDelegateWrapperJni service = new InAppDelegateWrapperJni();
        service.purchaseInternal(productId, quantity, customData);
    }

    public void reportPurchaseResultToPSDK(boolean isSuccess){
        ServiceManager.instance().getInAppPurchase().purchaseCampaignCompleteTransaction(isSuccess);
    }
}
