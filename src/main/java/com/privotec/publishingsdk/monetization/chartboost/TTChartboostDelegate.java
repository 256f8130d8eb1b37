/*
 * Listener for interstitial events from TTChartboost; every per-ad method receives the location,
 * and load failures also receive an integer error code.
 */
package com.privotec.publishingsdk.monetization.chartboost;

public interface TTChartboostDelegate {
	
	void didInitialize();
	void didFailToLoadInterstitial(String location, int error);
	void didCacheInterstitial(String location);
	void didClickInterstitial(String location);
	void didDisplayInterstitial(String location);
	void didDismissInterstitial(String location);
	void didCloseInterstitial(String location);
}
