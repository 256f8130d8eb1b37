/*
 * An ad unit that sells an in-app purchase. It replaces the base bundle/url validation with either
 * a store productId or a virtual itemId with amount and currency. It asks the InAppDelegate
 * whether the item is ready for sale and what price to report for skin queries. isValid and
 * getAdUnitSkinQueryInfo use the delegate, so they need the two-argument constructor.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.InAppDelegate;

public class AdUnitIAP extends AdUnit{
    final static public String AD_UNIT_PRODUCT_ID = "productId";
    final static public String AD_UNIT_ITEM_ID = "itemId";
    final static public String AD_UNIT_CURRENCY_ID = "currencyId";
    final static public String AD_UNIT_AMOUNT = "amount";

    protected InAppDelegate mInAppDelegate;
    protected String mProductId;
    protected String mItemId;
    protected String mCurrencyId;
    protected int mAmount;

    public AdUnitIAP(PublishingSDKAppInfo pointerToAppInfo) {
        super(pointerToAppInfo);
    }

    public AdUnitIAP(PublishingSDKAppInfo pointerToAppInfo, InAppDelegate inAppDelegate) {
        super(pointerToAppInfo);
        mInAppDelegate = inAppDelegate;
    }

    @Override
    protected boolean selectiveConfigure(ConfigurationFetcherHelper helper){
        mProductId = helper.getString(AD_UNIT_PRODUCT_ID);
        if(mProductId != null)
            return true;

        mItemId = helper.getString(AD_UNIT_ITEM_ID);
        if(mItemId == null){
            Log.e(AdUnitIAP.class.getSimpleName(), "Ad Unit - " + mAdUnitId +  " in purchaseCampaign has no productId/itemId. Will not display adUnit.");
            return false;
        }

        mAmount = helper.getInt(AD_UNIT_AMOUNT, -1);

        if(mAmount == -1){
            Log.e(AdUnitIAP.class.getSimpleName(), "Ad Unit - " + mAdUnitId +  " is an in app item but does not have a price amount. Will not display adUnit.");
            return false;
        }

        mCurrencyId = helper.getString(AD_UNIT_CURRENCY_ID);
        if(mCurrencyId == null){
            Log.e(AdUnitIAP.class.getSimpleName(), "Ad Unit - " + mAdUnitId +  " is an in app item but does not have a price currency id. Will not display adUnit.");
            return false;
        }
        return true;
    }

    public int getAmount() {
        return mAmount;
    }

    public String getCurrencyId() {
        return mCurrencyId;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getProductId() {
        return mProductId;
    }

    @Override
    public boolean isValid(){
        if(mProductId != null)
            return mInAppDelegate.isReadyForSale(getProductId());
        else
            return mInAppDelegate.isReadyForSale(mItemId, mAmount, mCurrencyId);
    }

    @Override
    public Pair<String, String> getAdUnitSkinQueryInfo(){
        // 'itemId' : {Real money/price}
        if(mProductId != null) {
            String price =  mInAppDelegate.getPriceString(mProductId);
            if(price != null && !price.isEmpty()) {
                return new Pair<>(mProductId, mInAppDelegate.getPriceString(mProductId));
            } else {
                Log.e(TAG, "item is store item but getPriceString has not returned a valid string. Will not include ad unit in skin query. productId - " + mProductId);
                return null;
            }
        }

        return new Pair<>(mItemId, String.valueOf(mAmount));
    }
}
