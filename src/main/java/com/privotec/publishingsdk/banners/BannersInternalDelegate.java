/*
 * Callback pair that reports whether a given ads service's banner became ready or failed.
 */
package com.privotec.publishingsdk.banners;

public interface BannersInternalDelegate {
    void onBannerReady(AdsService adsService);
    void onBannerFailed(AdsService adsService);
}
