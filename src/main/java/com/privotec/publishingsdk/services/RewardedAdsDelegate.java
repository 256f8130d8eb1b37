/*
 * Rewarded ad callbacks: readiness changes, show start, close, and the reward decision.
 */
package com.privotec.publishingsdk.services;

public interface RewardedAdsDelegate {
    void adIsReady();
    void adIsNotReady();
    void adWillShow();
    void adDidClose();
    void adShouldReward();
    void adShouldNotReward();
}
