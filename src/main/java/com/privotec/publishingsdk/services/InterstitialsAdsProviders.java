/*
 * Contract an interstitial provider fulfils: cache an ad, show it, stop ads.
 */
package com.privotec.publishingsdk.services;

public interface InterstitialsAdsProviders {

    boolean cacheAd();
    void show();
    void stopAds();
}
