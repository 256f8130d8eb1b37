/*
 * Decides whether and by which ad source a pop-up is shown at each named location. A downloaded
 * rules script is asked both whether a location may show and which source should serve it.
 * Configuration is read at construction and on every onConfigurationFetched: it rebuilds
 * per-location LocationData and per-source location sets, and queues a zip download of the script
 * on a single background thread; until the script text sits in mJSCode, no location is ready.
 * Sources report load, failure, shown, closed and click events back through the callback methods,
 * which log analytics, restore the banner and forward each event to the DelegateSyncMgr with the
 * attributes saved by show(). Counters such as shows, reports, the time-interval index and the
 * last display time flow back to the script through serialize().
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.DelegateSyncMgr;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.monetization.None;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.InternalDisableable;
import com.privotec.publishingsdk.services.JSExecutor;
import com.privotec.publishingsdk.services.LocationMgrAttributes;
import com.privotec.publishingsdk.services.LocationMgrInternal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the lifecycle manager and the configuration fetcher in its constructor.
 * The monitor of this instance guards mJSCode and is held by initConfiguration,
 * downloadJSExtension and rewardedAdWasShown while they rebuild or walk mLocations; it is also the
 * object notified when the sessionStart location loads or fails.
 */
public class LocationMgrImpl extends AppLifeCycleDelegate implements LocationMgrInternal, LocationInternalDelegate, ConfigurationFetcherDelegate, InternalDisableable {
    /**
     * Location handled specially: its first load is timed and announced once per flag reset, and
     * showing it records the session number sent to the rules script.
     */
    public static final String LOCATION_SESSION_START = "sessionStart";
    public static final String TAG = LocationMgrImpl.class.getSimpleName();

    /**
     * Per-location state built from one entry of the configuration's "locations" object; it is
     * recreated on every rebuild, so shows and reports restart at zero whenever initConfiguration
     * finds a locations object.
     */
    private class LocationData {
        /**
         * Ordered fallback list of source names; entry 0 is the one getLocalSource and
         * isLocationConfigured use.
         */
        public final List<String> source;
        /**
         * Number of reportLocation calls since this location was last shown, sent to the script as
         * locationReportCount.
         */
        public Integer reports;
        /**
         * Times this location was shown, sent per location as locationShows and summed by
         * rewardedAdWasShown.
         */
        public int shows;
        /**
         * A forced location skips the enable and readiness gates in isLocationReadyJS, keeps its
         * full source list, survives disable(), and counts toward neither the interval sequence,
         * the last display time nor report counts.
         */
        public final boolean force;

        public LocationData(JSONArray source, boolean force) {
            this.force = force;
            this.source = new ArrayList<String>();
            // An entry that cannot be read as a string is logged and skipped, so the list may end
            // up shorter than the array, or empty.
            for (int sourceIdx = 0; sourceIdx < source.length(); sourceIdx++) {
                try {
                    this.source.add(source.getString(sourceIdx));
                }
                catch (JSONException e) {
                    Log.e(TAG, "failed to parse source name for location, exception: " + e.getMessage());
                }
            }
            this.reports = 0;
            this.shows = 0;
        }

        public String getSource() {
            // Null when no source name was parsed for the location.
            if (this.source.isEmpty()) return null;

            return this.source.get(0);
        }

        public void removeSource() {
            // Never removes the last name: ["promotionPage","interstitial"] becomes
            // ["interstitial"] after one shown event and then stays that way.
            if (this.source.size() <= 1) return;

            this.source.remove(0);
        }
    }

    /**
     * Wraps the "locationMgr" configuration section, read for enable, javascriptUrl, locations,
     * timeIntervalSequence and the rewardedVideos flags, and serialized whole into the script's
     * input.
     */
    protected ConfigurationFetcherHelper mConfigurationFetcher;

    /**
     * Key used both in the configuration and in LocalStorage; the stored value is the url of the
     * last script that downloaded and unpacked, compared with the configured one to decide whether
     * to download again.
     */
    protected static final String JS_CONFIG_KEY = "javascriptUrl";
    protected static final String JS_FILE_NAME = "location_rules.js";
    /**
     * Appended to the app cache directory; the folder is cleared before every download, so only
     * the current script's files remain.
     */
    protected static final String JS_CACHE_PATH = "/ttpsdk/locMgr";

    /**
     * Section whose two flags decide what rewardedAdWasShown resets.
     */
    protected static final String RV_CONFIG_KEY = "rewardedVideos";
    protected static final String RV_RESET_TIME_KEY = "resetTimeBetweenPopups";
    protected static final String RV_RESET_COUNTER_KEY = "resetPopupDisplayCounter";

    /**
     * Source implementations keyed by name; the name returned by the script's getNextSource is
     * looked up here, so an unregistered name means no source.
     */
    protected Map<String, Source> mSources;
    /**
     * Locations absent from this map are treated as unknown by every public method.
     */
    protected Map<String, LocationData> mLocations;
    protected PublishingSDKAppInfo mAppInfo;
    protected AppLifeCycleMgr mAppLifeCycleMgr;
    protected Banners mBanners;
    protected DelegateSyncMgr mDelegate;

    /**
     * Attributes returned by the last successful show(), passed on to onShown, onShowFailed and
     * onClosed and zeroed after a close or a failure.
     */
    protected long mAttributes;
    /**
     * Whether a banner was visible when show() hid it, so a close or show failure can bring it
     * back.
     */
    protected boolean mBannerIsShown;
    /**
     * True from a successful show() until onClosed or onShowFailed; while set, show() refuses
     * every location.
     */
    protected boolean mIsLocationVisible;
    protected boolean mEnable;
    protected boolean mPurchaseAd;//while set, enable() has no effect
    /**
     * Construction time; set to -1 once the first sessionStart cache time is logged, so that event
     * is logged only once.
     */
    protected long mStartTime;
    /**
     * Time of the last non-forced close, or of a rewarded ad when resetTimeBetweenPopups is set;
     * -1 until then, which serialize passes on as "never displayed".
     */
    protected long mLastDisaplyTime;
    /**
     * Session number seen when sessionStart was last shown; -1 until it has been shown.
     */
    protected long mLastSessionStartSeenSessionNumber;
    protected boolean mCheckLevel;
    /**
     * Gate in isLocationReadyJS: no location is ready before the first onConfigurationFetched, nor
     * after a new session or restart clears it.
     */
    protected boolean mIsOnConfigurationFetchedCalled;
    /**
     * Single thread, so script downloads run one after another in submission order.
     */
    protected ExecutorService mExecutionPool;
    protected String mJSUrl;
    /**
     * Script text; null until loaded from the cache or a download, and cleared while a new
     * download runs. Read and written under this instance's lock.
     */
    protected String mJSCode;
    protected boolean mIsPsdkReady;
    protected boolean mIsClosedByBackButton;
    /**
     * True while no sessionStart load has been announced; the first announcement clears it.
     */
    protected boolean mNotifyWhenSessionStartIsReady;
    /**
     * Sent to the script; set to 1 by rewardedAdWasShown and back to 0 on a new session.
     */
    protected int mRewardedVideoShowCount;
    /**
     * Index into the configured timeIntervalSequence, advanced per non-forced show and capped at
     * length minus one.
     */
    protected int mTimeIntervalSequenceIndex;
    protected int mTimeIntervalSquenceLength;
    protected boolean mResetTimeBetweenPopups;
    protected boolean mResetCounterPopups;

    protected LocationMgrImpl() {}

    /**
     * The "none" source is registered before initConfiguration so it receives its location sets,
     * and the fetcher delegate is added only after the first configuration pass; locations stay
     * unready until a fetch callback because mIsOnConfigurationFetchedCalled starts false.
     */
    protected LocationMgrImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AppLifeCycleMgr appLifeCycleMgr, DelegateSyncMgr delegate) {
        this.mAppInfo = appInfo;
        this.mDelegate = delegate;
        this.mBannerIsShown = false;
        this.mSources = new HashMap<String, Source>();
        this.mLocations = new HashMap<String, LocationData>();
        this.mAttributes = 0;
        this.mConfigurationFetcher = new ConfigurationFetcherHelper(config, "locationMgr");
        this.mIsLocationVisible = false;
        this.mNotifyWhenSessionStartIsReady = true;
        this.mBanners = ServiceManager.instance().getBanners();
        this.mStartTime = Utils.now();
        this.mLastDisaplyTime = -1;
        this.mCheckLevel = false;
        this.mLastSessionStartSeenSessionNumber = -1;
        this.mIsClosedByBackButton = false;
        this.mAppLifeCycleMgr = appLifeCycleMgr;
        this.mAppLifeCycleMgr.register(this);
        this.mEnable = true;
        this.mPurchaseAd = false;
        this.mIsClosedByBackButton = false;
        this.mExecutionPool = Executors.newSingleThreadExecutor();
        this.mIsPsdkReady = false;
        mIsOnConfigurationFetchedCalled = false;
        this.mRewardedVideoShowCount = 0;

        Source noneSource = new None(appInfo);
        this.addSource("none", noneSource);

        this.initConfiguration(true);

        Log.d(TAG, "PSDK FULL VERSION 4.20.1.937.7");

        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }

    protected void addSource(String key, Object instance) {
        // The instance is cast to Source and given its key as name, so getAttributes and analytics
        // see the same name the script returns.
        Source source = (Source) instance;
        source.setName(key);
        this.mSources.put(key, source);
    }

    /*
        Disables the service and keeps it disabled until reset().
        Every location that is not forced is reported as failed.
     */
    @Override
    public void disable() {
        // Must run before mPurchaseAd is set: enable() ignores its argument while that flag is
        // true, so the reverse order would leave the service enabled.
        enable(false);
        mPurchaseAd = true;
        // Each non-forced location is failed with its current script-chosen source; forced ones
        // keep working because isLocationReadyJS lets them past the enable check.
        for (String location : mLocations.keySet()) {
            if (mLocations.get(location).force == false) {
                onLocationFailed(location, PublishingSDKErrors.PSDK_LOCATIONMGR_SERVICE_IS_DISABLED_ERROR, getSource(location));
            }
        }
    }

    @Override
    public void reset() {
        // Clearing the flag first lets the following enable() take effect; the configured "enable"
        // value, default true, is restored.
        mPurchaseAd = false;
        enable(mConfigurationFetcher.getBool("enable", true));
    }

    @Override
    public long isLocationReady(String location) {
        // Returns 0 when not ready, otherwise the attribute bits; unless the location is forced,
        // it also needs the readiness flag set by onPsdkReady.
        return isLocationReadyJS(location, false);
    }

    @Override
    public boolean isViewVisible() {
        return this.mIsLocationVisible;
    }

    @Override
    public boolean isLocationConfigured(String location) {
        // True only when the service is enabled, the location is known, its first source name
        // exists and is not "interstitial" in any case, and the chosen source (by the script when
        // loaded, otherwise the first configured name) exists and reports itself enabled. Forced
        // locations get no exception here.
        if (!mEnable) { return false; }

        LocationData data = mLocations.get(location);
        if (data == null) {
            return false;
        }

        String sourceName = data.getSource();

        if ((sourceName == null) || (sourceName.compareToIgnoreCase("interstitial") == 0)) {
            return false;
        }

        Source source;
        if (mJSCode != null) {
            source = this.getSource(location);
        }
        else {
            source = this.getLocalSource(location);
        }

        if (source == null) {
            return false;
        }

        return source.isEnabled();
    }

    protected void callOnShownFailedInBG(String location) {
        final String finalLocation = location;
        // The failure callback runs on a new thread, so it never reaches the delegate from inside
        // show()'s own call; the source argument is 0L, not a Source.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationMgrImpl.this.onShowFailed(finalLocation, (long) 0);
            }
        }).start();
    }

    @Override
    public long show(final String location) {
        LocationData data = mLocations.get(location);

        // Refusals in order: another location on screen, unknown location, rewarded ad playing,
        // location not ready, no chosen source or the source's show() returning false. Every
        // refusal but the first also fires onShowFailed on another thread.
        if (this.mIsLocationVisible) {
            Log.d(TAG, "show: location " + location + " cant be shown because one of the location is allready in view");
            return 0;
        }

        if (data == null) {
            Log.e(TAG, "location - " + location + " was called to show, although it is not exist in the configuration - will not show location.");
            callOnShownFailedInBG(location);
            return 0;
        }
        if (ServiceManager.instance().getRewardedAdsService() != null &&
                ServiceManager.instance().getRewardedAdsService().isAdPlaying()) {
            Log.d(TAG, "show: location " + location + " cant be shown because RV is playing");

            callOnShownFailedInBG(location);
            return 0;
        }

        if (isLocationReady(location) == 0) {
            callOnShownFailedInBG(location);
            return 0;
        }
        // The script's getNextSource is asked again here, and the source it names now is the one
        // asked to show.
        Source source = getSource(location);

        if (source == null || !source.show(location)) {
            callOnShownFailedInBG(location);
            return 0;
        }

        ((DelegateSyncMgr) ServiceManager.instance().getDelegateSync()).removeMethodCall("LocationMgrDelegate",
                "onClosed",
                location);

        // For sessionStart the current session number is stored and later sent to the script as
        // lastSessionStartSessionNumber.
        if (location != null && (location.compareTo(LOCATION_SESSION_START) == 0)) {
            mLastSessionStartSeenSessionNumber = ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();
        }
        // The banner's visibility is saved before hiding it; onClosed and onShowFailed show it
        // again only if it had been visible.
        if (this.mBanners != null) {
            this.mBannerIsShown = this.mBanners.isShown();
            if (mBannerIsShown) {
                this.mBanners.hide();
            }
        }
        mIsLocationVisible = true;

        // Forced shows count neither toward the source's appearances nor toward the interval
        // sequence.
        if (!data.force) {
            source.incrementTotalNumOfAppearancesInSession(source.getName());

            // advance through the timeIntervalSequence until its last entry
            if (mTimeIntervalSquenceLength > (mTimeIntervalSequenceIndex + 1)) {
                // With a sequence of length 3 the index goes 0, 1, 2 and stays at 2; with no
                // sequence configured the length is 0 and the index never moves.
                mTimeIntervalSequenceIndex++;
            }
        }

        // The show count rises and the report count restarts, so the script sees only reports made
        // since this show.
        data.shows++;
        data.reports = 0;
        // Saved so the later onShown, onShowFailed and onClosed callbacks forward the same
        // attributes.
        mAttributes = this.getAttributes(source, location);
        return mAttributes;
    }

    /**
     * Starts from LOCATION_MGR_ATTR_NO_SOURCE and ORs in SOURCE_EXIST plus PLAYING_MUSIC for
     * "interstitial" and the other name compared with it, SOURCE_EXIST for promotionPage, and
     * PLAYING_MUSIC as well when that page is a video. Any other name, such as "none", keeps only
     * the starting bits.
     */
    protected long getAttributes(Source source, String location) {
        long result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        if (source == null) { return result; }

        if ((source.getName().compareTo("chartboost") == 0) || (source.getName().compareTo("interstitial") == 0)) {
            result |= LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST | LocationMgrAttributes.LOCATION_MGR_ATTR_PLAYING_MUSIC;
        }

        else if (source.getName().compareTo("promotionPage") == 0) {
            if (source.isVideo(location)) {
                result |= LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST | LocationMgrAttributes.LOCATION_MGR_ATTR_PLAYING_MUSIC;
            }
            else {
                result |= LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST;
            }
        }

        return result;
    }

    @Override
    public void enable(boolean enable) {
        // Ignored while mPurchaseAd is set, so after disable() only reset() can enable again.
        if (mPurchaseAd == false) {
            this.mEnable = enable;
        }
    }

    @Override
    public void onLocationLoaded(String location, Object source) {
        Log.d(TAG, "onLocationLoaded " + location);
        LocationData data = mLocations.get(location);
        if (data == null) { return ; }

        Source loadedSource = getSource(location);
        if (loadedSource == null) { return; }

        // A load reported by a source other than the one the script now picks is dropped unless
        // the picked source is itself ready, in which case the picked source's attributes are
        // announced.
        if ((loadedSource != source) && (loadedSource.isLocationReady(location) == false)) { return ; }

        // Only the first sessionStart load after the flag is set is timed and announced; later
        // ones return here until onConfigurationFetched sets the flag again. notify() wakes one
        // thread waiting on this instance's monitor.
        if (location != null && location.equals(LocationMgrImpl.LOCATION_SESSION_START)) {
            if (mNotifyWhenSessionStartIsReady == false) { return ; }

            this.logSessionStartCacheTime(getSourceName(source));
            mNotifyWhenSessionStartIsReady = false;
            synchronized (this) {
                notify();
            }
        }

        // Without the script, or when the service is disabled and the location is not forced, the
        // load is turned into a failure with the disabled error.
        if ((mEnable == false && data.force == false) || (mJSCode == null)) {
            mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_LOCATIONMGR_SERVICE_IS_DISABLED_ERROR);
        }
        else {
            mDelegate.onLocationLoaded(location, this.getAttributes(getSource(location), location));
        }
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object source) {
        Log.d(TAG, "onLocationFailed " + location);
        LocationData data = mLocations.get(location);
        if (data == null) { return ; }

        Source failedSource = this.getSource(location);

        if (failedSource == null) {
            //so we dont have a source, however we might want to use the local source for the force location
            failedSource = this.getLocalSource(location);
        }

        if (failedSource != null) {
            // A forced location whose chosen or fallback source is still ready is reported as
            // loaded; the failure below still follows when the failing source is that same source.
            if (data.force == true && failedSource.isLocationReady(location) == true) {
                mDelegate.onLocationLoaded(location, getAttributes(failedSource, location));
            }

            // If the chosen source differs from the failing one and is ready, the failure is
            // swallowed. When no source can be found at all, nothing reaches the delegate.
            if ((failedSource != source) && (failedSource.isLocationReady(location))) { return ; }

            boolean isSessionStart = (location != null && location.equals(LocationMgrImpl.LOCATION_SESSION_START)) ? true : false;
            // A sessionStart failure also wakes a waiting thread, while the not-yet-announced flag
            // is left unchanged.
            if (isSessionStart == true) {
                synchronized (this) {
                    notify();
                }
            }
            mDelegate.onLocationFailed(location, error);
        }
    }

    @Override
    public void onShown(String locationName, Object source) {
        String type;
        LocationData data = mLocations.get(locationName);
        if (data != null) {
            // Non-forced locations drop their first fallback name, so the next local choice moves
            // on; the last name is never removed.
            if (!data.force) {
                data.removeSource();
            }
            type = getSourceName(source);

            // The impression is logged twice: to the internal targets through logAnalytics and as
            // the uiInteraction event built below.
            logAnalytics("Location Manager Pop Ups - Impression", "location", locationName, "source", type);

            try {
                JSONObject uiInteractionData = new JSONObject();
                uiInteractionData.put("UIAction", "Location Manager Pop Ups - Impression");
                uiInteractionData.put("UILocation", locationName);
                uiInteractionData.put("UIName", type);
                uiInteractionData.put("UIType", "Popup");
                uiInteractionData.put("platform", "ANDROID");

                if (ServiceManager.instance().getAnalytics() != null) {
                    ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA,
                            "uiInteraction",
                            uiInteractionData,
                            false,
                            true);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Forwarded even for unknown locations, with the attributes saved by show().
        mDelegate.onShown(locationName, mAttributes);
    }

    @Override
    public void onShowFailed(String location, Object source) {
        // Mirrors the close path: the banner hidden by show() comes back, the view is marked free,
        // and the saved attributes are forwarded before being zeroed.
        if (this.mBannerIsShown) {
            this.mBanners.show(true);
        }
        mIsLocationVisible = false;
        mDelegate.onShowFailed(location, mAttributes);
        mAttributes = 0;
    }

    @Override
    public void onClosed(String location, Object source) {
        String sourceName;

        Source sourceLib = null;
        // Only a real Source can report a back-button close; otherwise the previous value of
        // mIsClosedByBackButton stays.
        if (source instanceof Source) {
            sourceLib = (Source) source;
        }

        if (sourceLib != null) {
            mIsClosedByBackButton = sourceLib.isClosedByBackButton();
        }

        mIsLocationVisible = false;
        if (mBannerIsShown) {
            this.mBanners.show(true);
        }

        LocationData data = mLocations.get(location);
        if (data != null) {
            // Only non-forced closes restart the time-since-last-popup clock that serialize
            // reports.
            if (!data.force) {
                this.mLastDisaplyTime = Utils.now();
            }
            sourceName = getSourceName(source);

            try {
                JSONObject uiInteractionData = new JSONObject();
                uiInteractionData.put("UIAction", "Location Manager Pop Ups - Close");
                uiInteractionData.put("UILocation", location);
                uiInteractionData.put("UIName", sourceName);
                uiInteractionData.put("UIType", "Popup");
                uiInteractionData.put("platform", "ANDROID");

                if (ServiceManager.instance().getAnalytics() != null) {
                    // Promotion page closes end the uiInteraction event through endLogEvent, while
                    // other sources log a new event.
                    if (sourceName.equals("promotionPage")) {
                        ServiceManager.instance().getAnalytics().endLogEvent("uiInteraction", uiInteractionData);
                    }
                    else {
                        ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA,
                                "uiInteraction",
                                uiInteractionData,
                                false,
                                true);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The delegate receives the attributes from show() before they are zeroed.
        mDelegate.onClosed(location, mAttributes);
        mAttributes = 0;

        // After the close, if the source the script now picks is already ready, the location is
        // announced again through onLocationLoaded and its checks.
        if (data != null) {
            Source latestSource = getSource(location);
            if ((latestSource != null) && (latestSource.isLocationReady(location))) {
                onLocationLoaded(location, latestSource);
            }
        }
    }

    @Override
    public void onClicked(String locationName, Object source) {
        LocationData data = mLocations.get(locationName);

        // Clicks on unknown locations are not logged, and unlike the other callbacks nothing is
        // forwarded to the delegate.
        if (data != null) {
            String type;
            type = getSourceName(source);

            logAnalytics("Location Manager Pop Ups - Click", "location", locationName, "source", type);

            try {
                JSONObject uiInteractionData = new JSONObject();
                uiInteractionData.put("UIAction", "Location Manager Pop Ups - Click");
                uiInteractionData.put("UILocation", locationName);
                uiInteractionData.put("UIName", type);
                uiInteractionData.put("UIType", "Popup");
                uiInteractionData.put("platform", "ANDROID");

                if (ServiceManager.instance().getAnalytics() != null) {
                    ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA,
                            "uiInteraction",
                            uiInteractionData,
                            false,
                            true);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onConfigurationFetched(boolean serverUpdated) {
        // Passing false means a configuration without javascriptUrl disables the service instead
        // of falling back to the stored url.
        this.initConfiguration(false);

        // From here on isLocationReadyJS may report locations ready.
        this.mIsOnConfigurationFetchedCalled = true;
        this.enable(mConfigurationFetcher.getBool("enable", true));
        // The first source, in map iteration order, that is ready for sessionStart is announced
        // directly when enabled and not yet announced, and the method returns with the flag
        // cleared.
        for (Map.Entry<String, Source> pair : this.mSources.entrySet()) {
            Source source = pair.getValue();
            if (this.mEnable && mNotifyWhenSessionStartIsReady && source.isLocationReady(LocationMgrImpl.LOCATION_SESSION_START)) {
                logSessionStartCacheTime(pair.getKey());
                mNotifyWhenSessionStartIsReady = false;
                mDelegate.onLocationLoaded(LocationMgrImpl.LOCATION_SESSION_START, this.getAttributes(this.mSources.get(pair.getKey()), LocationMgrImpl.LOCATION_SESSION_START));
                return;
            }
        }
        // Otherwise the flag is set, so the next sessionStart load is announced by
        // onLocationLoaded, even if one was already announced earlier.
        mNotifyWhenSessionStartIsReady = true;
    }

    protected void logSessionStartCacheTime(String source) {
        long diff;
        long now;
        String duration;

        if (mStartTime <= 0) { return; }

        now = Utils.now();
        diff = (now - mStartTime);
        // Elapsed time, in Utils.now() units, is capped as text: a difference of 45 gives "45",
        // one of 300 gives "120+". Setting mStartTime to -1 makes the early return fire on every
        // later call.
        duration = diff <= 120 ? Long.toString(diff) : "120+";
        mStartTime = -1;
        logAnalytics("start session pop up cache - post launch", "cache_time", duration, "source", source);
    }

    protected void logAnalytics(String event, String key1, String val1, String key2, String val2) {
        // Builds a two-key object such as {"location": ..., "source": ...} and logs it to the
        // internal targets only when analytics exist; with org.json, a null value leaves its key
        // out.
        try {
            JSONObject sessionStartData = new JSONObject();
            sessionStartData.put(key1, val1);
            sessionStartData.put(key2, val2);

            if (ServiceManager.instance().getAnalytics() != null) {
                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS,
                        event,
                        sessionStartData,
                        false,
                        true);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected String getSourceName(Object source) {
        // Maps by runtime simple class name, not by Source.getName(); any other class, including
        // the "none" source, and a null source both give null.
        if (source != null) {
            String sourceType = source.getClass().getSimpleName();

            if (sourceType.compareTo("ChartboostImpl") == 0) {
                return "chartboost";
            }

            else if (sourceType.compareTo("InterstitialsImpl") == 0) {
                return "interstitial";
            }

            else if (sourceType.compareTo("PromotionPageImpl") == 0) {
                return "promotionPage";
            }
        }

        return null;
    }

    protected void manageJSExtension(PublishingSDKFileUtils psdkFileUtils, final LocalStorage psdkLocalStorage, boolean removeOldFolders) {
        // Url of the last script that was unpacked successfully.
        String oldJSExtensionUrl = psdkLocalStorage.getString(JS_CONFIG_KEY);
        this.mJSUrl = this.mConfigurationFetcher.getString(JS_CONFIG_KEY);

        // Only on app creation does a missing configured url fall back to the stored one, so the
        // cached rules can load before the server answers.
        if (removeOldFolders && this.mJSUrl == null) {
            this.mJSUrl = psdkLocalStorage.getString(JS_CONFIG_KEY);
        }

        if (this.mJSUrl == null) {
            Log.e(TAG, "could not parse jsUrl, locationMgr is disabled.");
            // mEnable is written directly here, bypassing enable()'s mPurchaseAd check.
            mEnable = false;
            return;
        }

        final String jsDir = this.mAppInfo.getCacheDir() + JS_CACHE_PATH;
        String jsFileName = this.getJSFilePath(psdkFileUtils, jsDir);

        // A download is queued when nothing was stored, the url changed, or no .js file is in the
        // cache folder; otherwise the cached script is read once if it is not loaded yet.
        if (oldJSExtensionUrl == null || !this.mJSUrl.equals(oldJSExtensionUrl) || jsFileName == null) {
            final PublishingSDKFileUtils finalPSDKFileUtils = psdkFileUtils;

            this.mExecutionPool.submit(new Runnable() {
                @Override
                public void run() {
                    // The zip name is taken from mJSUrl when the task runs: the query is dropped,
                    // then everything through the last slash, so "a/b/rules.zip?x=1" becomes
                    // "rules.zip" inside jsDir.
                    LocationMgrImpl.this.downloadJSExtension(psdkLocalStorage, finalPSDKFileUtils, jsDir, new HttpConnector(), new ZipDecompress(jsDir + "/" + mJSUrl.replaceFirst("\\?.*", "").replaceFirst(".*/", ""), jsDir));
                }
            });
        }
        else if (this.mJSCode == null) {
            if (jsFileName != null) {
                synchronized (this) {
                    // Assigned under the lock that readers use to snapshot mJSCode.
                    this.mJSCode = psdkFileUtils.getStringFromFile(jsFileName);
                }
            }
            else {
                Log.e(TAG, "could not find a js file at" + jsDir);
            }
        }
    }

    protected String getJSFilePath(PublishingSDKFileUtils fileUtils, String dir) {
        // Returns the first file ending in .js in listFiles order; null when the folder is
        // missing, empty or holds no script.
        File [] files = fileUtils.listFiles(dir);
        if (files == null || files.length <= 0) { return null; }

        for (File file : files) {
            if (file.getName().endsWith(".js")) {
                return file.getAbsolutePath();
            }
        }

        return null;
    }

    protected void downloadJSExtension(final LocalStorage psdkLocalStorage, final PublishingSDKFileUtils psdkFileUtils, String jsDir, HttpConnector httpClient, ZipDecompress decompresser) {
        String jsUrl = this.mJSUrl; // the server's configuration may set another url meanwhile (manageJSExtension)
        String oldJSExtensionUrl = psdkLocalStorage.getString(JS_CONFIG_KEY);
        String jsFileName = getJSFilePath(psdkFileUtils, jsDir);

        // Checked again on the worker thread: several tasks can be queued, and once one has stored
        // the url and unpacked the script, the later ones return here.
        if (oldJSExtensionUrl != null && jsUrl.equals(oldJSExtensionUrl) && jsFileName != null) { return; }

        synchronized (this) {
            // Cleared before the folder is wiped, so no location is ready while the old script is
            // gone.
            this.mJSCode = null;
        }

        psdkFileUtils.clearDir(jsDir);
        if (psdkFileUtils.isFileExist(jsDir) == false) {
            psdkFileUtils.makeDir(jsDir);
        }

        Log.d(TAG, "startDownload url: " + jsUrl);
        // On failure the stored url is left as it was, so the next configuration pass queues the
        // download again.
        if (httpClient.startDownload(jsUrl, jsDir) == false) {
            Log.e(TAG, "failed to download js code");
            return;
        }

        if (decompresser.unzip() == true) {
            // look for the script again, the directory was cleared and refilled by the unzip
            jsFileName = getJSFilePath(psdkFileUtils, jsDir);
            if (jsFileName != null) {
                synchronized (this) {
                    Log.v(TAG, "finished unpacking js extension - " + jsUrl.substring(jsUrl.lastIndexOf('/') + 1));

                    // The url is stored only after a script was found, and the code is loaded in
                    // the same locked block.
                    psdkLocalStorage.setString(JS_CONFIG_KEY, jsUrl);
                    mJSCode = psdkFileUtils.getStringFromFile(jsFileName);

                    // Every location whose chosen source is already ready is announced, then
                    // onConfigurationLoaded tells the delegate the rules are available.
                    for (String location : mLocations.keySet()) {
                        LocationData data = mLocations.get(location);
                        if (data == null) { continue; }

                        Source source = this.getSource(location);
                        if (source != null && source.isLocationReady(location)) {
                            onLocationLoaded(location, source);
                        }
                    }
                    mDelegate.onConfigurationLoaded();
                }
            }
            else {
                Log.e(TAG, "could not find a js file at" + jsDir);
            }
        }
        else {
            Log.e(TAG, "failed to unzip js code");
        }
    }

    protected void initConfiguration(boolean appOnCreate) {

        // Both flags keep their previous values when the section is absent; when it is present, a
        // missing key means false.
        ConfigurationFetcherHelper rewardedVideoConfig = this.mConfigurationFetcher.getHelper(RV_CONFIG_KEY);
        if (rewardedVideoConfig != null) {
            this.mResetTimeBetweenPopups = rewardedVideoConfig.getBool(RV_RESET_TIME_KEY, false);
            this.mResetCounterPopups = rewardedVideoConfig.getBool(RV_RESET_COUNTER_KEY, false);
        }

        // The length changes only when the array exists; the index itself is reset by onResume.
        JSONArray timeIntervalSequence = this.mConfigurationFetcher.getJSONArray("timeIntervalSequence");
        if (timeIntervalSequence != null) {
            this.mTimeIntervalSquenceLength = timeIntervalSequence.length();
        }


        PublishingSDKFileUtils psdkFileUtils = new PublishingSDKFileUtils();
        LocalStorage psdkLocalStorage = new LocalStorage(mAppInfo.getActivity());
        // The script is handled before the locations, so on construction a cached script may
        // already be loaded when onConfigurationLoaded is considered at the end.
        this.manageJSExtension(psdkFileUtils, psdkLocalStorage, appOnCreate);

        JSONObject locations = this.mConfigurationFetcher.getJSONObject("locations");
        String sourceTypeFromAdapter;

        // Without a "locations" object the previous locations and source assignments are kept.
        if (locations == null) { return ; }

        // Each source forgets its locations and its per-session appearance count before the new
        // sets are handed out.
        for (Map.Entry<String, Source> source : this.mSources.entrySet()) {
            Source currentSource = source.getValue();
            currentSource.clearLocations();
            sourceTypeFromAdapter = source.getKey();
            currentSource.resetTotalNumOfAppearancesInSession(sourceTypeFromAdapter);
        }
        Map<String, Set<String>> sources = new HashMap<String, Set<String>>();

        HashSet<String> promotionPageLocations = new HashSet<String>();
        HashSet<String> interstitialLocations = new HashSet<String>();
        HashSet<String> chartboostLocations = new HashSet<String>();
        Iterator<String> iter = locations.keys();

        // the rules download walks the locations under this lock (downloadJSExtension)
        synchronized (this) {
            // Cleared and rebuilt under the same lock downloadJSExtension holds while it walks the
            // map.
            this.mLocations.clear();

            while (iter.hasNext()) {
                try {
                    String location = iter.next();
                    JSONObject locationObj;
                    JSONArray sourceTypeFromServer = null;
                    LocationData currentLocation = this.mLocations.get(location);
                    boolean force = false;
                    locationObj = locations.getJSONObject(location);

                    // A location with no readable "source" array gets no LocationData and is
                    // therefore unknown to every other method.
                    if (locationObj.has("source") == true) {
                        try {
                            sourceTypeFromServer = locationObj.getJSONArray("source");
                        }
                        catch(JSONException exception) {
                            Log.e(TAG, "failed to parse source, exception: " + exception.getMessage());
                        }

                    }

                    // A forceShow that cannot be read as a boolean is logged and treated as false.
                    if (locationObj.has("forceShow")) {
                        try {
                            force = locationObj.getBoolean("forceShow");
                        }
                        catch(JSONException exception) {
                            Log.e(TAG, "failed to parse force, exception: " + exception.getMessage());
                        }
                    }


                    if (sourceTypeFromServer != null) {
                        currentLocation = new LocationData(sourceTypeFromServer, force);
                        this.mLocations.put(location, currentLocation);

                        // A location listing several names lands in each matching set; names other
                        // than the three compared here go into no set.
                        for (int i = 0 ; i < sourceTypeFromServer.length()  ; i++) {
                            try {
                                if (sourceTypeFromServer.getString(i).equals("promotionPage")) {
                                    promotionPageLocations.add(location);
                                }
                                else if (sourceTypeFromServer.getString(i).equals("chartboost")) {
                                    chartboostLocations.add(location);
                                }
                                else if (sourceTypeFromServer.getString(i).equals("interstitial")) {
                                    interstitialLocations.add(location);
                                }
                            }
                            catch(JSONException exception) {
                                Log.e(TAG, "failed to parse source name for location, exception: " + exception.getMessage());
                            }
                        }
                    }

                    // The map holds the three sets: a location "pause" listing
                    // ["promotionPage","interstitial"] is filed in both the promotionPage and
                    // interstitial sets.
                    sources.put("chartboost", chartboostLocations);
                    sources.put("interstitial", interstitialLocations);
                    sources.put("promotionPage", promotionPageLocations) ;
                }
                catch(JSONException e) {
                    Log.e(TAG, "failed to parse location name, exception: " + e.getMessage());
                }
            }
        }

        // Every source receives the same map with all three sets.
        for (Source source : this.mSources.values()) {
            source.setLocations(sources);
        }
        // The delegate learns the configuration is loaded only when the script is already in
        // memory; otherwise downloadJSExtension reports it later.
        if (this.mJSCode != null) { mDelegate.onConfigurationLoaded(); }
    }

    @Override
    public void reportLocation(String location) {
        LocationData data = this.mLocations.get(location);

        // The analytics event is sent for forced locations too, but only non-forced ones count;
        // the count resets on show() and, when configured, on a rewarded ad.
        if (data != null) {
            if (ServiceManager.instance().getAnalytics() != null) {
                if (location != null) {
                    try {
                        JSONObject reportLocationData = new JSONObject();
                        reportLocationData.put("location", location);
                        ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS,
                                "reportLocation",
                                reportLocationData,
                                false,
                                true);
                    }
                    catch (JSONException e) {
                        Log.e(TAG, "reportLocation. exception - " + e.getMessage());
                    }
                }
            }
            if (data.force == true) { return ; }

            Log.v(TAG, "reportLocation called for location - "+ location);
            data.reports++;
        }
    }

    @Override
    public void onConnectivityChanged() {
    }

    @Override
    public void onPsdkReady() {
        this.mIsPsdkReady = true;
    }

    @Override
    public void onPsdkNotReady() {
        this.mIsPsdkReady = false;
    }

    @Override
    public long isLocationReadyIgnorePsdkReadyness(String location) {
        return isLocationReadyJS(location, true);
    }

    protected long isLocationReadyJS(String location, boolean ignorePsdkReadyness) {
        // Gates run in order; forced locations skip the enable and readiness checks but still need
        // the configuration fetch, a closed privacy dialog and the loaded script.
        LocationData data = this.mLocations.get(location);

        if (data == null) {
            Log.d(TAG, "isLocationReady: location is not ready because no source is configured to location: " + location);
            return 0;
        }

        if (this.mIsOnConfigurationFetchedCalled == false) {
            Log.d(TAG, "isLocationReady: location is not ready because onConfigurationFetched has not been called yet");
            return 0;
        }
        if (this.mEnable == false && data.force == false) {
            Log.d(TAG, "isLocationReady: location " + location + " is not ready because LocationMgr is disable");
            return 0;
        }
        if (this.mIsPsdkReady == false && data.force == false && !ignorePsdkReadyness) {
            Log.d(TAG, "isLocationReady: location " + location + " is not ready because psdk is not ready");
            return 0;
        }
        if (ServiceManager.instance().getConsentInstructor().isPrivacyWebViewDisplayed()) {
            Log.d(TAG, "isLocationReady: location " + location + " is not ready because privacy setting dialog is shown");
            return 0;
        }

        // The script text is snapshotted under the lock and executed outside it, so the lock is
        // not held while the script runs.
        String jsCode = null;
        synchronized(this) {
            if (mJSCode != null) {
                jsCode = this.mJSCode;
            }
        }

        if (jsCode == null) {
            Log.e(TAG, "could not obtain js extension, location " + location + " is not ready.");
            return 0;
        }

        String mobileInfo = serialize(location, data);
        if (mobileInfo == null) {
            Log.e(TAG, "failed to serialize data for js extension, location " + location + " is not ready.");
            return 0;
        }
        Log.d(TAG, "isLocationReady: location " + location + " script input - " + mobileInfo);
        JSExecutor jsExecutor = (JSExecutor)ServiceManager.instance().getJSExecutor();
        Object input[] = {mobileInfo};

        // The script receives the JSON from serialize() and returns an object; a true "show" still
        // needs the source chosen by getNextSource to exist and be ready.
        JSONObject jsResult = jsExecutor.execJSON(jsCode, "isLocationReady", input);

        if (jsResult == null) {
            Log.e(TAG, "did not get response from js extension, location " + location + " is not ready.");
            return 0;
        }

        Log.d(TAG, "isLocationReady: location " + location + " script result - " + jsResult.toString());
        if (jsResult.optBoolean("show", false) == true) {
            Source source = this.getSource(location);

            if (source == null) {
                Log.d(TAG, "isLocationReady: location " + location + " is not ready because no source is configured to this location.");
                return 0;
            }
            if (source.isLocationReady(location) == false) {
                Log.d(TAG, "isLocationReady: location " + location + " is not ready because the source is not ready.");
                return 0;
            }

            // The result is that source's attribute bits, the same value show() returns.
            return getAttributes(source, location);
        }

        // Otherwise the script's reason and code are only logged.
        String reason = jsResult.optString("reason");
        String code = jsResult.optString("code");
        Log.v(TAG, "location " + location + " will not show. Reason - " + reason + ". code - "+code);

        return 0;
    }

    @Override
    public void promotionPageWebViewParseResponse(String response) {
        Source pp = this.mSources.get("promotionPage");
        if (pp != null) {
            ((PromotionPageImpl)pp).webViewParseResponse(response);
        }
    }

    @Override
    public void promotionPageCloseWebView() {
        Source pp = this.mSources.get("promotionPage");
        if (pp != null) {
            ((PromotionPageImpl)pp).webViewClose();
        }
    }

    @Override
    public LocationInternalDelegate promotionPageGetInternalDelegate() {
        // Returns the registered promotionPage source cast to the delegate interface, or null when
        // none is registered.
        return (LocationInternalDelegate)this.mSources.get("promotionPage");
    }

    @Override
    public boolean isClosedByBackButton() {
        return mIsClosedByBackButton;
    }

    public String getLocations()
    {
        // Comma-separated names of the configured locations in HashMap order; empty text when none
        // exist.
        return TextUtils.join(",", this.mLocations.keySet());
    }

    @Override
    public void levelOfFirstPopupStatus(boolean status) {
        Log.v(TAG, "levelOfFirstPopupStatus: set to " + status);

        this.mCheckLevel = status;
    }

    @Override
    public void onResume(AppLifeCycleResumeState currentResumeState, Object object) {
        // A new session or restart makes every location unready until the next
        // onConfigurationFetched, and restarts the interval index and the rewarded-video count.
        if (currentResumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || currentResumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            mIsOnConfigurationFetchedCalled = false;
            mTimeIntervalSequenceIndex = 0;
            mRewardedVideoShowCount = 0;
        }
    }

    private Source getSource(String location) {
        String jsCode = null;
        synchronized(this) {
            if (mJSCode != null) {
                jsCode = this.mJSCode;
            }
        }
        // Runs the script's getNextSource on the same serialized state and looks up the returned
        // name; with no script, an unknown location or no response, the result is null.
        if (jsCode != null) {
            LocationData data = this.mLocations.get(location);
            if (data != null) {
                String mobileInfo = serialize(location, data);
                JSExecutor jsExecutor = (JSExecutor) ServiceManager.instance().getJSExecutor();
                Object input[] = {mobileInfo};

                JSONObject jsResult = jsExecutor.execJSON(jsCode, "getNextSource", input);
                if (jsResult != null) {
                    String sourceName = jsResult.optString("source");
                    if (sourceName != null) {
                        return this.mSources.get(sourceName);
                    }
                }
            }
        }
        return null;
    }

    private Source getLocalSource(String location)  {
        // Ignores the script and uses the first remaining configured name, which onShown advances
        // for non-forced locations.
        LocationData data =  this.mLocations.get(location);
        if (data != null && data.source != null && !data.source.isEmpty()) {
            return this.mSources.get(data.source.get(0));
        }
        return null;
    }

    protected String serialize(String location, LocationData data) {
        // Produces {"locationMgrConfig": whole config, "gameState": {...}}, the single input both
        // script functions receive; returns null if any put fails.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("locationToCheck", location);

            JSONObject locationShows = new JSONObject();

            for (String loc : mLocations.keySet()) {
                LocationData locData = this.mLocations.get(loc);
                locationShows.put(loc, locData.shows);
            }
            jsonObject.put("locationShows", locationShows);

            jsonObject.put("currentSessionNumber", ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());

            int level = ((GlobalData) ServiceManager.instance().getGlobalData()).getLevel();
            // A level above zero is sent with checkLevel true; zero or below sends checkLevel
            // false and no currentLevel.
            if (level > 0) {
                jsonObject.put("currentLevel", level);
                jsonObject.put("checkLevel", true);
            }
            else {
                jsonObject.put("checkLevel", false);
            }

            // Both totals are divided by 1000 and cut to int, so 90500 becomes 90.
            long totalSessionTime = ServiceManager.instance().getPsdkTimeManager().getTotalSessionTime() / 1000;
            long totalGameTime = ServiceManager.instance().getPsdkTimeManager().getTotalGameTime() / 1000;

            jsonObject.put("totalSessionTime", (int)totalSessionTime);
            jsonObject.put("totalGameTime", (int)totalGameTime);
            jsonObject.put("locationReportCount", data.reports);
            jsonObject.put("rewardedVideosShownCount", mRewardedVideoShowCount);
            jsonObject.put("lastSessionStartSessionNumber", mLastSessionStartSeenSessionNumber);
            jsonObject.put("timeIntervalSequenceIndex", mTimeIntervalSequenceIndex);

            long timeSinceLastPopupDisplay;
            // -1 means no non-forced close or rewarded-ad reset has happened yet; a close at time
            // 1000 checked at 1030 sends 30.
            if (this.mLastDisaplyTime == - 1) {
                timeSinceLastPopupDisplay = -1;
                Log.d(TAG, "serialize: timePassSinceLastPopupDisplay: was not displayed yet");
            }
            else {
                timeSinceLastPopupDisplay = (Utils.now() - this.mLastDisaplyTime);
                Log.d(TAG, "serialize: timePassSinceLastPopupDisplay: " + timeSinceLastPopupDisplay);
            }

            jsonObject.put("timeSinceLastPopupDisplay", timeSinceLastPopupDisplay);
            JSONObject sourcesShowsCount = new JSONObject();

            // For each source name, that source's appearance count for the location being checked.
            for (String sourceKeyString : mSources.keySet()) {
                sourcesShowsCount.put(sourceKeyString, mSources.get(sourceKeyString).getTotalNumOfAppearancesInSession(location));
            }

            jsonObject.put("sourceTypeDisplayCount", sourcesShowsCount);
            jsonObject.put("isPsdkReady", mIsPsdkReady);
            jsonObject.put("locationMgrEnabled", mEnable);

            JSONObject finalObject = new JSONObject();
            finalObject.put("locationMgrConfig", mConfigurationFetcher.getJSONObject());
            finalObject.put("gameState", jsonObject);
            return finalObject.toString();
        }
        catch(JSONException e) {
            Log.e(TAG, "failed to serialize info. exception - " + e.getMessage());
        }

        return null;
    }

    @Override
    public void rewardedAdWasShown() {
        // The ad counts as the last popup for the time check; if no non-forced location was shown
        // since the last configuration rebuild, the rewarded-video count becomes 1, otherwise it
        // stays unchanged.
        if (mResetTimeBetweenPopups) {
            mLastDisaplyTime = Utils.now();

            int popupDisplayCount = 0;
            synchronized (this) {
                for (String locationKey : mLocations.keySet()) {
                    LocationData locData = mLocations.get(locationKey);

                    if (locData.force == false) {
                        popupDisplayCount += locData.shows;
                    }
                }
            }

            if (popupDisplayCount == 0) {
                mRewardedVideoShowCount = 1;
            }
        }

        // Every location's report count, forced or not, restarts at zero.
        if (mResetCounterPopups) {
            synchronized (this) {
                for (String locationKey : mLocations.keySet()) {
                    LocationData locData = mLocations.get(locationKey);
                    locData.reports = 0;
                }
            }
        }
    }
}
