/*
 * Rewarded ad queries for readiness and playback, plus a show request.
 */
package com.privotec.publishingsdk.services;

public interface RewardedAdsService {
    boolean isAdReady();
    boolean showAd();
    boolean isAdPlaying();
}
