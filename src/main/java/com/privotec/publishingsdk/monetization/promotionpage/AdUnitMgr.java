/*
 * Caches ad units by adUnitId and builds them from JSON. A cached unit is re-parsed in place.
 * Otherwise a new unit is created, typed as AdUnitIAP when productId or itemId has a non-null
 * value and as AdUnit otherwise. Only units whose fromJson succeeds are added to the cache.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.InAppDelegate;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdUnitMgr {

	protected static final String TAG = AdUnitMgr.class.getSimpleName();
	protected InAppDelegate mInAppDelegate;
	protected PublishingSDKAppInfo mAppInfo;
	/**
	 * Keyed by adUnitId. An entry is replaced only when a fresh unit parses successfully.
	 */
	protected HashMap<String, AdUnit> mAdUnits;

	/**
	 * Leaves the map null, so getAdUnitForJson cannot be used until a subclass assigns it.
	 */
	protected AdUnitMgr() {
		// do not let client get instantiation without specifying pointer to appInfo and InAppDelegate
	}

	public AdUnitMgr(PublishingSDKAppInfo appInfo, InAppDelegate inAppDelegate) {
		mAppInfo = appInfo;
		mAdUnits = new HashMap<>();
		mInAppDelegate = inAppDelegate;
	}

    public AdUnit getAdUnitForJson(JSONObject json) {
       if (json == null) {
			Log.e(TAG, "Could not craete set for adUnit json is null");
			return null;
		}
       String adUnitId = null;
       // getString throws when the key is missing, which leaves adUnitId null and ends in the null
       // return below.
       try {
           adUnitId = json.getString(AdUnit.AD_UNIT_ID);
       } catch (JSONException e) {
           Log.e(TAG, "failed to parse adUnitId in given json. exception - "+e.getMessage());
       }

       if (adUnitId == null || adUnitId.isEmpty()) {
           Log.e(TAG, "Could not create ad unit since unitID is nil or empty");
           return null;
       }

		AdUnit adUnit = mAdUnits.get(adUnitId);
		// A cached unit whose re-parse fails is rebuilt from scratch, possibly as the other class.
		// If the rebuild also fails, null is returned and the old entry stays in the map.
		if(adUnit == null || !adUnit.fromJson(json)){
			Log.v(TAG, "adUnit: " + adUnitId + " does not exists, creating new." );
			AdUnit tmpAdUnit = null;

			String productId = null;
			if(json.has(AdUnitIAP.AD_UNIT_PRODUCT_ID) && !json.isNull(AdUnitIAP.AD_UNIT_PRODUCT_ID)) {
				try {
					productId = json.getString(AdUnitIAP.AD_UNIT_PRODUCT_ID);
				}catch (JSONException ex){
					ex.printStackTrace();
				}
			}

			String itemId = null;
			if(json.has(AdUnitIAP.AD_UNIT_ITEM_ID) && !json.isNull(AdUnitIAP.AD_UNIT_ITEM_ID)) {
				try {
					itemId = json.getString(AdUnitIAP.AD_UNIT_ITEM_ID);
				}catch (JSONException ex) {
					ex.printStackTrace();
				}
			}

			// Either key with a non-null value is enough to select the in-app type. Its full
			// validation happens in AdUnitIAP.selectiveConfigure.
			if((productId != null && productId != JSONObject.NULL) || (itemId != null && itemId != JSONObject.NULL)){
				tmpAdUnit = createAdUnitIAP(mAppInfo, mInAppDelegate);
			}else{
				tmpAdUnit = createAdUnit(mAppInfo);
			}

			if(!tmpAdUnit.fromJson(json)){
				Log.e(TAG, "Failed to create ad unit: " + adUnitId + " json: " + json.toString());
				return null;
			}

			adUnit = tmpAdUnit;
			mAdUnits.put(adUnitId, adUnit);
		} else {
			Log.v(TAG, "adUnit: " + adUnitId + " already exists." );
		}

		return adUnit;
	}

	/**
	 * Factory hooks that let subclasses supply their own ad unit types.
	 */
	protected AdUnit createAdUnit(PublishingSDKAppInfo appInfo) {
		return new AdUnit(appInfo);
	}
	protected AdUnitIAP createAdUnitIAP(PublishingSDKAppInfo appInfo, InAppDelegate inAppDelegate) {
		return new AdUnitIAP(appInfo, inAppDelegate);
	}
}
