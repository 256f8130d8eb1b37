// Stand-in for the Chartboost SDK event type (com.chartboost.sdk.events.CacheEvent).
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Interstitial;

public class CacheEvent {
    private final Interstitial ad;

    public CacheEvent(Interstitial ad) { this.ad = ad; }

    public Interstitial getAd() { return ad; }

    public String getAdID() { return ad.getLocation(); }
}
