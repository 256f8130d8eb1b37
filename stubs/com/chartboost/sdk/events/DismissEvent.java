// Stand-in for the Chartboost SDK event type (com.chartboost.sdk.events.DismissEvent).
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Interstitial;

public class DismissEvent {
    private final Interstitial ad;

    public DismissEvent(Interstitial ad) { this.ad = ad; }

    public Interstitial getAd() { return ad; }
}
