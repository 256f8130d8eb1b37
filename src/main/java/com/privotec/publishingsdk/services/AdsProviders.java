/*
 * Ad provider contract: builds an ad view for a delegate, reports its size, takes key settings and
 * requests ads.
 */
package com.privotec.publishingsdk.services;

import android.view.View;

public interface AdsProviders {

    View createAdView (AdsProvidersDelegate delegate);
    int getWidth();
    int getHeight();
    void setAdKey (String requestedKey, String keyValue);
    void requestAd ();
}
