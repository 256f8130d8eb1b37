/*
 * Tracks in-app products, consumables and subscriptions through the Play Billing client and
 * mirrors their state into the inherited price and ownership maps. registerObservers creates a
 * BillingClientWrapper, connects it, and then queries purchase history and SKU details;
 * mBillingClientGotInventoryListener receives the combined inventory, restores ownership, and
 * fills price, currency and amount maps. A purchase goes through purchaseImpl and
 * launchPurchaseFlow. onPurchasesUpdated acknowledges each purchase, and the acknowledgement
 * result reaches mPurchaseFinishedListener, which records the purchase, reports analytics and
 * consumes consumables. The wrapper lets only one asynchronous operation run at a time through
 * mOngoingAsyncOperation.
 */
package com.privotec.mobile.acs.services.billing.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.inject.Inject;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.commons.collections.MapIterator;

public class GoogleInAppPurchaseService extends InAppPurchaseServiceBase
{
	/**
	 * Persists per-SKU subscription data as strings under the keys "<sku>_LastPurchaseTime" and
	 * "<sku>_ReactivationCount".
	 */
	@Inject protected UserDataService userDataService;
	
    static final int RC_REQUEST = 10001;
    
    /**
     * Divisor from the billing library's micro-unit amounts to whole units; for example, 1990000
     * micros / 1000000.0 = 1.99.
     */
    public static final double UNIT_TO_MICROS = (1000.0 * 1000.0) ;	// one price unit expressed in micros
    
    
    /**
     * Created lazily on the first registerObservers call and set to null by destroy, so the next
     * registerObservers builds and connects a fresh wrapper.
     */
    BillingClientWrapper mBillingClient;
    
    // Saved inventory data, used after the query is done for store prices and purchase information
    BillingClientInventory mSavedBillingInventory; 

    // Listener that's called when we finish querying the items and subscriptions we own
    BillingClientInventory.BillingClientInventoryListener mBillingClientGotInventoryListener = new BillingClientInventory.BillingClientInventoryListener() {
            // Runs once an inventory query finishes. The order of work is: store items,
            // subscriptions, updateParams, consumable prices, currency codes, numeric prices, and
            // finally the supported flag.
            public void onComplete(BillingClientInventory inventory) {
                logMessage("Query inventory finished.");
                
                // Is it a failure?
                if (!inventory.isSuccess()) {
                	// On failure, the method logs the debug messages of whichever results exist
                	// and returns early. mSavedBillingInventory, all price maps and
                	// mIsBillingSupported keep their previous values.
                	String msg = "BillingClientWrapper - Failed to query inventory: ";
                	if (inventory.querySkuResult != null) 
                		msg += "Sku: " + inventory.querySkuResult.getDebugMessage();
                	else 
                		msg += "Sku: " + "NULL";
                	
                	msg += ", purchase: ";                	
                	if (inventory.purchaseHistoryResult != null) 
                		msg += inventory.purchaseHistoryResult.getDebugMessage();
                	else 
                		msg += "NULL";
                	
                    logMessage( msg );
                    return;
                }
                else {
                	logMessage("BillingClientWrapper - Query inventory was successful"); 
                }

                // Saved before the maps are walked, so later purchase launches and
                // isPurchasedInInventory read this latest inventory.
                mSavedBillingInventory = inventory;
                
                for ( PurchaseHistoryRecord item: mSavedBillingInventory.getAllPurchases())
                {
                	logMessage("BillingClientWrapper - Query inventory: Found in inventory purchase json:" + item.getOriginalJson()); 
                }

               
               ///////////////////////////////// STORE ////////////////////////////
               
               
                Iterator iterator = mStorePricesMap.entrySet().iterator();
                // Keys of mStorePricesMap are SKU ids, and each value is replaced by the store's
                // formatted price. An id with no details keeps its old value but is still checked
                // for ownership.
                while (iterator.hasNext()) 
                {
                    Map.Entry pairs = (Map.Entry)iterator.next();
                    
                    String skuId = (String)pairs.getKey();
                    SkuDetails itemDetails = inventory.getSkuDetails(skuId);

                    String price = "Unknown";
                    if ( itemDetails == null )
                    {
                    	System.out.println("Item " + skuId + " does not exist");
                    }
                    else
                    {
                    	price = itemDetails.getPrice();
                    	pairs.setValue(price);
                    }
                    // A SKU without a purchase in the history is passed to onItemPurchaseRefund.
                    // Every non-owned store item is therefore reset on each successful query, not
                    // only items that were actually refunded.
                    if ( inventory.hasPurchase(skuId) )
                    {
                    	logMessage("skuID " + skuId + " purchased restored. Price: " + price);                    
                    	onItemPurchased(skuId);
                    }
                    else
                    {
                    	logMessage("skuID " + skuId + " refund restored. Price: " + price);
                		onItemPurchaseRefund(skuId);    
                    }
                    
                }

               
               
                
                
                ///////////////////////////////// SUBSCRIPTIONS ////////////////////////////
                
                
                 iterator = mSubscriptionsStorePricesMap.entrySet().iterator();
                 
                 // Subscriptions get the same price and ownership handling as store items. In
                 // addition, they count how many times a new purchase time has been seen, and
                 // every SKU is reported through JNI.
                 while (iterator.hasNext()) 
                 {
                     Map.Entry pairs = (Map.Entry)iterator.next();
                     
                     String skuId = (String)pairs.getKey();
                     SkuDetails itemDetails = inventory.getSkuDetails(skuId);

                     String price = "Unknown";
                     if ( itemDetails == null )
                     {
                     	System.out.println("Item " + skuId + " does not exist");
                     }
                     else
                     {
                     	price = itemDetails.getPrice();
                     	pairs.setValue(price);
                     }

  	               	// These defaults apply when nothing is stored yet, so a first activation
  	               	// counts as reactivation 1.
  	               	long lastPurchaseTime = 0;
  	               	int reactivationCount = 0;
  	               
  	               // A missing or unparsable value throws and leaves the defaults in place. If
  	               // only the count fails to parse, the parsed lastPurchaseTime is kept and the
  	               // count stays 0.
  	               try{
  	            	   String lastPurchaseTimeStr = userDataService.get(skuId + "_LastPurchaseTime");
  	            	   lastPurchaseTime = Long.parseLong(lastPurchaseTimeStr);
  	            	   String reActivationCountStr = userDataService.get(skuId + "_ReactivationCount");
  	            	   reactivationCount = Integer.parseInt(reActivationCountStr);
  	               }catch( Exception e){
  	            	   if ( e.getMessage() != null )
  	            		   System.out.println("QueryInventoryFinishedListener() Exception: " + e.getMessage());
  	               }
  	               
  	              try{
	                 boolean isSkuActive = inventory.hasPurchase(skuId);
	                 if ( isSkuActive )
	                 {
	                 	logMessage("skuID " + skuId + " purchased restored. Price: " + price);
	                 	
	                 	long purchaseTime = inventory.getPurchase(skuId).getPurchaseTime();
	                 	
	               		// For example, a stored time of 1000 and a current purchase time of 2000
	               		// raise the count from 2 to 3 and save both values. An unchanged purchase
	               		// time writes nothing.
	               		if (lastPurchaseTime != purchaseTime)
	               		{
	               			reactivationCount++;
	                   	
	                   		lastPurchaseTime = purchaseTime;
		                   	userDataService.put(skuId + "_LastPurchaseTime", String.valueOf(lastPurchaseTime));
		                   	userDataService.put(skuId + "_ReactivationCount", String.valueOf(reactivationCount));
	               		}
	                 	onItemPurchased(skuId);                    
	                 }
	                 else
	                 {
	                 	logMessage("skuID " + skuId + " refund restored. Price: " + price);
	                 	onItemPurchaseRefund(skuId);    

	                 }
	                 
	                 // For an inactive SKU with no stored time, this is Date(0), the epoch,
	                 // formatted by Date.toString in the default time zone.
	                 Date purchaseTime = new Date(lastPurchaseTime);
	                 String purchaseTimeString = purchaseTime.toString();
	                 
	                 // The JNI update is sent for every subscription SKU on each query, whether it
	                 // is active or not. Exceptions thrown here only skip that SKU.
	                 ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
	                 actionUtilsWrapperJni.inAppPurchaseUpdate( skuId, String.valueOf(reactivationCount), purchaseTimeString, isSkuActive );
  	              }catch( Exception e){
  	            	   if ( e.getMessage() != null )
  	            		   System.out.println("QueryInventoryFinishedListener() Exception: " + e.getMessage());
  	              }
                     
                 }
                 
                 // Called after store and subscription ownership are applied but before the
                 // consumable, currency and numeric price maps below are refreshed.
                 updateParams();
                 
                 
                 ///////////////////////////// CONSUMABLES /////////////////////////////////////
                 
                 /* for consumables we don't restore purchases */
                 iterator = mConsumablesStorePricesMap.entrySet().iterator();
                 // Consumables only get their price strings refreshed. Ownership is never
                 // restored, because a consumed purchase does not stay owned.
                 while (iterator.hasNext()) 
                 {
                     Map.Entry pairs = (Map.Entry)iterator.next();
                     
                     String skuId = (String)pairs.getKey();
                     SkuDetails itemDetails = inventory.getSkuDetails(skuId);

                     if ( itemDetails == null )
                     {
                    	 System.out.println("Item " + skuId + " details does not exist");
                    	 continue;
                     }
                     String price = itemDetails.getPrice();
                     pairs.setValue(price);
                     
                 }
                 // mStoreCurrencyCodes receives ISO currency codes keyed by SKU; SKUs without
                 // details keep their old value.
                 iterator = mStoreCurrencyCodes.entrySet().iterator();
                 while (iterator.hasNext()) 
                 {
                     Map.Entry pairs = (Map.Entry)iterator.next();
                     
                     String skuId = (String)pairs.getKey();
                     SkuDetails itemDetails = inventory.getSkuDetails(skuId);

                     if ( itemDetails == null )
                     {
                    	 System.out.println("Item " + skuId + " details does not exist");
                    	 continue;
                     }
                     String currencyCode = itemDetails.getPriceCurrencyCode();
                     pairs.setValue(currencyCode);
                 }
                 
                 iterator = mStorePriceValues.entrySet().iterator();
                 while (iterator.hasNext()) 
                 {
                     Map.Entry pairs = (Map.Entry)iterator.next();
                     
                     String skuId = (String)pairs.getKey();
                     SkuDetails itemDetails = inventory.getSkuDetails(skuId);

                     if ( itemDetails == null )
                     {
                    	 System.out.println("Item " + skuId + "details does not exist");
                    	 continue;
                     }
                     // The long micros value is converted to float first. A float represents
                     // integers exactly only up to 16777216, so larger micro amounts are rounded
                     // before the division; 2990000 gives about 2.99.
                     float price = itemDetails.getPriceAmountMicros();
                     
                     pairs.setValue( price / (float) UNIT_TO_MICROS);
                 }

                 
                 // Reached only after a successful query, so this flag is never set while the
                 // store has not answered.
                 mIsBillingSupported = true;
              }
        };

        
        
    /**
     * This listener is called only from BillingClientWrapper.acknowledgePurchase, so result is the
     * acknowledgement's result and purchase is the purchase that was acknowledged.
     */
    OnPurchaseFinishedListener mPurchaseFinishedListener = new OnPurchaseFinishedListener() {
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d("BillingClientWrapper", "Purchase finished, with result:" + result.getDebugMessage()); 

            boolean alreadyOwned = false;
            if ( result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED )
            	alreadyOwned = true;
            
            // ITEM_ALREADY_OWNED is treated like OK but skips analytics. Every other non-OK code
            // reports a refund through JNI and skips recording the purchase.
            if ( result.getResponseCode() != BillingClient.BillingResponseCode.OK &&
            	 alreadyOwned == false) 
            {
            	logMessage("Error purchasing: " + result.getDebugMessage());
            	
                ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
                actionUtilsWrapperJni.inAppPurchaseRefund();
                return;
            }

            // Added to the saved inventory first, so hasPurchase and isPurchasedInInventory
            // reflect the new purchase at once.
            mSavedBillingInventory.addPurchase( purchase );

	        // One purchase can carry several SKUs, and each one is handled separately.
	        for (String itemId : purchase.getSkus()) {
	        	
	        	Log.d("BillingClientWrapper", "Purchase finished, with purchase: " + itemId); 

	            logMessage("Purchase successful: " + itemId  + " (was already owned?" + alreadyOwned +")");
				logMessage("Successful Purchase json:" + purchase.getOriginalJson().toString()); 

	            SkuDetails itemDetails = mSavedBillingInventory.getSkuDetails(itemId);
	            
	            if ( alreadyOwned== false ) {
	                if ( itemDetails != null )
	                {
	                    // Uses double division; for example, 4990000 micros gives 4.99, which is
	                    // sent as the string "4.99".
	                    double priceAmount = itemDetails.getPriceAmountMicros() / UNIT_TO_MICROS;

	                    String priceAmountString = Double.toString( priceAmount ) ;
	                    String priceCurrencyCode = itemDetails.getPriceCurrencyCode();
	                    
	                    logMessage("Reporting purchase to AppsFlyer with currency code: " + priceCurrencyCode  + " and Price: " + priceAmountString);
	                    // A zero price skips both analytics reports, so free or unpriced items are
	                    // not counted as revenue.
	                    if ( priceAmount > 0 )
	                    {
		                    // ServiceManager.instance() may return null. In that case only the
		                    // external purchase report is skipped, and the internal analytics
		                    // event below is still logged.
		                    ServiceManager sm = ServiceManager.instance();
		                    if (sm != null)
		                    {
		                    	sm.getAnalytics().reportPurchase(priceAmountString, priceCurrencyCode, itemId);
		                    }
		                    
		                    logAnalyticsForPurchase( itemId, AnalyticsService.ANALYTICS_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE );
	                    }
	                    else
	                    {
	                    	logMessage("BillingClientWrapper - priceAmount is 0, did not send analytic for purchase (item id : " + itemId + ")");
	                    }
	                }
	                else
	                {
	                	logMessage("BillingClientWrapper - items details are nil, could not send analytic for purchase (item id : " + itemId + ")");
	                }
	            }
              
	            // The receipt is the purchase JSON and its signature joined by "$"; each SKU of
	            // the purchase overwrites it with the same value.
	            purchaseReceipt = purchase.getOriginalJson() + "$" + purchase.getSignature();
	            
	            String localItemid = itemId;
	            // When mTestInAppFlag is set, map lookups and ownership use the SKU from mSku
	            // instead of the returned one. The consumable save, analytics and consume below
	            // still use itemId.
	            if( mTestInAppFlag != null ) {
	            	localItemid = mSku;
	            }
	            // The SKU is checked against the store, consumable and subscription maps in that
	            // order, and the first map holding it decides the handling.
	            if ( mStoreToUserDataBidiMap.get(localItemid) != null )
	            {
	            	onItemPurchased( localItemid );
	            	updateParams();
	            }
	            else if (mConsumablesStoreToUserDataBidiMap.get(localItemid) != null)
	            {
        			// A consumable is recorded, then consumed with no completion listener.
        			// consumeAsync returns without consuming if another async operation is marked
        			// in progress.
        			saveConsumablePurchaseInformation( itemId );
        			logAnalyticsForPurchaseConsumableItem( itemId );
	            	mBillingClient.consumeAsync(purchase, null);
	            	
	            	// Only the text after the last underscore is passed to JNI; for example,
	            	// "pack_coins_100" becomes "100", and an id with no underscore is passed
	            	// whole.
	            	String[] scompBuy = localItemid.split("_");
		            ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
		            actionUtilsWrapperJni.newPurchase(scompBuy[scompBuy.length - 1]);
	            }
	            else if ( mSubscriptionsStoreToUserDataBidiMap.get(localItemid) != null )
	            {
	            	// Reflect the change in the UI.
	            	onItemPurchased( localItemid );
	            	updateParams();
	            }
	            else
	            {
	            	// A SKU found in none of the three maps throws an AssertionFailedError. This
	            	// ends the loop and the callback.
	            	Assert.assertTrue(false);
	            }
	        }
            
        }
    };

    /**
     * synchronized, so two calls cannot both create a wrapper. Only the first call connects; later
     * calls go straight to the inventory query.
     */
    @Override
    protected synchronized void registerObservers( final boolean goOnline )
    {
    	if (mBillingClient == null)
    	{
        	if ( mMainActivity.getInAppKey() != null )
        	{
        	 mMainActivity.getInAppKey();
        	}
        	
            mBillingClient = new BillingClientWrapper(mMainActivity, mPurchaseFinishedListener);
            		
           	mBillingClient.enableDebugLogging( mMainActivity.isLogEnable() );

            logMessage("BillingClientWrapper Starting setup.");
            mBillingClient.startSetup(new BillingClientStateListener() {
                public void onBillingSetupFinished(BillingResult result) {
                    logMessage("BillingClientWrapperSetup finished.");

                    // If setup fails, no query is issued. A later registerObservers call, however,
                    // finds the wrapper already present and queries directly.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        logMessage("BillingClientWrapperProblem setting up in-app billing client: " + result);
                        return;
                    }

                    logMessage("BillingClientWrapper - Setup successful. Querying inventory.");
                    
                    prepareItemsAndQuery( goOnline );
                    
                }

                // A disconnect is only logged; no reconnection is attempted here.
                public void onBillingServiceDisconnected() {
                    logMessage("Billing service disconnected.");
                }
            });
    	}
    	else
    	{
    		prepareItemsAndQuery( goOnline );
    		
    	}
    }

    
    /**
     * Builds one list from the keys of the three maps, in store, consumable and subscription
     * order. A key present in more than one map is added once per map.
     */
    private void prepareItemsAndQuery( final boolean goOnline )
    {
            // Collect all known store items and query the inventory for them.
            List<String>skuList = new ArrayList<String>();
            
            String skuID;
            
            MapIterator it = mStoreToUserDataBidiMap.mapIterator();
            
            while (it.hasNext()) {
            	skuID = (String) it.next();
            	skuList.add(skuID);
            }
            
            it = mConsumablesStoreToUserDataBidiMap.mapIterator();
            while (it.hasNext()) {
            	skuID = (String) it.next();
            	skuList.add(skuID);
            }

            
            it = mSubscriptionsStoreToUserDataBidiMap.mapIterator();
            while (it.hasNext()) {
            	skuID = (String) it.next();
            	skuList.add(skuID);
            }
            
            
            // This is a no-op when destroy has already cleared the wrapper.
            if ( mBillingClient != null )
            {
	            // All SKUs, subscriptions included, are queried with the type "inapp". The query
	            // is dropped if another wrapper operation is still marked as running.
	            mBillingClient.queryInventoryAsync(goOnline, "inapp", skuList, mBillingClientGotInventoryListener);
            }

    }
    
    /**
     * Returns true only when the wrapper reports it handled the result. handleActivityResult
     * returns false on every path, so this method returns false in all cases.
     */
    @Override
    public boolean activityResult( int requestCode, int resultCode, Intent data )
    {
        // Pass on the activity result to the helper for handling
        logMessage("onActivityResult(" + requestCode + "," + resultCode + "," + data);
    
        if (mBillingClient == null)
            return false;

        if ( mBillingClient.handleActivityResult(requestCode, resultCode, data) == true ) 
        {
            logMessage("BillingClientWrapper onActivityResult handled by IABUtil.");
            return true;
        }
        else{
        	return false;
        }
    }

    @Override
    public synchronized void purchaseImpl()
    {
    	try
    	{
	        // mSku is read once, so every later step in this call uses the same id even if the
	        // field changes.
	        String copyMSku = mSku;
	        
	        logMessage("BillingClientWrapper - Launching purchase for " + copyMSku );
	        
	        // Logs each key of the subscription map; this output is only for tracing.
	        MapIterator it = mSubscriptionsStoreToUserDataBidiMap.mapIterator();
	     
	        while (it.hasNext()) {
	           logMessage("BillingClientWrapper UserDataBidiMap Item: " + (String) it.next());
	        }

	        
	    
	        // Both branches do the same thing: they look up the id's details in the saved
	        // inventory and launch the flow. The branches differ only in their log text.
	        if (mSubscriptionsStoreToUserDataBidiMap.get( copyMSku ) == null)
	        {
	        	
	            logMessage("BillingClientWrapper - Item " + copyMSku + " does not exist");
	            SkuDetails itemDetails = mSavedBillingInventory.getSkuDetails(copyMSku);
	            
	            if (itemDetails == null) 
	            {
                    logMessage("BillingClientWrapper - Item " + copyMSku + " does not exist");
	            	return;
	            }

	            mBillingClient.launchPurchaseFlow(itemDetails);
	            
	        }
	        else
	        {
            	logMessage("BillingClientWrapper - Item " + copyMSku + " EXISTS");

	            SkuDetails itemDetails = mSavedBillingInventory.getSkuDetails(copyMSku);
	            
	            if (itemDetails == null) 
	            {
                    logMessage("BillingClientWrapper - Item " + copyMSku + " does not exist");
	            	return;
	            }
	            
	            mBillingClient.launchPurchaseFlow(itemDetails);
	        }
        
    	}catch(Exception e){
    		// Any exception, including one from a missing saved inventory, ends the attempt here.
    		// It is printed rather than passed to the caller.
    		System.out.println("in app purchase: purchaseImpl() Exception");
    		if ( e.getMessage() != null )
    			System.out.println("purchaseImpl() Exception: " + e.getMessage());
    	}
    }


    /**
     * Disposes the wrapper's references and drops the wrapper itself, so a later registerObservers
     * starts a new connection.
     */
    @Override
	public void destroy() 
    {
        logMessage("Helper destroyed");
        
        if (mBillingClient != null) {
        	mBillingClient.dispose();
        }
        mBillingClient = null;
    }
    
    
    /**
     * Returns false before the first successful inventory query. After that, the answer also
     * includes purchases added by mPurchaseFinishedListener.
     */
    public boolean isPurchasedInInventory( String inAppPurchaseID )
    {
    	if ( mSavedBillingInventory != null )
    	{
    		return mSavedBillingInventory.hasPurchase(inAppPurchaseID);
    	}
    	else
    	{
    		return false;
    	}
    }

	/**
	 * Required by the base class; nothing is done on stop.
	 */
	@Override
	public void stop() 
	{
	}
	
	/**
	 * Callback type used to hand the acknowledgement result and its purchase back to this service.
	 */
	interface OnPurchaseFinishedListener {

        void onPurchaseFinished(BillingResult transactionIdentifier, Purchase purchase);
	}
	
	/**
	 * Tags the single asynchronous operation the wrapper allows at one time. None means idle, and
	 * each operation sets its value on start and clears it on completion.
	 */
	enum IabOperation{

        None,
        Query,
        Purchase,
        PurchaseSubscription,
        Consume
	}

	
	/**
	 * Wraps one BillingClient and serialises its query, purchase and consume operations through
	 * mOngoingAsyncOperation. It is also the client's purchase-update and purchase-history
	 * listener.
	 */
	public class BillingClientWrapper 
	implements PurchasesUpdatedListener, PurchaseHistoryResponseListener
    {

		private static final String mDebugTag = "BillingClientWrapper";
        private Activity mActivity;
        private BillingClient mBillingClient;
		
        private OnPurchaseFinishedListener mPurchaseFinished;
		
        /**
         * Guard shared by the query, consume and purchase paths. A call made while another value
         * is set is logged and dropped rather than queued.
         */
        private IabOperation mOngoingAsyncOperation = IabOperation.None;

        boolean mDebugLog = false;
        /**
         * Becomes true only after a setup result of OK. It is checked before a purchase launch and
         * by checkSetupDone.
         */
        boolean mSetupDone = false;
        /**
         * Receives the history and SKU-detail responses of the latest query. It is replaced on
         * each accepted query and cleared by dispose.
         */
        private BillingClientInventory billingClientInventory = null;

          public BillingClientWrapper( Activity activity, OnPurchaseFinishedListener purchaseFinishedListener )
          {
        	  mActivity = activity;
        	  mPurchaseFinished = purchaseFinishedListener;
          }
          
          /** Connect to the BillingClient */
          public synchronized void startSetup( final BillingClientStateListener listener)
          {
              // The wrapper registers itself as the purchases listener, so every purchase result
              // arrives in onPurchasesUpdated. Pending purchases are enabled, as the library
              // requires.
              mBillingClient = BillingClient.newBuilder(mActivity).
                      enablePendingPurchases().
                      setListener(this).
                      build();
              
              mBillingClient.startConnection( new BillingClientStateListener( )
              {
				@Override
				public void onBillingSetupFinished(BillingResult billingResponseCode)
				{
					if ( billingResponseCode.getResponseCode() == BillingClient.BillingResponseCode.OK )
					{
						mSetupDone = true;
					}
					else
					{
                     logMessage("BillingClientWrapper - BillingResponse: " + 
                    		 billingResponseCode.getDebugMessage());
					}
					
                     // The outer listener is called for both success and failure, after mSetupDone
                     // has been updated.
                     listener.onBillingSetupFinished(billingResponseCode);
				}

				@Override
				public void onBillingServiceDisconnected() {
                  listener.onBillingServiceDisconnected();
				}
              });
          }
          
          
          /**
           * Throws IllegalStateException when setup has not succeeded, and logs the error first
           * only if debug logging is on.
           */
          public synchronized void checkSetupDone(String operation) {
              if (!mSetupDone) {
                  if (mDebugLog) {
                	  Log.e(mDebugTag, "Illegal state for operation (" + operation + "): BillingClient is not set up.");
                  }
                  throw new IllegalStateException("BillingClientWrapper - helper is not set up. Can't perform operation: " + operation);
              }
          }
          
          
          
          // Acknowledges the purchase, then reports the result to the purchase-finished listener.
          private void acknowledgePurchase(Purchase purchase) {
              // Acknowledgement uses the purchase token. Its result, and not the original purchase
              // result, is what mPurchaseFinished receives.
              AcknowledgePurchaseParams acknowledgePurchaseParams =
                      AcknowledgePurchaseParams.newBuilder()
                              .setPurchaseToken(purchase.getPurchaseToken())
                              .build();
              mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

          		@Override
          		public void onAcknowledgePurchaseResponse(BillingResult responseCode) {
          			// After dispose, mPurchaseFinished is null, so acknowledgement results are
          			// dropped.
          			if ( mPurchaseFinished != null )
          				mPurchaseFinished.onPurchaseFinished(responseCode, purchase);
          		}
              });

          }

          
          /**
           * A launch can end with OK, USER_CANCELED or another code. Only OK leads on to
           * acknowledgement and then to mPurchaseFinishedListener.
           */
          @Override
      public void onPurchasesUpdated( BillingResult result, List<Purchase> purchases )
      {
              if ( mDebugLog )
                  Log.i( mDebugTag, "onPurchasesUpdated() response: " + result.getResponseCode() );

              // With OK, the Purchase mark is cleared. A None or other value is only logged, and
              // the purchases are acknowledged regardless.
              if ( result.getResponseCode() ==  BillingClient.BillingResponseCode.OK )
              {
                  // The purchase operation is over, so the operation is reset to none
                  if ( this.mOngoingAsyncOperation == IabOperation.Purchase )
                      this.mOngoingAsyncOperation = IabOperation.None;
                  else if ( this.mOngoingAsyncOperation == IabOperation.None )
                  {
                      logMessage("BillingClientWrapper - launchPurchaseFlow operation was done but something else ended the operation - very dangerous (might crash).");
                  }
                  else
                  {
                      logMessage("BillingClientWrapper - launchPurchaseFlow operation was done but something else started another operation - very dangerous (might crash).");
                  }
                  
                  // The purchase list may be null even with OK; in that case nothing is
                  // acknowledged.
                  if (purchases != null)
                  {
	                for( Purchase purchase : purchases ) {
	            		acknowledgePurchase(purchase);	            		
	            	}
                  }
              }
              else if (result.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED){
              	// A cancelled purchase is reported to the native side as a refund.
              	Log.i(mDebugTag, "You've cancelled the Google play billing process...");
              	new ActionUtilsWrapperJni().inAppPurchaseRefund();
              } else {
              	// Other codes, including ITEM_ALREADY_OWNED, are only logged; no listener or JNI
              	// call follows.
              	Log.i(mDebugTag, "Item not found or Google play billing error...");
              }

      }
          
      /**
       * History responses are forwarded to the current inventory. They are ignored if no query has
       * been accepted yet or after dispose.
       */
      public void onPurchaseHistoryResponse(BillingResult responseCode, List<PurchaseHistoryRecord> purchaseHistoryRecordList){
          if ( this.billingClientInventory == null )
              return;
          
          this.billingClientInventory.onPurchaseHistoryResponse(responseCode, purchaseHistoryRecordList);
      }

        /**
         * Only one inventory query is supported at a time.
         * @param infCallback
         * @param skuList
         */
          public synchronized void queryInventoryAsync( boolean goOnline, final String type, List<String> skuList, final BillingClientInventory.BillingClientInventoryListener infCallback)
          {
              // The query is dropped when there is no client or another operation is marked.
              // Otherwise the wrapper is marked Query until the SKU-detail response arrives.
              if ( mBillingClient != null )
              {
                  if ( this.mOngoingAsyncOperation == IabOperation.None ){
                      mOngoingAsyncOperation = IabOperation.Query;
                  } else {
                      logMessage("BillingClientWrapper - Async query operation aborted because it waited for another async operation: " + this.mOngoingAsyncOperation.toString());
                      return;
                  }
              }
              else
                  return;
              
              // A fresh inventory is created per query, so responses from an earlier query cannot
              // mix with this one.
              billingClientInventory = new BillingClientInventory( infCallback );
              
              // History and SKU details are requested in parallel. Only the SKU-detail callback
              // clears the Query mark, whichever response arrives first.
              mBillingClient.queryPurchaseHistoryAsync(type, this);
              
              SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
              params.setSkusList(skuList).setType(type);
              mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()                {

				@Override
				public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList) 
				{
		            // Clears the Query mark if it is still set, and only logs if the mark was
		            // changed meanwhile.
		            if ( mOngoingAsyncOperation == IabOperation.Query )
		                mOngoingAsyncOperation = IabOperation.None;
		            else if ( mOngoingAsyncOperation == IabOperation.None )
		            {
		                logMessage("BillingClientWrapper - Query operation was done but something else ended the operation - very dangerous (might crash).");
		            }
		            else
		            {
		                logMessage("BillingClientWrapper - Query operation was done but something else started another operation - very dangerous (might crash).");
		            }
		            
		            // Reads the field, not a captured value, so the response goes to whichever
		            // inventory is current when it arrives.
		            billingClientInventory.onSkuDetailsResponse(responseCode, skuDetailsList);
		          
				}
              });
          
          }
          
          public synchronized void enableDebugLogging( boolean enable )
          {
              mDebugLog = enable;
          }

          /**
           * Returns false on every path, including when a client exists.
           */
          public synchronized boolean handleActivityResult( int requestCode, int resultCode, Intent data )
          {
              if ( mBillingClient == null )
            	  return false;

              return false;

          }

          
          /** If we have an ongoing async operation, consumption is not started
           * 
           * @param purchase
           */
          public synchronized void consumeAsync( Purchase purchase, final ConsumeResponseListener listener ) {
              // Consumption is skipped entirely, with no listener call, when there is no client or
              // another operation is marked.
              if ( mBillingClient != null )
              {
                  if ( this.mOngoingAsyncOperation != IabOperation.None )
                  {
                      logMessage("BillingClientWrapper - Async consume operation aborted because it waited for another async operation: " + this.mOngoingAsyncOperation.toString());
                      return;
                  }
                  else
                      mOngoingAsyncOperation = IabOperation.Consume;
              }
              else
                  return;
              
              
              ConsumeParams consumeParams =
                      ConsumeParams.newBuilder()
                              .setPurchaseToken(purchase.getPurchaseToken())
                              .build();

              // Wraps the caller's listener so the Consume mark is cleared before the caller hears
              // the result. A null caller listener is allowed.
              ConsumeResponseListener internalListener = new ConsumeResponseListener() {
                  @Override
                  public void onConsumeResponse(BillingResult responseCode, String purchaseToken) {
                      
                          if ( mOngoingAsyncOperation == IabOperation.Consume )
                              mOngoingAsyncOperation = IabOperation.None;
                          else if ( mOngoingAsyncOperation == IabOperation.None )
                          {
                              logMessage("BillingClientWrapper - Consume operation was done but something else ended the operation - very dangerous (might crash).");
                          }
                          else
                          {
                              logMessage("BillingClientWrapper - Consume operation was done but something else started another operation - very dangerous (might crash).");
                          }
                      
                      if ( listener != null )
                          listener.onConsumeResponse(responseCode, purchaseToken);
                  }
              };
              
              mBillingClient.consumeAsync(consumeParams, internalListener);
          
          }
          
          
          public synchronized void launchPurchaseFlow(final SkuDetails skuParams)
          {
              // Three cases apply: a ready, idle, set-up client is marked Purchase; a busy client
              // logs and returns; no client, or an idle client that is not set up, returns
              // silently.
              if ( this.mBillingClient != null && this.mOngoingAsyncOperation == IabOperation.None && this.mSetupDone == true )
                  mOngoingAsyncOperation = IabOperation.Purchase;
              else if ( this.mBillingClient != null && this.mOngoingAsyncOperation != IabOperation.None )
              {
                  logMessage("BillingClientWrapper - Async purchase operation aborted because it waited for another async operation: " + this.mOngoingAsyncOperation.toString());
                  return;
              }
              else{
                  return;
              }
              
      	        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
      	                .setSkuDetails(skuParams)
      	                .build();
      	        // launchBillingFlow returns as soon as the flow is shown. The final outcome
      	        // arrives later in onPurchasesUpdated.
      	        BillingResult responseCode = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                
      	        if ( responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK )
      	        {
				   logMessage("BillingClientWrapper - launchBillingFlow: " + responseCode.getDebugMessage());
      	        }

      	        
      	        // The mark is cleared right after the launch call returns, not when the purchase
      	        // result arrives in onPurchasesUpdated.
      	        mOngoingAsyncOperation = IabOperation.None;
          
          }
          
          
          public synchronized void dispose()
          {
              // Only references are cleared; the inner BillingClient field is left as it is. After
              // this, history responses and acknowledgement results are ignored.
              billingClientInventory = null;
              mPurchaseFinished = null;
              mActivity = null;
          }
          
	}
	
	

}
