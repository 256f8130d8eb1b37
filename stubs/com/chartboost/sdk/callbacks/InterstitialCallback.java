// Stand-in for the Chartboost SDK interstitial callback (com.chartboost.sdk.callbacks.InterstitialCallback).
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.*;

/**
 * Lacks Chartboost's onImpressionRecorded(ImpressionEvent) callback.
 */
public interface InterstitialCallback {
    void onAdDismiss(DismissEvent event);
    void onAdLoaded(CacheEvent event, CacheError error);
    void onAdRequestedToShow(ShowEvent event);
    void onAdShown(ShowEvent event, ShowError error);
    void onAdClicked(ClickEvent event, ClickError error);
}
