/*
 * Checks a purchase token against a remote receipt validation service and reports the result both
 * to analytics and to the caller's delegate. The settings (active flag, timeout, fallback answers,
 * account) come from the purchaseValidation configuration section. They are read at construction
 * and again on every configuration fetch. validateReceiptAndReport answers on the caller's thread
 * for any early rejection. Otherwise it builds a base64 receipt and posts it on a new background
 * thread, so the delegate may be called from that thread. A server reply counts only if its
 * nonce_alt matches a hash of the request's nonce.
 */
package com.privotec.publishingsdk.services;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseValidationImpl implements ConfigurationFetcherDelegate, PurchaseValidation{

	/**
	 * Request timeout in seconds, multiplied by 1000 for the HTTP call, so the default 30.0
	 * becomes 30000 ms.
	 */
	private float mTimeoutInterval;
	/**
	 * Result handed straight to the delegate, with no analytics, when the service is switched off.
	 */
	private boolean mResponseInCaseServiceNotActive;
	/**
	 * Result given to the delegate when the server does not answer with status 200.
	 */
	private boolean mResponseInCaseServerFailure;
	private boolean mActive;
	/**
	 * Chooses the endpoint in getServerUrl; null gives the default endpoint.
	 */
	private String mAccount;

	public static final String PSDK_RESPONSE_IN_CASE_SERVER_FAILURE = "responseInCaseServerFailure";
	public static final String PSDK_RESPONSE_IN_CASE_SERVICE_NOT_ACTIVE = "responseInCaseServiceNotActive";
	public static final String PSDK_PURCHASE_VALIDATION_ACCOUNT = "account";
	public static final String PSDK_PURCHASE_VALIDATION_ACTIVE = "active";
	public static final String PSDK_PURCHASE_VALIDATION_SERVER_TIMEOUT_INTEVAL = "timeoutInterval";
	public static final String TAG = PurchaseValidationImpl.class.getSimpleName();
	
	private final PublishingSDKAppInfo 	mAppInfo;
	private final String mStore;
	private final ConfigurationFetcherHelper mConfigurationFetcher;
	
	/**
	 * Mapped to the analytics status strings yes, no and no response in sendAnalyticsAndNotify.
	 */
	private enum ValidationStatus{
		RECEIPT_VALID,
		RECEIPT_INVALID,
		RECEIPT_UNKNOWN		
	};
	
	public PurchaseValidationImpl(PublishingSDKAppInfo appInfo, String store, Map<String, Object> filterData){
		mAppInfo = appInfo;
		mStore= store;
		mConfigurationFetcher = new ConfigurationFetcherHelper( filterData, "purchaseValidation");
		// Settings are loaded before this object registers as a delegate, so the fields already
		// hold values when the first fetch callback arrives.
		configure();		
		ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
	}
	
	/**
	 * Rereads every setting under the instance lock. Missing keys fall back to active true, a
	 * 30-second timeout, a server-failure answer of false and a not-active answer of true.
	 */
	private void configure(){
		synchronized (this) {
			mResponseInCaseServerFailure = mConfigurationFetcher.getBool(PSDK_RESPONSE_IN_CASE_SERVER_FAILURE, false);
			mActive = mConfigurationFetcher.getBool(PSDK_PURCHASE_VALIDATION_ACTIVE, true);
			mTimeoutInterval = mConfigurationFetcher.getFloat(PSDK_PURCHASE_VALIDATION_SERVER_TIMEOUT_INTEVAL, 30.0f);
			mResponseInCaseServiceNotActive = mConfigurationFetcher.getBool(PSDK_RESPONSE_IN_CASE_SERVICE_NOT_ACTIVE, true);
			mAccount = mConfigurationFetcher.getString(PSDK_PURCHASE_VALIDATION_ACCOUNT);
		}		
	}
	
	@Override
	public void onConnectivityChanged() {
		
	}
	
	@Override
	public void onConfigurationFetched(boolean sucess) {
		configure();
	}
	
	@Override
	public void validateReceiptAndReport(	final PurchaseValidationDelegate delegate,
										 	final String purchaseToken,
										 	final String price,
										 	final String currency,
										 	final String productId){
		// The early exits run in this order: inactive service, store other than google, missing
		// product id, missing token. Each one answers the delegate directly, puts NA in place of a
		// null price or currency, and skips analytics.
		if(mActive == false){
			Log.e(TAG, "validateReceiptAndReport active = false. will not validate.");
			// Only this exit reports a configurable result; every other early exit reports false.
			delegate.validationResponse(price != null ? price : "NA", currency != null ? currency : "NA" , productId != null ? productId : "NA", mResponseInCaseServiceNotActive) ;
			return;
		}		
		if(mStore.equals("google")== false){
			Log.e(TAG, "validateReceiptAndReport store = " + mStore + ",will not validate.");
			delegate.validationResponse(price != null ? price : "NA", currency != null ? currency : "NA" , productId != null ? productId : "NA", false) ;
			return;
		}
		if(productId == null || productId.isEmpty()){
			Log.e(TAG, "validateReceiptAndReport missing in productId - will not validate.");
			delegate.validationResponse(price != null ? price : "NA", currency != null ? currency : "NA" , "NA", false) ;
			return;
		}
		if(purchaseToken == null || purchaseToken.isEmpty()){
			Log.e(TAG, "validateReceiptAndReport missing in purchaseToken - will not validate.");
			// productId is known to be non-empty here, so it is passed on without the NA
			// substitution.
			delegate.validationResponse(price != null ? price : "NA", currency != null ? currency : "NA" , productId, false) ;
			return;
		}
		
		// wrap the purchase token in the receipt format sent to the validation service
		String tmpJsonString = "{\"json\":\"{\\\"orderId\\\": \\\"\\\","
											+ "\\\"packageName\\\":\\\"" + mAppInfo.getAppId() +"\\\","
											+ "\\\"productId\\\":\\\"" + productId + "\\\","
											+ "\\\"purchaseTime\\\":0,"
											+ "\\\"purchaseState\\\":0,"
											+ "\\\"purchaseToken\\\":\\\"" + purchaseToken + "\\\"}\","
										 + "\"signature\":\"\",\"developerPayload\":\"\"}";
		
		// Base64-encoded without line breaks and then turned back into a String. If the charset
		// lookup fails, receipt stays null and the delegate gets false.
		String receipt = null;
		try {
			receipt = new String(Base64.encode(tmpJsonString.getBytes(), 0, tmpJsonString.length(), Base64.NO_WRAP), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "validateReceiptAndReport failed to encode purchaseToken - err: " + e.getLocalizedMessage());
		}
		if(receipt == null){
			Log.e(TAG, "validateReceiptAndReport failed to encode purchaseToken - will not validate.");
			delegate.validationResponse(price != null ? price : "NA", currency != null ? currency : "NA" , productId, false) ;
			return;
		}
		final String encodedReceipt = receipt;
		Thread validateThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					HttpConnector hc = new HttpConnector();
					JSONObject dataToSend = new JSONObject();
					dataToSend.put("receipt", encodedReceipt);
					dataToSend.put("platform", "Android");
					dataToSend.put("iapBundleId", productId);
					dataToSend.put("appBundleId", mAppInfo.getAppId());
					dataToSend.put("dontSendSubscriptionStart", true);
					// A fresh random nonce for each request; the reply must echo its hash as
					// nonce_alt to be accepted.
					String nonce = UUID.randomUUID().toString();
					dataToSend.put("nonce", nonce);
					// The user id comes from the shared user data service and is sent as NA when
					// it is not yet known.
					String ttID = ServiceManager.instance().getUserData().getUserId();
					dataToSend.put("ttID", ttID != null ? ttID : "NA");
					Pair<Integer, String> result = hc.postData(getServerUrl(), dataToSend.toString(), (int)(mTimeoutInterval * 1000f), false);
					// A null result or any status other than 200 reports RECEIPT_UNKNOWN with the
					// configured server-failure answer and no revenue.
					if(result == null || result.first != 200){
						Log.e(TAG, "validateReceiptAndReport Error from validation service code: " + (result != null ? result.first : "none"));
						sendAnalyticsAndNotify(ValidationStatus.RECEIPT_UNKNOWN, mResponseInCaseServerFailure, price,currency,productId, delegate, false);
						return;
					}
					JSONObject response = new JSONObject(result.second);
					Log.v(TAG, "validateReceiptAndReport Recevied receponse form validation service: " + response.toString());

					// getString throws JSONException when the key is absent. That lands in the
					// catch below and reports the receipt as invalid.
					String nonceAlt = response.getString("nonce_alt");
					// Example: nonce abc gives the base tt-abc, and the reply must carry exactly
					// the value Utils.SHA256 returns for that string.
					String nonceAltBase = "tt-" + nonce;
					String expectedNonceAlt = Utils.SHA256(nonceAltBase);
					if(nonceAlt != null && expectedNonceAlt != null && nonceAlt.equals(expectedNonceAlt)){
						// Only a matching nonce together with verified true reports valid and
						// revenue. Every other path falls through to the invalid report at the
						// end.
						if(response.getBoolean("verified")){
							Log.v(TAG, "validateReceiptAndReport: verified");
							sendAnalyticsAndNotify(ValidationStatus.RECEIPT_VALID,true, price,currency,productId, delegate, true);
							return;
						}
						else{
							// A missing error key also throws here and ends in the same invalid
							// report.
							String error = response.getString("error");
							if(error != null){
								Log.e(TAG, "validateReceiptAndReport verification failed err: " + error);
							}
						}
					}else{
						Log.e(TAG, "validateReceiptAndReport response did not come from authenticate server");
					}
				} catch (JSONException e) {
					Log.e(TAG, "failed to validate purchase due to internal error");
					e.printStackTrace();
				}
				// Reached after a failed nonce check, an unverified receipt or a JSON error;
				// reports RECEIPT_INVALID with false and no revenue.
				Log.e(TAG, "validateReceiptAndReport reciept invalid, validation failed");
				sendAnalyticsAndNotify(ValidationStatus.RECEIPT_INVALID, false, price,currency,productId, delegate, false);
			}
		});
		validateThread.start();
	}

	/**
	 * Three account names, compared without regard to case, each pick their own endpoint; any
	 * other account, or null, uses the default.
	 */
	private String getServerUrl() {
		String url = "https://default-rvs.validation.example/check";
		if(mAccount != null){
			if(mAccount.equalsIgnoreCase("PrivoTec")){
				url = "https://main-rvs.validation.example/check";
			}else if(mAccount.equalsIgnoreCase("Coco Play")){
				url = "https://play-rvs.validation.example/check";
			}else if(mAccount.equalsIgnoreCase("Sunstorm")){
				url = "https://storm-rvs.validation.example/check";
			}
		}
		Log.d(TAG, "getServerUrl return " + url);
		return url;
	}
	
	/**
	 * Analytics is optional: when none is registered, only the delegate is called. The delegate
	 * gets the given values unchanged, unlike the early exits, which substitute NA.
	 */
	private void sendAnalyticsAndNotify(ValidationStatus status, boolean valid, String price, String currency, String productId, PurchaseValidationDelegate delegate, boolean shouldReportRevenue){
		AnalyticsExt analytics = (AnalyticsExt) ServiceManager.instance().getAnalytics();
		if(analytics != null){
			String statusStr = null;
			switch (status) {
			case RECEIPT_VALID:
				statusStr = "yes";
				break;
			case RECEIPT_INVALID:
				statusStr = "no";
				break;
			case RECEIPT_UNKNOWN:
				statusStr = "no response";
				break;
			default:
				statusStr = "unknown";
				break;
			}
			analytics.reportPurchaseStatus(price, currency, productId, statusStr);
			// Only the verified-receipt path passes true here.
			if(shouldReportRevenue){
				analytics.reportValidPurchase(price, currency, productId);
			}
		}		
		delegate.validationResponse(price, currency, productId, valid);		
	}

}
