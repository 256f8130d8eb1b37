/*
 * Connects the app's purchase flow to the Amazon in-app purchasing service. start registers a
 * listener and asks for user data. The user-data reply sets the current user, requests product
 * data for the SKUs already held in the price and currency maps, and then requests purchase
 * updates. Each service callback is handed to its own AsyncTask, which fills the price maps, marks
 * owned items, reports fulfillment and logs analytics. Per-user values live in a SharedPreferences
 * file named after the current UserData, with "default" used before a user is known; a flag stored
 * there decides whether purchase updates are fetched from the start.
 */
package com.privotec.mobile.acs.services.billing.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;

public class AmazonInAppPurchaseService extends InAppPurchaseServiceBase {
	private final String TAG = AmazonInAppPurchaseService.class.getSimpleName();
	/**
	 * Static, so the listener is shared by every instance; registerObservers creates one only when
	 * none exists, while start always replaces it.
	 */
	private static AmazonPurchaseListener mPurchaseListener;
	
	// Private data for Amazon
	private UserData currentUserData;
	/**
	 * Static map from SKU to currency symbol text, filled only for ENTITLED products; its keys
	 * also join the SKU set that the user-data task sends to getProductData.
	 */
	protected static Map<String,String> mStoreCurrencySymbols = new HashMap<String, String>();
	
	@Override
	protected void registerObservers(boolean registerObservers) {
		// Reuses an existing listener, but registration with the service is repeated on every
		// call.
		if(mPurchaseListener == null){
			mPurchaseListener = new AmazonPurchaseListener(mMainActivity.getApplicationContext());
		}
		
		PurchasingService.registerListener(mMainActivity.getApplicationContext(), mPurchaseListener);
	}

	@Override
	public boolean isPurchasedInInventory(String productName) {
		boolean res = false;
		String productId = getProductName(productName);
		
		// The stored value counts as owned when it contains PURCHASED_ITEM_YES_STR anywhere; a
		// null value means not purchased.
		String dbValue = getDBPurchaseValue(productId);
		if (dbValue != null){
			if (dbValue.contains(PURCHASED_ITEM_YES_STR)){
				res = true;
			}
		}
		
		return res;
	}

	@Override
	public void purchaseImpl() {
		Log.v(TAG, "purchaseImpl() mSku="+mSku);
		
		// The request is asynchronous and its outcome arrives later through onPurchaseResponse; an
		// exception here is only logged, so no callback follows it.
		try{
			PurchasingService.purchase(mSku);
		}catch(Exception e){
			Log.v(TAG, "purchaseImpl() Exception\n"+e.getMessage());
		}
		
		Log.v(TAG, "purchaseImpl() <---");
	}

	@Override
	public void start(boolean billingSupported) {
		super.start(billingSupported);
		Log.v(TAG, "start() buyAll="+billingSupported);
			Context appContext = mMainActivity.getApplicationContext();
			// getUserData starts the chain: onUserDataResponse, then getProductData, then
			// getPurchaseUpdates from onPostExecute.
			mPurchaseListener = new AmazonPurchaseListener(appContext);
			Log.v(TAG, "Sandbox mode="+PurchasingService.IS_SANDBOX_MODE);
			PurchasingService.registerListener(appContext, mPurchaseListener);
			PurchasingService.getUserData();
	}

	@Override
	public void activityResumes() { 
		// Re-querying user data on resume reruns the whole chain, so a store user change made
		// while the activity was paused is picked up; nothing happens before start has created a
		// listener.
		if (mPurchaseListener != null){ 	
			Log.v(TAG, "activityResumes() calling getUserData");
			PurchasingService.getUserData(); 
		} 
	}
	
	@Override
	public String getProductCurrencySymbol(String product) {
		String productId = getProductId(product);
		// Returns null until product data has put a symbol for this SKU.
		return mStoreCurrencySymbols.get(productId);
	}
	
	private NumberFormat getUserCurrencyFormat(){
		NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
		Currency currency = null;
		if (currentUserData != null) {
			// The marketplace is used as the locale's country; for example, device language "en"
			// with marketplace "DE" gives locale en_DE, whose currency is EUR.
			currency = Currency.getInstance(new Locale(Locale.getDefault().getLanguage(), currentUserData.getMarketplace()));
		} else {
			currency = Currency.getInstance(Locale.getDefault());
		}

		numberFormat.setCurrency(currency);
		return numberFormat;		
	}
	
	@Override
	public String getProductPriceAndCurrencyString(String product, float discountPrice){
		String productId = getProductId(product);
		Float storePriceAsFloat = mStorePriceValues.get(productId);
		NumberFormat format = getUserCurrencyFormat();
		// The stored price is divided by discountPrice before formatting; for example, a stored
		// 4.0 with discountPrice 2 gives 2.0 in the user's currency, and discountPrice 1 gives the
		// full price.
		String priceAndCurrency = format.format(storePriceAsFloat / discountPrice);
	    // The fixed text is used only when formatting gave nothing, billing is not yet supported
	    // and the product is exactly mInAppAdsOnlyProductId.
	    if ((priceAndCurrency == null || priceAndCurrency.isEmpty()) && !mIsBillingSupported && product.compareTo(mInAppAdsOnlyProductId) == 0 ) {
	    	priceAndCurrency = "3.99$";
	    }
		
	    return priceAndCurrency;
	}
	
	UserData getCurrentUserData() {
		return currentUserData;
	}
	
	void setCurrentUser(UserData newUserData) {
		// An equal user (same id and marketplace) keeps the existing object; any other value,
		// including null, replaces it.
		if (compareToCurrentUserData(newUserData)) {
			return;
		}
		
		currentUserData = newUserData;
	}
	
	boolean compareToCurrentUserData(UserData newUserData) {
		// True only when both objects and the new id and marketplace are non-null and both fields
		// match ignoring case, so null user data always counts as a different user.
		boolean isSame = newUserData != null && currentUserData != null
			    && newUserData.getUserId() != null && newUserData.getMarketplace() != null
				&& newUserData.getUserId().equalsIgnoreCase(currentUserData.getUserId())
				&& newUserData.getMarketplace().equalsIgnoreCase(currentUserData.getMarketplace());
				
		return isSame;
	}
	
	private SharedPreferences getSharedPreferencesForCurrentUser(){
		UserData currentUser = getCurrentUserData();
		// Values written before a user is known go to the "default" file and are not seen once a
		// user is set, because each user reads only the file named by its own toString text.
		String sharedPreferenceFileName = currentUser == null ? "default" : currentUser.toString();
		SharedPreferences prefs = mMainActivity.getSharedPreferences(sharedPreferenceFileName, Context.MODE_PRIVATE);
		return prefs;
	}
	
	@Override
	protected void setUserPreferences(String key, String value) {
		super.setUserPreferences(key, value);

		// Background tasks write here too; commit writes to disk before returning, so a read right
		// after sees the value.
		synchronized (this) {
			SharedPreferences prefs = getSharedPreferencesForCurrentUser();			
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString(key, value);
			editor.commit();
		}
	}
	
	@Override
	protected String getUserPreferences(String key) {
		SharedPreferences prefs = getSharedPreferencesForCurrentUser();
		
		// Returns null when this user's file has no such key.
		String retval = prefs.getString(key, null);
		return retval;
	}
	
	@Override
	protected void saveUserPreferences() {
		super.saveUserPreferences();
	}
	
	private void printReceipt(Receipt receipt) {
		if (receipt.getProductType() == ProductType.SUBSCRIPTION) {
			// Subscriptions also log the purchase and cancel dates; a null cancel date prints as
			// "null".
			mMainActivity.log(String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s to %s",
					receipt.getProductType(), receipt.getSku(), receipt.getPurchaseDate().toString(), receipt.getCancelDate()));
		} else {
			mMainActivity.log(String.format("Receipt: ItemType: %s Sku: %s ",
					receipt.getProductType(), receipt.getSku()));
		}
	}
	
	/**
	 * Each callback only starts an AsyncTask, so the parsing and native calls run off the callback
	 * thread and onPostExecute runs on the UI thread.
	 */
	private class AmazonPurchaseListener implements PurchasingListener {
		private final String TAG = AmazonPurchaseListener.class.getSimpleName();
		/**
		 * Per-user key: when absent it reads as "true", asking the service for the full purchase
		 * history; after a successful page it is stored as "false", so later fetches ask only for
		 * changes.
		 */
		private static final String RESET_PURCHASE_UPDATES = "ResetPurchaseUpdates";
		
		public AmazonPurchaseListener(Context context) {			
		}
		
		@Override
		public void onProductDataResponse(ProductDataResponse response) {
			Log.v(TAG, "onProductDataResponse() Response:\n"+response);
			
			ProductDataAsyncTask asyncTask = new ProductDataAsyncTask();
			asyncTask.execute(new ProductDataResponse[] {response});
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			Log.v(TAG, "onPurchaseResponse() Response:\n"+purchaseResponse);
			Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getRequestStatus());
			Log.v(TAG, "ItemDataRequestId:" + purchaseResponse.getRequestId());
			
			PurchaseAsyncTask asyncTask = new PurchaseAsyncTask();
			asyncTask.execute(new PurchaseResponse[] {purchaseResponse});
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
			Log.v(TAG, "onPurchaseUpdatesRecived() Response:\n"+purchaseUpdatesResponse);
			
			PurchaseUpdatesAsyncTask asyncTask = new PurchaseUpdatesAsyncTask();
			asyncTask.execute(new PurchaseUpdatesResponse[] {purchaseUpdatesResponse});
		}
		
		@Override
		public void onUserDataResponse(UserDataResponse response) {
			Log.v(TAG, "onUserDataResponse() Response:\n"+response);
			GetUserDataAsyncTask asyncTask = new GetUserDataAsyncTask();
			asyncTask.execute(new UserDataResponse[] {response});
		}
		
		// Splits a price text into its value and a leading or trailing currency symbol
		private Pair<Float, Character> getPriceFromString(String priceText){
			// When neither shape parses, the pair keeps the sentinels -1 and '*'.
			float price = -1;
			char currency = '*';
			
			// Tries a leading symbol first, then a trailing one; for example, "$3.99" gives (3.99,
			// '$') and "3.99€" gives (3.99, '€').
			if (NumberUtils.isNumber(priceText.substring(1))){
				price = NumberUtils.toFloat(priceText.substring(1));
				currency = priceText.charAt(0); 
			} else {
				if (NumberUtils.isNumber(priceText.substring(0,priceText.length()-1))){
					price = NumberUtils.toFloat(priceText.substring(0,priceText.length()-1));
					currency = priceText.charAt(priceText.length()-1); 					
				} 
			}
			
			return new Pair<Float, Character>(price, currency);
		}
		
		private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {
			private final String TAG = ProductDataAsyncTask.class.getSimpleName();

			@Override
			protected Void doInBackground(ProductDataResponse... params) {
				// Each execute passes exactly one response, so only params[0] is read.
				ProductDataResponse response = params[0];
				switch (response.getRequestStatus()) {
				case NOT_SUPPORTED:
					for (final String s : response.getUnavailableSkus()) {
						Log.v(TAG, "Unavailable SKU:" + s);
					}
					break;
				case SUCCESSFUL:
					Map<String, Product> products = response.getProductData();
					for (String key : products.keySet()) {
						Product product = products.get(key);
						mMainActivity.log(String.format("Item: %s, Type: %s, SKU: %s, Price: %s, Description: %s", 
							    product.getTitle(), product.getProductType(), product.getSku(), product.getPrice(), product.getDescription()));

						// Only ENTITLED products get a parsed value and a symbol; every other
						// type, subscriptions included, keeps only its raw price text in the
						// consumables map.
						if (product.getProductType() == ProductType.ENTITLED) {
							Log.v(TAG, "doInBackground() saving in mStorePricesMap: ("+product.getSku()+","+product.getPrice()+")");
							mStorePricesMap.put(product.getSku(), product.getPrice());
							Pair<Float, Character> vp = getPriceFromString(product.getPrice());
							mStorePriceValues.put(product.getSku(), vp.first);
							AmazonInAppPurchaseService.mStoreCurrencySymbols.put(product.getSku(), vp.second.toString());
						} else {
							Log.v(TAG, "doInBackground() saving in mConsumablesStorePricesMap: ("+product.getSku()+","+product.getPrice()+")");
							mConsumablesStorePricesMap.put(product.getSku(), product.getPrice());
						}
					}
					
					// Indicate that we can now purchase
					mIsBillingSupported = true;
					
					break;
				case FAILED:
					Log.v(TAG, "doInBackground() got fail response!");
					break;
				default:
					break;
				}

				return null;
			}
		}
		
		private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
			private final String TAG = PurchaseUpdatesAsyncTask.class.getSimpleName();

			@Override
			protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
				PurchaseUpdatesResponse response = params[0];
				Log.v(TAG, "doInBackground() purchaseUpdatesResponse:\n"+response);
				// A response for a user other than the current one is dropped, and returning false
				// skips updateParams.
				if (!compareToCurrentUserData(response.getUserData())) {
					return false;
				}
				
				// Search canceled receipts
				for (Receipt receipt : response.getReceipts()) {
					// Refunds for canceled receipts run before the status check, so they happen
					// even when the request status is FAILED.
					if (receipt.isCanceled()) {
						mMainActivity.log("Canceled receipt for Sku "+ receipt.getSku());
						Log.v(TAG, "doInBackground() canceled receipt - calling onItemPurchaseRefund sku="+receipt.getSku());
						
						AmazonInAppPurchaseService.this.onItemPurchaseRefund(receipt.getSku());
					}
				}
				
				switch (response.getRequestStatus()) {
				case SUCCESSFUL:
					for (Receipt receipt : response.getReceipts()) {
						// Canceled receipts were handled above and are neither restored nor
						// fulfilled.
						if (receipt.isCanceled()) {
							continue;
						}
						
						String sku = receipt.getSku();						
						switch (receipt.getProductType()) {
						case ENTITLED:
							mMainActivity.log("Restore ENTITLED"+sku);
							Log.v(TAG, "doInBackground() success receipt - calling onItemPurchased sku="+sku);
							
							AmazonInAppPurchaseService.this.onItemPurchased(sku);
							break;
						case CONSUMABLE:
						case SUBSCRIPTION:
						default:
							break;
						}
						
						// Fulfillment is reported for each non-canceled receipt of any type,
						// though only ENTITLED ones are marked purchased.
						PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
						printReceipt(receipt);
					}
					
					// Each further page comes back through onPurchaseUpdatesResponse and this task
					// again, always requested without reset.
					AmazonInAppPurchaseService.this.setUserPreferences(RESET_PURCHASE_UPDATES, Boolean.toString(false));
					if (response.hasMore()) {
						mMainActivity.log("Initiating Another Purchase Updates with reset: false");
						PurchasingService.getPurchaseUpdates(false);
					}					
					
					return true;
				case FAILED:
					Log.v(TAG, "Restore Amazon In App Failed");
					break;
				}
				
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				Log.v(TAG, "onPostExecute() updateParams");
				// Runs on the UI thread and refreshes parameters only after a successful page.
				if (result) {
					updateParams();
				}
			}
		}
		
		private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
			private final String TAG = PurchaseAsyncTask.class.getSimpleName();

			@Override
			protected Boolean doInBackground(PurchaseResponse... params) {
				PurchaseResponse response = params[0];
				Log.v(TAG, "doInBackground() purchaseResponse:\n"+response);
				// A purchase by a different user switches users first; setCurrentUser has to run
				// before the preferences lookup so the flag is read from the new user's file.
				if (!compareToCurrentUserData(response.getUserData())) {
					Log.v(TAG, "doInBackground() replacing user data. Old:"+AmazonInAppPurchaseService.this.currentUserData+" new: "+response.getUserData());					
					
					// We replace to a different user
					AmazonInAppPurchaseService.this.setCurrentUser(response.getUserData());
					
					SharedPreferences prefs = getSharedPreferencesForCurrentUser();
					Boolean resetPurchaseUpdates = Boolean.valueOf(prefs.getString(RESET_PURCHASE_UPDATES, "true"));					
					Log.v(TAG, "doInBackground() calling getPurchaseUpdates, resetPurchaseUpdates="+resetPurchaseUpdates);
					PurchasingService.getPurchaseUpdates(resetPurchaseUpdates);				
				}
				
			    // Stays empty when the response carries no receipt.
			    String sku = "";
			    Receipt receipt = response.getReceipt();
			    if (receipt != null) {
			    	sku = receipt.getSku();
			    }
			    
				boolean isFinished = false;				
				switch (response.getRequestStatus()) {
				case SUCCESSFUL:
	
					switch (receipt.getProductType()) {
					case ENTITLED:
						AmazonInAppPurchaseService.this.onItemPurchased(sku);
						
						Log.v(TAG, "doInBackground() onItemPurchased");
						AmazonInAppPurchaseService.this.logAnalyticsForPurchase(sku, AnalyticsService.ANALYTICS_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
						break;
					case CONSUMABLE:
						AmazonInAppPurchaseService.this.logAnalyticsForPurchase(sku, AnalyticsService.ANALYTICS_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
						AmazonInAppPurchaseService.this.logAnalyticsForPurchaseNew();
						saveConsumablePurchaseInformation(sku);
						AmazonInAppPurchaseService.this.logAnalyticsForPurchaseConsumableItem(sku);
						// Only the part after the last underscore goes to the native call; for
						// example, "coins_pack_100" passes "100", and a SKU without underscores
						// passes whole.
						String[] splittedSkuConsumable = sku.split("_");
						(new ActionUtilsWrapperJni()).newPurchase(splittedSkuConsumable[splittedSkuConsumable.length-1]);
						Log.v(TAG, "doInBackground() new ActionUtilsWrapperJni().newPurchase");
						break;
					default:
						break;
					}
					
					printReceipt(receipt);										
					Log.v(TAG, "doInBackground() calling notifyFullfillment");
					PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);					
					isFinished = true;
					break;
	
		        case ALREADY_PURCHASED:
		        	// Uses mSku, the SKU of the pending request, because this status is not read
		        	// from a receipt.
		        	AmazonInAppPurchaseService.this.onItemPurchased(mSku);
		        	Log.v(TAG, "doInBackground() alreadyPurchased");
		        	
		        	isFinished = true;
		            break;
	
		        case INVALID_SKU:
	                // The SKU shown is the one that was requested; isFinished stays false.
	                mMainActivity.showMessageBox("INVALID Product ID", mSku); 
	                break;
	
		        case FAILED:
		            mMainActivity.log("Failed purchase for request");
		            (new ActionUtilsWrapperJni()).inAppPurchaseRefund();
		            Log.v(TAG, "doInBackground() failed. calling ActionUtilsWrapperJni().inAppPurchaseRefund");
		            break;
				}
				
				return isFinished;
			}
		}
		
		private class GetUserDataAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {
			private final String TAG = GetUserDataAsyncTask.class.getSimpleName();
			
			@Override
			protected Boolean doInBackground(UserDataResponse... params) {
				UserDataResponse response = params[0];
				Log.v(TAG, "doInBackground() userDataResponse:\n"+response);
				if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
					UserData userData = response.getUserData();
					AmazonInAppPurchaseService.this.setCurrentUser(userData);
					
					// A HashSet merges the keys of the three maps without duplicates, so product
					// data is requested only for SKUs already known to these maps.
					Set<String> productSkus = new HashSet<String>();
					for (String key : mStorePricesMap.keySet()) {
						productSkus.add(key);
					}
					for (String key : mStoreCurrencySymbols.keySet()) {
						productSkus.add(key);
					}
					for (String key : mConsumablesStorePricesMap.keySet()) {
						productSkus.add(key);
					}
					
					Log.v(TAG, "doInBackground() Calling getProductData");
					PurchasingService.getProductData(productSkus);
				} else {
					Log.v(TAG, "doInBackground() Unable to get user ID.");
					// Returning false skips both updateParams and the purchase-updates request in
					// onPostExecute.
					return false;
				}
				
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				Log.v(TAG, "onPostExecute() result="+result);
				if(result) {
					updateParams();
					
					Context appContext = mMainActivity.getApplicationContext();
					UserData currentUser = getCurrentUserData();
					// Opens the same per-user file as getSharedPreferencesForCurrentUser, named by
					// the current user's text or "default", but through the application context.
					SharedPreferences prefs = appContext.getSharedPreferences(currentUser == null ? "default" : currentUser.toString(), Context.MODE_PRIVATE);
					Boolean resetPurchaseUpdates = Boolean.valueOf(prefs.getString(RESET_PURCHASE_UPDATES, "true"));					
					Log.v(TAG, "onPostExecute() calling getPurchaseUpdaes resetPurchaseUpdates="+resetPurchaseUpdates);
					PurchasingService.getPurchaseUpdates(resetPurchaseUpdates);
				}
			}
		}
	}
}
