/*
 * Forwards each rewarded-ad callback from the publishing SDK to a new
 * RewardedAdsDelegateWrapperJni instance, created for that single call. When the ad closes, it
 * first asks the activity to reapply its orientation and then forwards the callback.
 */
package com.privotec.mobile.acs.services;

import com.privotec.publishingsdk.services.RewardedAdsDelegate;

public class AppRewardedAdsDelegate implements RewardedAdsDelegate {

    private BaseActivity mainActivity;

    public AppRewardedAdsDelegate(BaseActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
    
    @Override
    public void adIsReady() {
        new RewardedAdsDelegateWrapperJni().adIsReady();
    }
    @Override
    public void adIsNotReady() {
        new RewardedAdsDelegateWrapperJni().adIsNotReady();
    }
    @Override
    public void adWillShow() {
        new RewardedAdsDelegateWrapperJni().adWillShow();
    }
    @Override
    public void adDidClose() {
        // Orientation is restored before the native side hears about the close, so the native
        // handler runs with the activity's orientation already reapplied.
        mainActivity.setOrientation();
        new RewardedAdsDelegateWrapperJni().adDidClose();

    }
    @Override
    public void adShouldReward() {
        new RewardedAdsDelegateWrapperJni().adShouldReward();
    }
    @Override
    public void adShouldNotReward() {
        new RewardedAdsDelegateWrapperJni().adShouldNotReward();
    }
}
