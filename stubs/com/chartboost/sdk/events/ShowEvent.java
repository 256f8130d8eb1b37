// Stand-in for the Chartboost SDK event type (com.chartboost.sdk.events.ShowEvent).
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Interstitial;

public class ShowEvent {
    private final Interstitial ad;

    public ShowEvent(Interstitial ad) { this.ad = ad; }

    public Interstitial getAd() { return ad; }
}
