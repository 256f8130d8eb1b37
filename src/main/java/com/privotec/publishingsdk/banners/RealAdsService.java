/*
 * Wraps a third-party banner provider behind the AdsService interface. initialize creates the
 * AdsProviders object for the named provider. initBannerAds, which reloadConfiguration runs on the
 * UI thread, creates the provider's ad view and sizes it, and loadAd or requestNewAd then ask the
 * provider for an ad. The provider's callbacks update mAdReady and pass the first completion or
 * failure of each request to the delegate. show and hide attach and detach the ad view in the
 * shared container.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.EcpmProvider;

public class RealAdsService extends AdsService {
    private View mAdView;
    /**
     * Set once the delegate has been told the outcome of the current request; requestNewAd resets
     * it, but loadAd does not.
     */
    private boolean mResponseSent;
    private String mPlacementId;
    final private String mOrientation;

    final private String mClassName;
    public AdsProviders mAdsProviders;

    public RealAdsService(final boolean[] connectivity, final String adkey, final String placementId, final String providerName, final String tag, final String orientation)
    {
        mAdReady = false;
        mAdkey   = adkey;
        mPlacementId = placementId;
        mResponseSent = false;
        // Shared array, so when the owner updates its first element, loadAd sees the change.
        mConnectivity = connectivity;
        mOrientation = orientation;
        mClassName = providerName;

        TAG = tag;
        Log.d(TAG, "adKey: " + this.mAdkey);
    }

    @Override
    public void initialize(final BannersInternalDelegate delegate, final BannersConfiguration config, final PublishingSDKAppInfo appInfo, final BlockingView blockingView, final ViewGroup adContainerLayout, final EcpmProvider ecpmProvider)
    {
        super.initialize(delegate, config, appInfo, blockingView, adContainerLayout, ecpmProvider);
        // Must run before initBannerAds, which uses mAdsProviders.
        mAdsProviders = createAdsProvider(mClassName, appInfo.getActivity(), mAdkey, mOrientation);
    }

    @Override
    public void reloadConfiguration()
    {
        // Creating the ad view touches views, so it is posted to the UI thread.
        this.mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initBannerAds();
            }
        });
    }

    @Override
    protected void initBannerAds()
    {
        super.initBannerAds();
        Activity activity = mAppInfo.getActivity();
        mAdsProviders.setAdKey(mAdkey, mPlacementId);
        mAdView = mAdsProviders.createAdView(new AdsProvidersDelegate()
        {
            @Override
            public void requestCompleted()
            {
                Log.v(TAG, "banners: onBannerReady");
                logAnalytics("Ad Received", false);

                // mAdReady follows every callback, while the delegate hears only the first
                // callback of each request.
                mAdReady = true;

                if (!mResponseSent)
                {
                    mResponseSent = true;
                    mDelegate.onBannerReady(RealAdsService.this);
                }
            }

            @Override
            public void requestFailed() {
                Log.v(TAG, "banners: onBannerFailed");

                mAdReady = false;

                if (!mResponseSent)
                {
                    mResponseSent = true;
                    mDelegate.onBannerFailed(RealAdsService.this);
                }
            }

            @Override
            public void bannerTapped()
            {
                logAnalytics("Ad Click", false);
            }
        });

        // Provider size in dp is converted to pixels, e.g. 320 dp at density 2.0 gives 640 px; the
        // view is pinned top-center, for a RelativeLayout container.
        int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAdsProviders.getWidth(), activity.getResources().getDisplayMetrics());
        int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAdsProviders.getHeight(), activity.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layoutAdParams = new RelativeLayout.LayoutParams(widthPx, heightPx);
        layoutAdParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutAdParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mAdView.setLayoutParams(layoutAdParams);
    }

    @Override
    public boolean loadAd()
    {
        Log.v(TAG, "banners: " + this.getClass().getSimpleName()+  ".loadAd");

        // Fails when initBannerAds has not created a view, or when the first connectivity flag is
        // false.
        if ((null == mAdView) || (false == mConnectivity[0])) {
            Log.v(TAG, "banners: " + this.getClass().getSimpleName()+  ".loadAd return false (not initialized)");
            return false;
        }

        mAdsProviders.requestAd();

        // Re-enables the view that hide disabled.
        mAdView.setEnabled(true);

        Log.v(TAG, "banners: " + this.getClass().getSimpleName()+  ".loadAd return true");

        return true;
    }

    @Override
    public boolean show()
    {
        // Passes the provider's dp size; adAdViewToLayout decides whether the view is attached.
        boolean ret = adAdViewToLayout(mAdView, mAdsProviders.getWidth(), mAdsProviders.getHeight());

        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show return: " + ret);

        return ret;
    }

    @Override
    public void hide()
    {
        if (null != mAdView) {
            // The view is disabled and detached but kept, so loadAd can reuse it.
            mAdView.setEnabled(false);
            if (null != mAdContainerLayout) {
                mAdContainerLayout.removeView(mAdView);
                if (mBlockingView.getParent() == mAdContainerLayout ) {
                    mAdContainerLayout.removeView(mBlockingView);
                }
            }
        }
    }

    @Override
    public void requestNewAd(){
        // Lets the delegate hear the outcome of this new request.
        mResponseSent = false;
        mAdsProviders.requestAd();
        logAnalytics("Ad Request", false);
    }
}
