/*
 * Bridges an AdMob custom-event interstitial to the InMobi SDK. requestInterstitialAd first
 * initializes the SDK once per process, then checks the platform level and the SDK's major
 * version. If both checks pass, it builds an IMInterstitial with tagging parameters and a
 * forwarding listener, and starts loading. InMobi callbacks are relayed to the AdMob listener for
 * load result, presentation, dismissal and leaving the app. showInterstitial and destroy work on
 * the interstitial that the last successful request created.
 */
package com.privotec.mobile.services.customadsadaptors.admob;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitialAdaptor implements CustomEventInterstitial {
	private static final String TAG = InMobiInterstitialAdaptor.class.getSimpleName();
	/**
	 * Static, so InMobi.initialize runs only for the first request in the process, using that
	 * request's key; later instances skip it even with other keys.
	 */
	private static Boolean isAppInitialize = false;
	private IMInterstitial adInterstitial;
	
	@Override
	public void destroy() {
		if(adInterstitial != null)
			adInterstitial.destroy();
	}
    
	@Override
	public void requestInterstitialAd(final CustomEventInterstitialListener listener, Activity activity, String label, String key, MediationAdRequest adrequest, Object customExtra) {
    	Log.d(TAG, "requestBannerAd site: " + key);
	    
	    if (!isAppInitialize) {
	    	InMobi.initialize(activity, key);
	        isAppInitialize = true;
	    }
    	
		// Either failed check reports onFailedToReceiveAd and starts no load, leaving
		// adInterstitial as it was.
		if ( Build.VERSION.SDK_INT < 7) {
            Log.e(TAG , "Please Integrate with the SDK version greater than 7");
            listener.onFailedToReceiveAd();
        } else if (!InMobi.getVersion().substring(0,1).equals("4")) {
			Log.e(TAG , "Please integrate with new sdk" + InMobi.getVersion());
			listener.onFailedToReceiveAd();
		}else {
            adInterstitial = new IMInterstitial(activity, key);
            
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("tp", "c_admob_ce");
            paramMap.put("tp-ver", "0.0.0");
            adInterstitial.setRequestParams(paramMap);
            
            adInterstitial.setIMInterstitialListener(new IMInterstitialListener() {
				@Override
				public void onShowInterstitialScreen(IMInterstitial ad) {
					Log.d(TAG, "onShowInterstitialScreen");
					listener.onPresentScreen();
				}
				
				@Override
				public void onLeaveApplication(IMInterstitial ad) {
					Log.d(TAG, "onLeaveApplication");
					listener.onLeaveApplication();
				}
				
				@Override
				public void onInterstitialLoaded(IMInterstitial ad) {
					Log.d(TAG, "onInterstitialLoaded");
					listener.onReceivedAd();
				}
				
				@Override
				public void onInterstitialInteraction(IMInterstitial ad,
						Map<String, String> map) {
					Log.d(TAG, "onInterstitialInteraction");
				}
				
				@Override
				public void onInterstitialFailed(IMInterstitial ad, IMErrorCode errorCode) {
					Log.d(TAG, "onInterstitialFailed");
					listener.onFailedToReceiveAd();
				}
				
				@Override
				public void onDismissInterstitialScreen(IMInterstitial ad) {
					Log.d(TAG, "onDismissInterstitialScreen");
					listener.onDismissScreen();
				}
			});
            Log.d(TAG, "requestInterstitialAd loadInterstitial");
            adInterstitial.loadInterstitial();
    	}
	}
    
	@Override
	public void showInterstitial() {
		Log.d(TAG, "showInterstitial state: " + adInterstitial.getState());
		// When the state is not READY the call only logs, and the AdMob listener gets no callback.
		if(adInterstitial.getState() == IMInterstitial.State.READY) {
    		adInterstitial.show();
		} else {
			Log.e(TAG, "showInterstitial ad not ready state: " + adInterstitial.getState());
		}
	}
}
