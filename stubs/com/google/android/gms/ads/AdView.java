// Stand-in for Google Mobile Ads' banner AdView: a real (empty) ViewGroup; a load answers on the main looper, filled unless
// the ad unit was set to no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

public class AdView extends ViewGroup {
    private String mAdUnitId;
    private AdSize mAdSize;
    private AdListener mAdListener;
    private ResponseInfo mResponseInfo;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean fill = MobileAds.hasFill(mAdUnitId);
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    mResponseInfo = new ResponseInfo();
                    mAdListener.onAdLoaded();
                } else {
                    mAdListener.onAdFailedToLoad(new LoadAdError(3));
                }
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    /**
     * Places no children; the real AdView lays out its ad view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
