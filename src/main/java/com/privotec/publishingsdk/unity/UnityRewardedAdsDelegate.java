/*
 * Forwards rewarded-ad state changes to Unity, one empty-payload message per callback. Each
 * message is named after its callback with an "OnRewardedAd" prefix.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.RewardedAdsDelegate;

public class UnityRewardedAdsDelegate implements RewardedAdsDelegate {

    private static final String TAG = "UnityRewardedAdsDelegate";

    @Override
    public void adIsReady() {
        Log.d(TAG, "adIsReady ");
        // Ad availability is signalled by which of the two messages is sent; neither message
        // carries any data.
        UnityUtils.psdkUnitySendMessage("OnRewardedAdIsReady", "");
    }

    @Override
    public void adIsNotReady() {
        Log.d(TAG, "adIsNotReady ");
        UnityUtils.psdkUnitySendMessage("OnRewardedAdIsNotReady", "");
    }

    @Override
    public void adWillShow() {
        Log.d(TAG, "adWillShow ");
        UnityUtils.psdkUnitySendMessage("OnRewardedAdWillShow", "");
    }

    @Override
    public void adDidClose() {
        Log.d(TAG, "adDidClose ");
        UnityUtils.psdkUnitySendMessage("OnRewardedAdDidClose", "");
    }

    @Override
    public void adShouldReward() {
        Log.d(TAG, "adShouldReward ");
        // The reward decision works the same way: OnRewardedAdShouldReward or
        // OnRewardedAdShouldNotReward, with no further data.
        UnityUtils.psdkUnitySendMessage("OnRewardedAdShouldReward", "");
    }

    @Override
    public void adShouldNotReward() {
        Log.d(TAG, "adShouldNotReward ");
        UnityUtils.psdkUnitySendMessage("OnRewardedAdShouldNotReward", "");
    }
}
