/*
 * Adapts a Chartboost wrapper to the Google mobile ads custom interstitial event contract.
 * requestInterstitialAd parses the server parameter, initializes the wrapper and registers this
 * object as its delegate. It then either reports a ready ad at once or asks the wrapper to cache
 * one. Wrapper callbacks are filtered by the stored location and forwarded to the mediation
 * listener on the activity's UI thread. showInterstitial relies on the location set by the last
 * request. onDestroy clears the listener and location and unregisters the delegate, so any later
 * callback returns early.
 */
package com.privotec.customchartboostadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.privotec.publishingsdk.monetization.chartboost.TTChartboost;
import com.privotec.publishingsdk.monetization.chartboost.TTChartboostDelegate;

import java.util.Timer;
import java.util.TimerTask;

public class ChartboostCustomAdapter implements CustomEventInterstitial, TTChartboostDelegate
{
    private static final String TAG = ChartboostCustomAdapter.class.getSimpleName();
    private CustomEventInterstitialListener mListener;
    private String mLocation;
    private Activity mActivity;
    private Timer mTimer;
    
    @Override
    public void requestInterstitialAd(final Context context, final CustomEventInterstitialListener listener, final String serverParameter, final MediationAdRequest mediationAdRequest, final Bundle bundle) {
        Log.v(TAG, "requestInterstitialAd : called. Server params - " + serverParameter);
        this.mListener = listener;
        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        this.mActivity = (Activity)context;
        // expected format: "<first key>;<second key>[;<location>]"
        final String[] serverParams = serverParameter.split(";");
        // Only two or three parts are accepted: "a;b" and "a;b;home" pass, while "a" or "a;b;c;d"
        // fail with an invalid-request error before any init. String.split drops trailing empty
        // parts, so "a;b;" counts as two.
        if (serverParams.length != 2 && serverParams.length != 3) {
            Log.e(TAG, "requestInterstitialAd : failed to parse server response that should contain keys and location. Will not init.");
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        TTChartboost.init(serverParams[0], serverParams[1], this.mActivity);
        TTChartboost.addDelegate(this);
        if (serverParams.length == 2) {
            // Without a third part the location falls back to "default"; with "a;b;home" it
            // becomes "home".
            this.mLocation = "default";
        }
        if (serverParams.length == 3) {
            this.mLocation = serverParams[2];
        }
        // An ad already cached for this location is reported through a one-shot timer 1 ms later
        // and posted to the UI thread, so onAdLoaded fires after this call returns. Any earlier
        // pending timer is cancelled first, so only one report is queued.
        if (TTChartboost.hasInterstitial(this.mLocation)) {
            if (this.mTimer != null) {
                this.mTimer.cancel();
            }
            (this.mTimer = new Timer()).schedule(new TimerTask() {
                @Override
                public void run() {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onAdLoaded();
                        }
                    });
                }
            }, 1L);
        }
        else if (TTChartboost.isCharboostInitialized()) {
            // Not cached but initialized: ask for caching and let didCacheInterstitial report the
            // load. If the wrapper is not yet initialized, nothing more happens here;
            // didInitialize starts caching once it is.
            TTChartboost.cacheInterstitial(this.mLocation);
            return;
        }
    }
    
    @Override
    public void showInterstitial() {
        TTChartboost.showInterstitial(this.mLocation, this);
    }
    
    @Override
    public void onDestroy() {
        this.mListener = null;
        this.mLocation = null;
        TTChartboost.removeDelegate(this);
    }
    
    @Override
    public void onPause() {
    }
    
    @Override
    public void onResume() {
    }
    
    @Override
    public void didClickInterstitial(final String location) {
        // The listener check comes first, so the equals call is skipped after onDestroy nulls both
        // fields. Events for other locations are ignored, as in every callback below.
        if (this.mListener == null || !this.mLocation.equals(location)) {
            return;
        }
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChartboostCustomAdapter.this.mListener.onAdClicked();
                // A click is reported to the listener both as a click and as leaving the
                // application.
                ChartboostCustomAdapter.this.mListener.onAdLeftApplication();
            }
        });
    }
    
    @Override
    public void didCloseInterstitial(final String location) {
    }
    
    @Override
    public void didDisplayInterstitial(final String location) {
        if (this.mListener == null || !this.mLocation.equals(location)) {
            return;
        }
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChartboostCustomAdapter.this.mListener.onAdOpened();
            }
        });
    }
    
    @Override
    public void didCacheInterstitial(final String location) {
        // A cache that completes while a wrapper view is visible is not reported as a new load.
        if (this.mListener == null || TTChartboost.isAnyViewVisible() || !this.mLocation.equals(location)) {
            return;
        }
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChartboostCustomAdapter.this.mListener.onAdLoaded();
            }
        });
    }
    
    @Override
    public void didFailToLoadInterstitial(final String location, final int error) {
        if (this.mListener == null || !this.mLocation.equals(location)) {
            return;
        }
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The wrapper's error code is passed to the listener unchanged.
                ChartboostCustomAdapter.this.mListener.onAdFailedToLoad(error);
            }
        });
    }
    
    @Override
    public void didDismissInterstitial(final String location) {
        if (this.mListener == null || !this.mLocation.equals(location)) {
            return;
        }
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissal, not didCloseInterstitial, is what reports onAdClosed to the listener.
                ChartboostCustomAdapter.this.mListener.onAdClosed();
            }
        });
    }
    
    @Override
    public void didInitialize() {
        // Once the wrapper is initialized, caching starts for the stored location unless an ad is
        // already there.
        if (!TTChartboost.hasInterstitial(this.mLocation)) {
            TTChartboost.cacheInterstitial(this.mLocation);
        }
    }
}
