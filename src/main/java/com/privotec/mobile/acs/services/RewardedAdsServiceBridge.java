package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsService;

/**
 * Thin wrapper over the SDK RewardedAdsService, fetched on every call. When it is unavailable,
 * queries return false and showAd does nothing.
 */
@Singleton
public class RewardedAdsServiceBridge {

	// returns true if a rewarded video is ready for show
	public boolean isAdReady() {
		RewardedAdsService rewardedAdsService = getRewardedAdsService();
		return rewardedAdsService != null ? rewardedAdsService.isAdReady() : false;
	}

	// shows a rewarded video 
	public void showAd() {
		RewardedAdsService rewardedAdsService = getRewardedAdsService();
		if (rewardedAdsService != null) {
			rewardedAdsService.showAd();
		}
	}

	// returns true if a rewarded video is currently presented.
	public boolean isAdPlaying() {
		RewardedAdsService rewardedAdsService = getRewardedAdsService();
		return rewardedAdsService != null ? rewardedAdsService.isAdPlaying() : false;
	}
	
	private RewardedAdsService getRewardedAdsService() {
		ServiceManager serviceManager = ServiceManager.instance();
		return serviceManager != null ? serviceManager.getRewardedAdsService() : null;
	}
}
