/*
 * Bridges an AdMob custom-event interstitial to the Millennial Media SDK. Each request creates a
 * new MMInterstitial, gives it the key through setApid and fetches it. A RequestListener relays
 * completion, failure and overlay open or close to the AdMob listener. showInterstitial displays
 * the interstitial from the latest request, and destroy drops it.
 */
package com.privotec.mobile.services.customadsadaptors.admob;

import android.app.Activity;
import android.util.Log;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;

public class MillenialInterstitialAdaptor implements CustomEventInterstitial {
	private static final String TAG = MillenialInterstitialAdaptor.class.getSimpleName();
	/**
	 * Replaced on every request, so only the most recent fetch can be displayed.
	 */
	private MMInterstitial interstitial;
    
	@Override
	public void requestInterstitialAd(final CustomEventInterstitialListener listener, Activity activity, String label, String key, MediationAdRequest adrequest, Object customExtra) {
		Log.d(TAG, "requestInterstitialAd site: " + key);

		interstitial = new MMInterstitial(activity);
		MMRequest req = new MMRequest();
		interstitial.setMMRequest(req);
		interstitial.setApid(key);
		interstitial.fetch();
		// Taps and caching are only logged; the other callbacks each map onto one AdMob listener
		// method.
		interstitial.setListener(new RequestListener() {
			  public void onSingleTap(MMAd ad) {
				  Log.d(TAG, "onSingleTap");
			  }
			  public void requestCompleted(MMAd ad) {
				  Log.d(TAG, "requestCompleted");
				  listener.onReceivedAd();
			  } 
			  public void requestFailed(MMAd ad, MMException e) {
				  Log.d(TAG, "requestFailed");
				  listener.onFailedToReceiveAd();
			  }
			  public void MMAdOverlayLaunched(MMAd ad) {
				  Log.d(TAG, "MMAdOverlayLaunched");
				  listener.onPresentScreen();
			  }
			  public void MMAdOverlayClosed(MMAd ad) {
				  Log.d(TAG, "MMAdOverlayClosed");
				  listener.onDismissScreen();
			  }
			  public void MMAdRequestIsCaching(MMAd ad) {
				  Log.d(TAG, "MMAdRequestIsCaching");
			  }
		});
	}
    
	@Override
	public void showInterstitial() {
		Log.d(TAG, "showInterstitial");
		interstitial.display();
	}

	@Override
	public void destroy() {
		Log.d(TAG, "destroy");
		// Only clears the reference, so a new request is needed before showInterstitial can be
		// called again.
		interstitial = null;
	}
}
