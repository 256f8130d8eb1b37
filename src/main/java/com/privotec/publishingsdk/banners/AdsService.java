/*
 * Base class for one banner source, holding the delegate, configuration, app info, container,
 * blocking view and readiness flags that initialize sets. Subclasses implement configuration
 * reload, loading, requesting, showing and hiding. This class supplies analytics logging,
 * attaching an ad view to the container on the UI thread with top or bottom placement, and
 * creating an AdsProviders instance by class name through reflection. initialize must run before
 * the other methods, since they read the fields it sets.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.EcpmProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

public abstract class AdsService  {

    /**
     * Also serves as the source name from getName and as the analytics value; logAnalytics does
     * nothing while it is null.
     */
    protected String TAG;

    protected PublishingSDKAppInfo mAppInfo;
    protected boolean mShown;
    protected ViewGroup mAdContainerLayout;
    protected BlockingView mBlockingView;
    /**
     * The caller's array, shared by reference; subclasses read element 0 as the connectivity flag.
     */
    protected boolean[] mConnectivity;
    protected boolean mAdReady;
    /**
     * Network name set by subclasses after a load; when it is null, impression analytics use TAG
     * in lower case.
     */
    protected String mAdNetwork;
    protected BannersInternalDelegate mDelegate;
    protected BannersConfiguration mConfig;
    /**
     * Copied from the activity's resources on the first attach and reused afterwards.
     */
    private DisplayMetrics mDisplayMetrics;
    /**
     * Blocking-view layout fetched once and reused for every later attach.
     */
    private ViewGroup.MarginLayoutParams mBlockingViewlParams;
    protected String mAdkey;

    private EcpmProvider mEcpmProvider;
    
    public void initialize(BannersInternalDelegate bannersInternalDelegate, BannersConfiguration config, PublishingSDKAppInfo appInfo, BlockingView blockingView, ViewGroup adContainerLayout, EcpmProvider ecpmProvider){
        mShown = false;
        mDelegate = bannersInternalDelegate;
        mConfig = config;
        mAppInfo = appInfo;
        mBlockingView = blockingView;
        mAdContainerLayout = adContainerLayout;
        // Cleared so display metrics are read again on the next attach after re-initialization.
        mDisplayMetrics = null;
        mEcpmProvider = ecpmProvider;
    }
    
    public BlockingView getBlockingView(){
        return mBlockingView;
    }
    
    public abstract void reloadConfiguration();
    /**
     * Empty hook; subclasses build their views here after calling through.
     */
    protected void initBannerAds(){
    }

    public boolean isReady() {
        return mAdReady;
    }
    
    public String getName(){
        return TAG;
    }


    public abstract boolean loadAd();
    public abstract void requestNewAd();
    public abstract boolean show();
    public abstract void hide();
    
    /**
     * Logs nothing for HouseAdsService, a null event or a null TAG. The mediation event goes out
     * for any event except an 'Ad Impression' without showSuccess, and impressions also carry
     * adProvider. A successful impression also sends an adShow record with fixed banner counters
     * and the eCPM from mEcpmProvider.
     */
    public void logAnalytics(String event, boolean showSuccess) {
        JSONObject complexEvent;
        if (event != null && TAG != null && !(this instanceof HouseAdsService)) {
            try {
                // Example: 'Ad Impression' with showSuccess false sends nothing here, while 'Ad
                // Request' sends {'Ad Request': TAG} with no adProvider.
                if (!event.equals("Ad Impression") || showSuccess) {
                    complexEvent = new JSONObject();
                    complexEvent.put(event,
                            TAG);
                    if (ServiceManager.instance().getAnalytics() != null) {
                        if (event.equals("Ad Impression")
                                && mAdNetwork != null) {
                            complexEvent.put("adProvider",
                                    mAdNetwork);
                        } else if(event.equals("Ad Impression")){
                            complexEvent.put("adProvider",
                                    TAG.toLowerCase());                            
                        }
                        ServiceManager.instance().getAnalytics().logEvent(
                                Analytics.ANALYTICS_TARGET_TT_ANALYTICS,
                                "TT Mediation Banner Ads", complexEvent, false, true);
                    }
                } 
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the first try, so a failure there does not stop this record.
            if (event.equals("Ad Impression") && showSuccess) {
                JSONObject jo;
                try {
                    jo = new JSONObject();
                    jo.put("platform", "ANDROID");
                    jo.put("adProvider", mAdNetwork != null ? mAdNetwork : TAG.toLowerCase());
                    jo.put("adProviderVersion", "NA");
                    jo.put("adType", "BANNERS");
                    jo.put("adStatus", "SHOWN");
                    jo.put("rvShown", 0);
                    jo.put("interShown", 0);
                    jo.put("bannerShown", 1);
                    jo.put("location", "NA");
                    // mEcpmProvider comes from initialize; an exception here is caught and logged
                    // below, and the record is not sent.
                    jo.put("ecpm", mEcpmProvider.getEcpm());

                    if (ServiceManager.instance().getAnalytics() != null) {
                        ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adShow", jo, false, true);
                    }
                }catch(Exception e){
                    Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -"+e.toString());
                }
            }
        }

    }
    
    protected boolean adAdViewToLayout(final View adView, final int  customeWidht, final int customeHeight) {
        // On the main thread the attach runs now and its result is returned; from any other thread
        // it is posted and true is returned without waiting.
        boolean isRunningOnMainThread = (Looper.getMainLooper().getThread() == Thread.currentThread()); 
        if(isRunningOnMainThread){
            return adAdViewToLayoutOnUiThread(adView, customeWidht, customeHeight);
        }
        
        mAppInfo.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                adAdViewToLayoutOnUiThread(adView, customeWidht, customeHeight);
            }
        });
        
        return true;
    }
    
    
    /**
     * Returns false only when there is no container; every other path, including a caught
     * exception, returns true.
     */
    protected boolean adAdViewToLayoutOnUiThread(View adView, int customeWidth, final int customeHeight) {
        
        try {
            if(mDisplayMetrics == null) {
                mDisplayMetrics = new DisplayMetrics();
                mDisplayMetrics.setTo(mAppInfo.getActivity().getResources().getDisplayMetrics());
            }
            // Example: 320x50 dp at density 2.0 becomes 640x100 px; the int cast drops any
            // fraction.
            int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, customeHeight, mDisplayMetrics);
            int widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, customeWidth, mDisplayMetrics);
    
            ViewGroup.MarginLayoutParams params = null;
            if (mAdContainerLayout == null) {
                return false;
            }
            
            if (mAdContainerLayout instanceof RelativeLayout) {
                params = new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
                // showAdsAtTop defaults to false, so ads sit at the bottom unless configured
                // otherwise; both cases are centred horizontally.
                if(mConfig.getBool("showAdsAtTop", false)){
                    ((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
                else{
                    ((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
                ((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.CENTER_HORIZONTAL);
            }

            // For a FrameLayout the chosen vertical gravity is combined with CENTER.
            if (mAdContainerLayout instanceof FrameLayout) {
                params = new FrameLayout.LayoutParams(widthInPixels, heightInPixels);
                if(mConfig.getBool("showAdsAtTop", false)){
                    ((FrameLayout.LayoutParams)params).gravity = Gravity.TOP;
                }
                else{
                    ((FrameLayout.LayoutParams)params).gravity = Gravity.BOTTOM;
                }
                ((FrameLayout.LayoutParams)params).gravity |= Gravity.CENTER;
            }
            
            // Any other container gets full width and wrapping height instead of the computed
            // size.
            if(params == null) {
                params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
    
            // The blocking view is added before the ad view, so the ad view is drawn above it.
            if(mBlockingView.showBlockingAdsView()){
                if(mBlockingViewlParams == null) { 
                    mBlockingViewlParams = mBlockingView.getLayoutParams(mAppInfo.getActivity(), true);
                }
                // The parent checks keep repeated calls from adding either view twice.
                if (mBlockingView.getParent() == null) {
                    mAdContainerLayout.addView(mBlockingView, mBlockingViewlParams);
                }
            }
    
            if (adView.getParent() == null) {
                mAdContainerLayout.addView(adView, params);
                if(!Utils.isKindle()){
                    // The near-opaque alpha is skipped on Kindle devices.
                    adView.setAlpha(0.99f);
                }
                
            }
        } catch(Exception e) {
            Log.e(TAG, "adAdViewToLayoutOnUiThread exception " + e.getMessage());
        }
        return true;
    }

    /**
     * Loads className and calls its declared (Activity, String, String) constructor, even a
     * non-public one. It logs and returns null on any lookup or construction failure. The result
     * is cast to AdsProviders, so a class of another type throws ClassCastException.
     */
    protected AdsProviders createAdsProvider(String className, Activity act, String key, String extraParams) {
        Class<?> adsServiceProviderClass;
        try {
            adsServiceProviderClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG,
                    Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
            return null;
        }

        Constructor<?> adsServiceProviderClassConstructor;
        try {
            adsServiceProviderClassConstructor = adsServiceProviderClass.getDeclaredConstructor(Activity.class, String.class, String.class);
            adsServiceProviderClassConstructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG,
                    Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            return null;
        } catch (SecurityException e) {
            Log.e(TAG,
                    Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            return null;
        }

        Object instance = null;
        try {
            instance = adsServiceProviderClassConstructor.newInstance(act, key, extraParams);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,
                    Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            Log.e(TAG,
                    Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            return null;
        } catch (InstantiationException e) {
            Log.e(TAG,
                    Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG,
                    Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        }
        return (AdsProviders) instance;
        
    }
}
