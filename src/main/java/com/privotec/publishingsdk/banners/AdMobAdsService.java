/*
 * Wraps a Google Mobile Ads AdView as one banner source for the banners layer. initialize sets up
 * the SDK and the child-directed flag. reloadConfiguration then decides whether the server
 * refreshes ads and builds the AdView on the UI thread through initBannerAds. loadAd and
 * requestNewAd send requests built by createAdRequest with consent and content-rating extras, and
 * the AdView listener reports ready or failed to the delegate once per request, tracked by
 * mResponseSent. show and hide attach and detach the view through the base class, and the unity
 * variants run them on the UI thread while blocking the caller until they finish.
 */
package com.privotec.publishingsdk.banners;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.EcpmProvider;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdMobAdsService extends AdsService {
    
    /**
     * True only when adDisplayTime is 0 and AdMob is the sole configured provider; then every load
     * failure reaches the delegate, not just the first one per request.
     */
    private boolean mRefreshAdsByServer;
    /**
     * Set once the delegate has been told ready or failed for the current request; requestNewAd
     * clears it so that request's outcome is reported.
     */
    private boolean mResponseSent;

    private final String mOrientation;
    
    /**
     * Limits click analytics to one 'Ad Click' per loaded ad; it is cleared on each load and each
     * failure.
     */
    private boolean mClickReported;

    private AdView mAdView;
    /**
     * Chosen in initBannerAds; show reads its width and height in dp to size the view, so show
     * relies on initBannerAds having run first.
     */
    private AdSize mAdSize;
    
    //constructors
    public AdMobAdsService(boolean[] connectivity, String adKey, String tag, String orientation, JSONObject extraParams){
        // connectivity is kept as the caller's array itself, so loadAd sees later changes to
        // element 0.
        mAdReady = false;
        mAdkey = adKey;
        mResponseSent = false;
        mConnectivity = connectivity;
        TAG = tag;
        mOrientation = orientation;
        mClickReported = false;
    }
    
    @Override
    public void initialize(BannersInternalDelegate delegate, BannersConfiguration config, PublishingSDKAppInfo appInfo, BlockingView blockingView, ViewGroup adContainerLayout, EcpmProvider ecpmProvider) {
        super.initialize(delegate, config, appInfo, blockingView, adContainerLayout, ecpmProvider);
        // The completion callback is empty, so nothing here waits for SDK initialization before
        // requests are made.
        MobileAds.initialize(appInfo.getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Rebuilds the global request configuration from the current one, changing only the
        // child-directed tag derived from the audience mode.
        MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder().setTagForChildDirectedTreatment(getTagForChildDirectedTreatment()).build());
    }
    
    /**
     * Returns 1 for the CHILDREN or MIXED_CHILDREN audience mode and 0 for any other mode, read
     * from the shared GlobalData.
     */
    private int getTagForChildDirectedTreatment(){
        GlobalData.AudienceMode actualAudienceMode = ((GlobalData) ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode();
        int result = (actualAudienceMode == GlobalData.AudienceMode.CHILDREN || actualAudienceMode == GlobalData.AudienceMode.MIXED_CHILDREN) ? 1 : 0;
        Log.v(TAG, "AdmobAdsProvider addExtrasToRequest tagForChildDirectedTreatment - " + (result != 0 ? "YES" : "NO"));
        return result;
    }

    @Override
    public void reloadConfiguration(){
        // A missing adDisplayTime defaults to 30, so server refresh is off unless the
        // configuration sets it to exactly 0.
        mRefreshAdsByServer = mConfig.getInt("adDisplayTime", 30) == 0;
        if(mRefreshAdsByServer){
            // Server refresh stays on only when the banners service reports AdMob as the sole
            // provider; a missing banners service counts as not.
            if(!onlyAdMobIsConfigured()){
                mRefreshAdsByServer = false;
            }
        }
        // The view is built on the UI thread, so the rebuild is posted rather than run here; the
        // new AdView replaces any previous one in mAdView.
        mAppInfo.getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                initBannerAds();
            }
        });
    }
    
    private boolean onlyAdMobIsConfigured(){
        BannersImpl bannersService = (BannersImpl) ServiceManager.instance().getBanners();
        if(bannersService != null){
            return bannersService.onlyAdMobIsConfigured();
        }
        return false;
    }

    @Override
    protected void initBannerAds() {
        super.initBannerAds();
        mAdView = new AdView(mAppInfo.getActivity());
        mAdView.setAdUnitId(mAdkey);
        
        // Maps the computed size class to a fixed AdSize: large to LEADERBOARD, medium to
        // FULL_BANNER, any other value to BANNER.
        Utils.BannerSize bannerSize = Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation);
        switch (bannerSize) {
            case BannerSizeLarge:
                mAdSize = AdSize.LEADERBOARD;
                break;
            case BannerSizeMedium:
                mAdSize = AdSize.FULL_BANNER;
                break;
            default:
                mAdSize = AdSize.BANNER;
                break;
        }
        
        mAdView.setAdSize(mAdSize);
        // Stays disabled until loadAd enables it; hide disables it again.
        mAdView.setEnabled(false);
        mAdView.setAdListener(new AdListener()
        {
            
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.v(TAG, "banners: AdMobAdsService onBannerFailed");
                mAdReady = false;
                mClickReported = false;
                // Failures after the first response are dropped unless server refresh is on, in
                // which case every failed refresh reaches the delegate.
                if((!mResponseSent) || mRefreshAdsByServer){
                    mResponseSent = true;
                    mDelegate.onBannerFailed(AdMobAdsService.this);
                }
            }

            @Override
            public void onAdLoaded() {
                logAnalytics("Ad Received", false);
                Log.v(TAG, "banners: AdMobAdsService onBannerReady name: " + mAdView.getResponseInfo().getMediationAdapterClassName());
                mClickReported = false;
                mAdReady = true;
                // Records which mediation adapter served the ad, so impression analytics can name
                // that network instead of TAG.
                mAdNetwork = Utils.convertAdmobMedName(mAdView.getResponseInfo().getMediationAdapterClassName());
                // Only the first load after a request is reported; later automatic refreshes just
                // update readiness and the network name.
                if(!mResponseSent){
                    mResponseSent = true;
                    mDelegate.onBannerReady(AdMobAdsService.this);
                }   
            }

            @Override
            public void onAdOpened() {
                // Repeated opens of the same ad log no further clicks until the next load or
                // failure clears the flag.
                if(!mClickReported) {
                    logAnalytics("Ad Click", false);
                    mClickReported = true;
                }
            }
        });
    }

    @Override
    public boolean loadAd() {
        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd");
        // Needs initBannerAds to have created the view and connectivity element 0 to be true;
        // otherwise nothing is requested and false is returned.
        if((mAdView != null) && (mConnectivity[0] == true)){
            mAdView.setEnabled(true);
            AdRequest adRequest = createAdRequest();
            
            mAdView.loadAd(adRequest);
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return true");
            return true;
        }
        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return false (not initialized)");
        return false;
    }

    @Override
    public boolean show() {
        if(mShown){
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show already shown");
            return true;
        }
        // Takes the base-class result; off the main thread that result is true as soon as the
        // attach is posted, before it has run.
        mShown = adAdViewToLayout(mAdView, mAdSize.getWidth(), mAdSize.getHeight());
        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show return: " + mShown);

        return mShown;
    }

    /**
     * Blocks the calling thread until show has run on the UI thread, then returns its result; an
     * interrupt gives false.
     */
    public boolean unityShow() {
        // A one-element list lets the anonymous Runnable hand its result back to this method.
        final ArrayList<Boolean> ret = new ArrayList<Boolean>();
        ret.add(false);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Here this is the Runnable, the same monitor the caller waits on, so notify wakes
                // it; the caller holds that lock until wait releases it, so the task cannot notify
                // before the caller waits.
                synchronized (this) {
                    ret.set(0, show());
                    this.notify();
                }
            }
        };

        synchronized (r) {
            mAppInfo.getActivity().runOnUiThread(r);
            try {
                r.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                ret.set(0, false);
            }
        }

        Log.d(TAG, "unityShow return with " + ret.get(0).toString());
        return ret.get(0);
    }
    
    /**
     * Extras are added only when needed, and the bundle is attached only if at least one of the
     * three below was set.
     */
    private AdRequest createAdRequest(){
        AdRequest.Builder builder = new AdRequest.Builder();
        ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        consentInstructor.setConsentToAllProviders(false);

        Bundle bundle = null;
        String tag = ((GlobalData) ServiceManager.instance().getGlobalData()).getAdmobFilteringTag();
        if(tag != null){
            bundle = new Bundle();
            bundle.putString("max_ad_content_rating", tag);
        }
        
        // npa set to 1 asks the ads SDK for non-personalized ads when consent for admob is not
        // given.
        if(!consentInstructor.shouldConsent("admob")){
            if(bundle == null) {
                bundle = new Bundle();
            }
            Log.v(TAG, "createAdRequest npa - 1");
            bundle.putString("npa", "1");
        }

        if(consentInstructor.isUAMode()){
            if(bundle == null) {
                bundle = new Bundle();
            }
            Log.v(TAG, "createAdRequest tag_for_under_age_of_consent - true");
            bundle.putBoolean("tag_for_under_age_of_consent", true);
        }

        if(bundle != null) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }

        return builder.build();
    }

    @Override
    public void hide() {
        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide");
        if(mAdView != null){
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide mWebView != null");

            // Disabled before removal; loadAd re-enables it on the next load.
            mAdView.setEnabled(false);
        
            if(mAdContainerLayout != null){
                mAdContainerLayout.removeView(mAdView);
                // The blocking view is removed only when this container is still its parent, so
                // one attached elsewhere is left alone.
                if(mBlockingView.getParent() == mAdContainerLayout){
                    Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide remove mBlockingView from layout");
                    mAdContainerLayout.removeView(mBlockingView);
                }
            }
        }
        // Reset even when there is no view, so the next show attaches again.
        mShown = false;
    }

    /**
     * Same blocking handoff as unityShow without a result; after an interrupt it returns while
     * hide may still be pending on the UI thread.
     */
    public void unityHide() {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    hide();
                    this.notify();
                }
            }
        };

        synchronized (r) {
            mAppInfo.getActivity().runOnUiThread(r);
            try {
                r.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void requestNewAd() {
        // Does nothing before initBannerAds has created the view.
        if(mAdView == null) {
            return;
        }

        logAnalytics("Ad Request", false);
        // Cleared so the listener reports this request's outcome; unlike loadAd, this path neither
        // checks connectivity nor enables the view.
        mResponseSent = false;
        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".requestNewAd");
        AdRequest adRequest = createAdRequest();
        mAdView.loadAd(adRequest);
    }

}
