/*
 * Runs the banner ad waterfall. Construction builds a priority-ordered list of ad services from
 * the provider configuration, with the house ads service always appended last, and sizes the
 * banner from the screen. show() displays the first ready service on the UI thread and requests a
 * fresh ad from the top of the list. Ready and failed callbacks then either display the ad or move
 * down the list, and a timer re-requests from the top after each display period. Pause, resume and
 * hide cancel or restart that timer under the instance lock. Configuration updates re-read
 * settings and rebuild the list only when the provider array has changed.
 */
package com.privotec.publishingsdk.banners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.EcpmProvider;
import com.privotec.publishingsdk.services.InternalDisableable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the public banner API and the callback target of its own ad services and configuration, so
 * the same instance is passed to each service as its delegate.
 */
public class BannersImpl extends AppLifeCycleDelegate implements Banners, BannersInternalDelegate, BannersConfigurationDelegate,
        Language, InternalDisableable, EcpmProvider {

    protected static final String TAG = BannersImpl.class.getSimpleName();
    /**
     * Configuration key read both at construction and on every update; when false, show() refuses
     * and an update hides any visible banner.
     */
    private static final String SHOW_BANNER_ADS = "showBannerAds";

    protected boolean mShowBannerAds;
    private static final String BANNER_PROVIDER = "bannersProviders";

    /**
     * Static, so the shown state is shared by every instance; the constructor resets it to false.
     */
    protected static boolean mBannerIsShown = false;
    /**
     * Set from the computed banner size class: 90 for large, 60 for medium, 50 otherwise.
     */
    protected int mAdHeight;
    protected PublishingSDKAppInfo mAppInfo;
    protected ViewGroup mLayout;
    protected BannersConfiguration mBannersConfiguration;
    protected HouseAdsService mHouseAdsService;
    protected List<AdsService> mAdsServices;
    /**
     * Milliseconds between timed re-requests; 0 means no timed rotation, and scheduleNewRequest
     * then requests at once or waits for connectivity.
     */
    protected long mAdDisplayTime;
    protected Timer mDisplayAdTimer;
    protected String mOrientation;
    protected String mStore;
    protected BannersDelegate mDelegate;
    protected AdsService mCurrentlyShownAdsService;
    /**
     * One-element array so the receiver's updates are seen by each ad service, which is handed
     * this same array object.
     */
    protected final boolean [] mConnectivity = {false};
    protected String mLocalAdMobKey;
    protected boolean mEnabled;
    protected boolean mBannersPaused;
    /**
     * True from a hide() call until its UI-thread part has run; show() skips displaying while it
     * is set.
     */
    protected boolean mHiding;
    /**
     * Starts empty, so the first initializePriority adds no configured providers; the list is
     * filled from configuration updates.
     */
    protected JSONArray mBannersProvidersConfiguration;
    private BroadcastReceiver mConnReceiver;

    protected BannersImpl(){}

    /**
     * Everything that drives the waterfall is built here. With a MIXED_UNKNOWN audience the
     * configured providers are skipped and only house ads are set up, no connectivity receiver is
     * registered, and mConnectivity stays false.
     */
    protected BannersImpl(PublishingSDKAppInfo appInfo,
                          Map<String, Object> configuration,
                          AppLifeCycleMgr appLifeCycleMgr,
                          ViewGroup activityRootView,
                          String language,
                          String orientation,
                          String store,
                          BannersDelegate delegate) {
        mEnabled = true;
        mHiding = false;
        mBannerIsShown = false;
        mBannersConfiguration = new BannersConfiguration(configuration, appInfo, store, language, orientation, this);
        // Both this instance and its configuration receive lifecycle callbacks such as onResume,
        // onPaused and onDestroy.
        appLifeCycleMgr.register(this);
        appLifeCycleMgr.register(mBannersConfiguration);

        mStore =  store;
        mDelegate = delegate;
        mAppInfo =  appInfo;
        mOrientation = orientation;
        // Default period of 30 seconds until a configuration update supplies adDisplayTime.
        mAdDisplayTime = 30000L;
        mBannersPaused = false;

        mLayout = activityRootView;

        mShowBannerAds = mBannersConfiguration.getBool(SHOW_BANNER_ADS, true);

        mBannersProvidersConfiguration = new JSONArray();
        GlobalData.AudienceMode audienceMode = ((GlobalData) ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode();
        if (audienceMode != GlobalData.AudienceMode.MIXED_UNKNOWN){
            initLocalAdMobKey(configuration);
            initAdsServices(false);
            initConnectivityManager();
        } else {
            initAdsServices(true);
        }
        Log.d(TAG,"PSDK FULL VERSION 4.20.1.937.7");
    }

    protected void initConnectivityManager() {
        // The receiver is kept in mConnReceiver so onDestroy can unregister it; it exists only
        // when this method ran.
        mAppInfo.getActivity().registerReceiver(mConnReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Recomputes availability on every broadcast instead of trusting the intent's
                // extras, then forwards the result to the configuration.
                mConnectivity[0] = Utils.isNetworkAvailable(mAppInfo.getActivity());
                mBannersConfiguration.onConnectivityStateChanged(mConnectivity[0]);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Rebuilds mAdsServices in priority order, initializes each service and sets the banner
     * height, then schedules the house ad load.
     */
    protected void initAdsServices(boolean audienceUnknown) {
        initializePriority(audienceUnknown);
        Utils.BannerSize bannerSize = calculateBannerSize();
        switch (bannerSize) {
            case BannerSizeLarge:
                mAdHeight = 90;
                break;
            case BannerSizeMedium:
                mAdHeight = 60;
                break;
            default:
                mAdHeight = 50;
                break;
        }

        // Removal is collected first and applied after the loop, since removing inside a for-each
        // would throw ConcurrentModificationException.
        List<AdsService> servicesToRemove = new ArrayList<>();
        for(AdsService service : mAdsServices) {
            service.initialize(this, mBannersConfiguration, mAppInfo, createBlockingView(), mLayout, this);
            if (service instanceof RealAdsService){
                RealAdsService realService = ((RealAdsService) service);
                // A real ads service left with null mAdsProviders after initialize is dropped, so
                // later lookups by index only see services that got providers.
                if (realService.mAdsProviders == null) {
                    servicesToRemove.add(service);
                } else {
                    service.getBlockingView().configureView(mBannersConfiguration);
                }
            } else {
                service.getBlockingView().configureView(mBannersConfiguration);
            }
        }

        mAdsServices.removeAll(servicesToRemove);
        loadHouseAds();
    }

    /**
     * Loads the house ad 500 ms later on the UI thread. Each call creates its own Timer, which is
     * not kept or cancelled.
     */
    protected void loadHouseAds(){
        try {
            Timer houseAdTimer = new Timer();
            long MILLI_SEC = 500;
            houseAdTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHouseAdsService.loadAd();
                        }
                    });
                }
            }, MILLI_SEC);
        }catch (Exception e){
            Log.e(TAG,"banners: initAdsServices exception: " + e.getMessage());
        }
    }

    protected Utils.BannerSize calculateBannerSize(){
        return Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation);
    }

    protected BlockingView createBlockingView(){
        return new BlockingView(mAppInfo.getActivity(), mLayout, mOrientation);
    }

    /**
     * Scans the raw construction configuration for the first entry whose provider is "admob"
     * (case-insensitive) and has an adKey, and stores that key. Entries without provider are
     * logged and skipped; a non-array value is ignored; a JSONException stops the scan and keeps
     * whatever was found before it.
     */
    protected void initLocalAdMobKey(Map<String, Object> configuration) {
        try {
            Object configObj = configuration.get(BANNER_PROVIDER);
            if(configObj != null) {
                if(configObj instanceof JSONArray) {
                    JSONArray providers = (JSONArray)configObj;
                    for(int i = 0; i < providers.length(); i++) {
                        JSONObject config = providers.getJSONObject(i);
                        if(!config.has("provider")) {
                            Log.e(TAG, "the provider at index: " + i + " is missing the key: provider");
                            continue;
                        }
                        String provider = config.getString("provider");
                        if(provider.equalsIgnoreCase("admob") && config.has("adKey")) {
                            mLocalAdMobKey = config.getString("adKey");
                            break;
                        }

                    }
                }
            }

        }catch(JSONException e) {
            Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
        }
    }

    /**
     * Uses real metrics, including system decorations, on API 17 and above, and the older
     * getMetrics below that.
     */
    protected DisplayMetrics getMetrics(){
        DisplayMetrics outMetrics = new DisplayMetrics();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
        } else
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics;

    }

    /**
     * Builds the priority list from mBannersProvidersConfiguration in array order. Only entries
     * with provider and a non-empty adKey are passed to addProvider. A JSONException abandons the
     * remaining entries, but house ads are still appended, so the list always ends with
     * mHouseAdsService.
     */
    protected void initializePriority(boolean audienceUnknown){
        mAdsServices = new ArrayList<>();

        if (!audienceUnknown && mBannersProvidersConfiguration != null) {
            try {

                for (int i = 0; i < mBannersProvidersConfiguration.length(); i++) {
                    JSONObject config = mBannersProvidersConfiguration.getJSONObject(i);
                    if (!config.has("provider")) {
                        Log.e(TAG, "the provider at index: " + i + " is missing the key: provider");
                        continue;
                    }

                    String adKey = null;
                    String placementId = null;
                    if (config.has("adKey")) {
                        adKey = config.getString("adKey");
                    }

                    if (config.has("placementid")) {
                        placementId = config.getString("placementid");
                    }

                    JSONObject attributes = config.optJSONObject("attributes");

                    // Example: an entry {"provider":"admob","adKey":""} is skipped here, while
                    // {"provider":"mopub","adKey":"k"} reaches addProvider with a null placementId
                    // if placementid is absent.
                    if (adKey != null && !adKey.isEmpty()) {
                        addProvider(config.getString("provider"), adKey, placementId, attributes);
                    }
                }

            } catch (JSONException e) {
                Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
            }
        }
        createHouseAdsService();
        mAdsServices.add(mHouseAdsService);
    }

    /**
     * Parses a provider string into an array; malformed text raises JSONException.
     */
    protected JSONArray createJSONArray(String providers) throws JSONException {
        return new JSONArray(providers);
    }

    /**
     * Creates the house ads service once; later rebuilds reuse the same instance, so its loaded
     * state survives configuration changes.
     */
    protected void createHouseAdsService(){
        if (mHouseAdsService == null) {
            mHouseAdsService = new HouseAdsService(mStore, mOrientation, this, mAppInfo);
        }
    }

    /**
     * Appends one service for a known provider name, case-insensitive, unless the consent
     * instructor blocks that provider. Unknown names are only logged.
     */
    protected void addProvider(String provider, String adKey, String placementId, final JSONObject attributes){
        ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        if (consentInstructor.shouldBlock(provider)) return;

        if (provider.equalsIgnoreCase("admob")){
            // A null adKey falls back to the key found by initLocalAdMobKey.
            String key = (adKey == null) ? mLocalAdMobKey : adKey;
            mAdsServices.add(createAdMobAdsService(key, attributes));
        } else if(provider.equalsIgnoreCase("mopub")) {
            try {
                // The provider implementation is named by a class-name string here; any exception
                // while creating it is logged and the provider is left out.
                mAdsServices.add(createRealAdsService(adKey, placementId, "com.privotec.publishingsdk.adsproviders.mopub.MoPubAdsProviders", "mopub"));
            } catch (Exception e) {
                Log.e(TAG, "mopub banners was not initialized " + e.getMessage());
            }
        } else {
            Log.e(TAG,"provider: " + provider + " is unknown");
        }
    }

    protected RealAdsService createRealAdsService(String adKey, String placementId, String adsProviders, String provider) {
       // The shared mConnectivity array goes to every service, so all of them read the same
       // connectivity flag.
       return new RealAdsService(mConnectivity, adKey, placementId, adsProviders, provider, mOrientation);
    }

    protected AdMobAdsService createAdMobAdsService(String adKey, JSONObject attributes) {
        return new AdMobAdsService(mConnectivity, adKey, "admob", mOrientation, attributes);
    }

    /**
     * Settings are read on the calling thread, while the waterfall rebuild is posted to the UI
     * thread. The delegate may therefore be told about the update before the rebuild has run.
     */
    @Override
    public void onConfigurationUpdate() {
        Log.v(TAG, "banners: onConfigurationUpdate");
        onConfigurationUpdateReadConfiguration();
        mAppInfo.getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                onConfigurationUpdateLoadWaterfall();
            }
        });

        mDelegate.onBannerConfigurationUpdate();
    }

    protected void onConfigurationUpdateReadConfiguration(){
        mShowBannerAds = mBannersConfiguration.getBool(SHOW_BANNER_ADS, true);
        if(!mShowBannerAds) {
            hide();
        }
        // Example: adDisplayTime 20 gives 20000 ms; a missing key gives 30000 ms.
        mAdDisplayTime = mBannersConfiguration.getInt("adDisplayTime", 30) * 1000;
        // Non-positive periods fall back to 30000 ms, except 0 when exactly one admob provider is
        // configured. Example: 0 with a single keyed admob entry stays 0; 0 with two providers
        // becomes 30000; -5 becomes 30000 in every case.
        if(mAdDisplayTime <= 0 && !(mAdDisplayTime >= 0 && onlyAdMobIsConfigured())) {
            mAdDisplayTime = 30000L;
        }
    }

    protected void onConfigurationUpdateLoadWaterfall()
    {
        // Nothing is rebuilt when the provider array is absent both times or has equal content, so
        // an unchanged update keeps the running services.
        JSONArray oldConfig = mBannersProvidersConfiguration;
        mBannersProvidersConfiguration =  mBannersConfiguration.getJSONArray(BANNER_PROVIDER);
        if (mBannersProvidersConfiguration == null && oldConfig == null) return;
        if (mBannersProvidersConfiguration != null  && oldConfig != null && Utils.compareJsonArrays(mBannersProvidersConfiguration, oldConfig)) return;


        // A visible banner is hidden before the rebuild and shown again afterwards, so it is not
        // left attached to a service that was replaced.
        boolean show = false;
        if (mCurrentlyShownAdsService != null) {
            show = true;
        }

        if (show) {
            hide();
        }

        initAdsServices(false);

        // Every service is configured and reloaded again after the rebuild, including the reused
        // house ads service.
        for (AdsService as : mAdsServices) {
            as.getBlockingView().configureView(mBannersConfiguration);
            as.reloadConfiguration();
        }

        if (show) {
            show();
        }
    }

    /**
     * Counts entries that have provider and a non-empty adKey, and is true only when that count is
     * 1 and the entry is "admob". The check at the top of the loop returns false as soon as any
     * entry follows a counted one. Example: [admob with key] gives true; [admob with key, any
     * entry] gives false; [entry without key, admob with key] gives true.
     */
    public boolean onlyAdMobIsConfigured() {
        Boolean hasAdmobProvider = false;
        int numberOfProviders = 0;
        JSONArray providers = mBannersConfiguration.getJSONArray(BANNER_PROVIDER);
        if (providers != null){
            try {
                for (int i = 0; i < providers.length(); i++) {
                    if (numberOfProviders >= 1) {
                        return false;
                    }
                    JSONObject config = providers.getJSONObject(i);
                    if (!config.has("provider")) continue;
                    String key = null;
                    if (config.has("adKey")) {
                        key = config.getString("adKey");
                    }
                    if (key != null && !key.isEmpty()) {
                        numberOfProviders += 1;
                        String provider = config.getString("provider");
                        if (provider != null && provider.equalsIgnoreCase("admob")) {
                            hasAdmobProvider = true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (numberOfProviders == 1 && hasAdmobProvider) return true;
        return false;
    }
    @Override
    public boolean show() {
        return show(false);
    }
    @Override
    public boolean show(boolean overridesIncognito) {
        if (((GlobalData) ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode() == GlobalData.AudienceMode.MIXED_UNKNOWN){
            Log.v(TAG,"banners: show, Age was not set - will not show banners.");
            return false;
        }
        Log.v(TAG,"banners: show");
        if (!mShowBannerAds) {
            Log.v(TAG,"banners: show return false because mShowBannerAds: false");
            return false;
        }
        if (mBannerIsShown) {
            Log.v(TAG,"banners: show return true because banners is already shown");
            return true;
        }

            // The overridesIncognito argument is not read anywhere in this method.
            if (ServiceManager.instance() != null) {
                if (ServiceManager.instance().getLocationMgr() != null &&
                        ServiceManager.instance().getLocationMgr().isViewVisible()) {
                    Log.v(TAG, "banners: show return false because a location is visible !");
                    return false;
                }

                if (ServiceManager.instance().getRewardedAdsService() != null &&
                        ServiceManager.instance().getRewardedAdsService().isAdPlaying()) {
                    Log.v(TAG, "banners: show return false because a rewarded ad is playing !");
                    return false;
                }
            }

        mAppInfo.getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Displays any ad that is ready now, then asks the top-priority service for a
                // fresh ad; its ready or failed callback continues the waterfall.
                if (!mHiding){
                    displayAd();
                    requestNewAd(0);
                }
            }
        });

        return true;
    }

    /**
     * Ignored while paused or before the service list exists; an index at or past the end of the
     * list is silently skipped.
     */
    protected void requestNewAd(int idx) {
        if (mBannersPaused || mAdsServices == null) {
            Log.d(TAG, "Banners in pause state, not requesting new ad !");
            return;
        }

        Log.v(TAG,"banners: requestNewAd, idx: " + idx);

        if (idx < mAdsServices.size())
            mAdsServices.get(idx).requestNewAd();
    }

    /**
     * Starts the next timed re-request from the top of the list. When paused it only cancels the
     * pending timer, so nothing fires in the background.
     */
    protected void scheduleNewRequest() {
        if (mBannersPaused) {
            //this is locked to adjusting other threads that resume the banners scheduling a new ad
            synchronized (this) {
                if (mDisplayAdTimer != null) {
                    mDisplayAdTimer.cancel();
                    mDisplayAdTimer = null;
                }
                return;
            }
        }
        Log.v(TAG,"banners: scheduleNewRequest");
        // With a period of 0 there is no rotation timer. The request is made at once if connected;
        // otherwise a separate untracked Timer retries after 30 seconds, which hide() and onPaused
        // cannot cancel.
        if (mAdDisplayTime == 0) {
            if (mConnectivity[0]) {
                requestNewAd(0);
            } else {

                //wait for connectivity
                runTimerToRequestNewAd(new Timer(), 30000L);
            }
        }
        else
        {
            //this is locked to adjusting other threads that resume the banners scheduling a new ad
            synchronized (this) {
                // Cancelling the previous timer first keeps at most one tracked rotation timer
                // pending.
                if (mDisplayAdTimer != null) {
                    mDisplayAdTimer.cancel();
                    mDisplayAdTimer = null;
                }
                mDisplayAdTimer = new Timer();
                runTimerToRequestNewAd(mDisplayAdTimer, mAdDisplayTime);
            }
        }
    }

    /**
     * The timer thread only posts the request, so requestNewAd(0) always runs on the UI thread.
     */
    protected void runTimerToRequestNewAd(Timer timer, long runInDelay){
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestNewAd(0);
                        }
                    });
                }
            }, runInDelay);
        }catch (Exception e){
            Log.e(TAG,"banners: runTimerToRequestNewAd exception: " + e.getMessage());
        }
    }

    /**
     * Walks the list in priority order and stops at the first service that is both ready and
     * actually shown. House ads, being last, are only tried after every configured provider was
     * skipped or failed, hence the closing warning.
     */
    protected void displayAd() {
        Log.v(TAG,"banners: displayAd");
        if (mAdsServices == null) {
            return;
        }

        for(AdsService service : mAdsServices){
            if (service.isReady()) {
                Log.v(TAG, "banners: displayAd, " + service.getName() + ", is ready");

                if (showAd(service, false)){

                    Log.v(TAG, "banners: displayAd return true, showing: " + service.getName());

                    return;
                }
                else {
                    Log.v(TAG, "banners: displayAd, failed to show: " + service.getName());
                }
            } else {
                Log.v(TAG, "banners: displayAd, " + service.getName() + " is not ready.");
            }
        }

        Log.w(TAG, "house ads failed to show");
    }

    @Override
    public void hide() {
        // Set before the lock and the post, so a show() runnable queued in the meantime sees it
        // and does not display.
        mHiding = true;
        Log.v(TAG,"banners: hide");
        synchronized (this) {
            if (mDisplayAdTimer != null) {
                mDisplayAdTimer.cancel();
                mDisplayAdTimer = null;
            }
        }
        // The visible service is hidden, and the delegate notified, only on the UI thread; mHiding
        // clears once that has run.
        mAppInfo.getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                Log.v(TAG,"banners: synced hide");
                if (mCurrentlyShownAdsService != null) {
                    mCurrentlyShownAdsService.hide();
                    mDelegate.onBannerHidden();
                    mCurrentlyShownAdsService = null;
                }
                mHiding = false;
            }
        });

        // Cleared at once on the calling thread, so isShown() reports false before the UI-side
        // hide has happened.
        mBannerIsShown = false;
    }

    @Override
    public boolean isBlockingViewNeeded() {
        // Only in landscape with banners enabled, and then decided by the first service in
        // priority order, which is house ads when no provider was added.
        return ( mOrientation.compareToIgnoreCase("landscape") == 0 &&
                mBannersConfiguration.getBool(SHOW_BANNER_ADS, true)
                && mAdsServices.get(0).getBlockingView().showBlockingAdsView());
    }

    @Override
    public void setLanguage(String lowerCaseLanguage) {
        mBannersConfiguration.setLanguage(lowerCaseLanguage);
    }

    @Override
    public float getAdHeight() {
        return mAdHeight;
    }

    @Override
	public void onBannerReady(final AdsService adsService) {
		Log.v(TAG,"banners: onBannerReady: " + adsService.getName());

		if (mBannerIsShown && !mBannersPaused) {
            // Shows immediately when already on the main thread and posts otherwise, since showAd
            // changes views.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()){
                showAd(adsService, true);
            } else {
                mAppInfo.getActivity().runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        showAd(adsService, true);
                    }
                });
            }

			// Rotation restarts only for a positive period; with 0 the current ad stays until
			// another request is made.
			if (mAdDisplayTime > 0) {
				scheduleNewRequest();
			}
		}
	}

    /**
     * Returns true when the service is already current or shows successfully. While disabled it
     * returns false and changes nothing. On success the previous service is hidden only after the
     * new one is shown, so a failure never leaves the slot empty. The background flag is only
     * forwarded to analytics.
     */
    protected boolean showAd(AdsService adsService, boolean background){
        if (mEnabled) {
            Log.v(TAG, "banners: showAd " + adsService.getName());

            if (mCurrentlyShownAdsService == adsService) {
                Log.v(TAG, "banners: showAd " + adsService.getName() + ", is already shown");
                adsService.logAnalytics("Ad Impression", background);
                return true;
            }

            if (adsService.show()){
                adsService.logAnalytics("Ad Impression",background);

                Log.v(TAG, "banners: showAd " + adsService.getName() + " is shown");

                // The delegate hears onBannerShown only on the false-to-true change, not on every
                // rotation.
                if (!mBannerIsShown) {
                    mBannerIsShown = true;
                    Log.v(TAG,"banners: showAd " + adsService.getName() + " is shown, notify application");
                    mDelegate.onBannerShown();
                }

                if (mCurrentlyShownAdsService != null){
                    Log.v(TAG, "banners: showAd " + adsService.getName() + ", is already shown");
                    mCurrentlyShownAdsService.hide();
                }
                mCurrentlyShownAdsService = adsService;

                return true;
            } else if (!mBannerIsShown) { //failed to show the ad
                // When house ads fail with houseAdsMode "disable" and nothing is shown yet, the
                // banner is still marked shown and the delegate is told, so callers see the same
                // outcome as a successful display.
                if(adsService == mHouseAdsService) {
                    String houseAdsMode = mBannersConfiguration.getString("houseAdsMode");
                    if(houseAdsMode != null && houseAdsMode.compareToIgnoreCase("disable") == 0) {
                        //disable mode is set and house ads is not shown therefore we notify as if it's shown
                        mBannerIsShown = true;
                        mDelegate.onBannerShown();
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onBannerFailed(AdsService adsService) {
        Log.v(TAG,"banners: onBannerFailed: " + adsService.getName());

		if (mBannerIsShown && !mBannersPaused) { //failed to show the ad
            if (adsService == mHouseAdsService) {
                scheduleNewRequest();
            } else {
                for(int i = 0; i < mAdsServices.size(); i++) {
                    final AdsService service = mAdsServices.get(i);
                    if (service == adsService) {
                        Log.v(TAG,"banners: onBannerFailed: " + adsService.getName() + ", try to shown next ad, idx: " + (i + 1));
                        // When the next entry is house ads they are shown directly instead of
                        // requested, and rotation is rescheduled.
                        if (mAdsServices.get(i + 1)  == mHouseAdsService) {
                            Log.v(TAG,"banners: no ad is ready, show house ads");

                            if (Looper.getMainLooper().getThread() == Thread.currentThread()){
                                showHouseAdsOnUiThread();
                            } else {
                                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showHouseAdsOnUiThread();
                                    }
                                });
                            }
                            scheduleNewRequest();
                        } else {
                            // Copied into a final local so the posted runnable can read it.
                            final int finalI = i + 1;
                            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestNewAd(finalI);
                                }
                            });
                        }

                    }
                }
            }
        }
    }

    /**
     * The delegate hears onBannerFailed only when even house ads cannot be shown.
     */
    protected void showHouseAdsOnUiThread() {
        if (!showAd(mHouseAdsService,false)) {
            mDelegate.onBannerFailed();
        }
    }

    @Override
    public boolean isShown() {
        return mBannerIsShown;
    }

    @Override
    public boolean isActive() {
        return mBannersConfiguration.getBool(SHOW_BANNER_ADS, true);
    }

    @Override
    public boolean isAlignedToTop() {
        return mBannersConfiguration.getBool("showAdsAtTop", false);
    }

    @Override
    public boolean shouldScaleScene() {
        return mBannersConfiguration.getBool(SHOW_BANNER_ADS, true) && mBannersConfiguration.getBool("scaleScene", false);
    }

    /**
     * The house ads service resumes on every call. A rotation timer is restarted only when this
     * instance had been paused.
     */
    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState, Object payload) {
        mHouseAdsService.onResume();
        if (mBannersPaused == true) {
            mBannersPaused = false;
            scheduleNewRequest();
        }
    }

    @Override
    public void onPaused() {
        mHouseAdsService.onPaused();
        //this is locked to adjusting other threads that resume the banners scheduling a new ad
        synchronized (this) {
            mBannersPaused = true;
            if (mDisplayAdTimer != null) {
                mDisplayAdTimer.cancel();
                mDisplayAdTimer = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receiver exists only when the constructor took the known-audience path, hence the
        // null check.
        if (mConnReceiver != null) {
            mAppInfo.getActivity().unregisterReceiver(mConnReceiver);
        }
    }

    @Override
    public void disable() {
        // Only blocks new displays in showAd; a banner already on screen and any pending timers
        // are left alone.
        mEnabled = false;
    }

    @Override
    public void reset() {
        mEnabled = true;
    }

    @Override
    public float getEcpm() {
        // Falls back to 0 when the configuration has no ecpm value.
        return mBannersConfiguration.getFloat("ecpm", 0);
    }

}
