/*
 * Manages promotion pages keyed by location name. For each location it fetches page JSON from a
 * server, or falls back to a cached content.json, builds a PromotionPage from it and lets that
 * page download its assets; when the page reports loaded, its JSON is saved under the cache
 * directory and the location joins the ready set. Lifecycle, connectivity, configuration-fetch and
 * purchase callbacks queue download passes on a single-thread executor, so those passes run one at
 * a time, off the calling thread. show opens a ready location in a web view on the UI thread, and
 * the shown and closed callbacks retire used locations and queue them for reload. A
 * weighted-random mode with an expiry is persisted in local storage and sent with each request;
 * the ready set is guarded by synchronized(this).
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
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
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InAppDelegate;
import com.privotec.publishingsdk.services.InAppPurchaseUpdatedInternal;
import com.privotec.publishingsdk.services.InternalService;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the service callers use and as the LocationInternalDelegate of the pages it
 * creates, updating its own state before forwarding each page callback to mDelegate.
 */
public class PromotionPageImpl extends Source implements ConfigurationFetcherDelegate, LocationInternalDelegate,
		InAppPurchaseUpdatedInternal, InternalService {

    /**
     * Keys shared by updateMode: "mode" and "expiry" name the persisted selection in local
     * storage, while "modes" and "modeInfo" name objects in the fetched configuration.
     */
    public static final String CONFIG_KEY_PROMO_PAGE_MODE = "mode";
    public static final String CONFIG_KEY_PROMO_PAGE_MODES = "modes";
    public static final String CONFIG_KEY_PROMO_PAGE_MODE_INFO = "modeInfo";
    public static final String CONFIG_KEY_PROMO_PAGE_EXPIRY = "expiry";
    /**
     * Pattern handed to Utils.timeStampToSeconds for expiry strings, a date and time followed by a
     * numeric zone offset.
     */
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    protected static final String TAG = PromotionPageImpl.class.getSimpleName();

    /**
     * Locations whose content.json has been saved after a load; changed under synchronized(this),
     * and a location leaves it only through onLocationFailed or a configuration fetch.
     */
    protected Set<String> mReadyLocations;
	/**
	 * Every known location mapped to its page; setLocations adds and removes keys, and
	 * downloadPromotionPage replaces a key's page with a freshly built one.
	 */
	protected Map<String, PromotionPage> mLocations;
	protected Map<String,Object> mLocationsSync;
	/**
	 * Receives the forwarded load, fail, show, close and click callbacks.
	 */
	protected LocationInternalDelegate mDelegate;
	protected WebViewDelegate mWebViewDelegate;
    /**
     * Single worker thread, so queued download passes run one after another in submission order.
     */
    protected ExecutorService mExecutionPool;

    protected String mServerDomain;

    /**
     * ETags from the latest responses, held per location until onLocationLoaded writes them to
     * local storage as "ETag-<location>".
     */
    private Map<String, String> mEtags;
    /**
     * Set by show and cleared by onClosed or a failed open; while set, show returns true without
     * opening anything.
     */
    protected boolean mShown;

	/**
	 * The web view currently open, or null; close() releases it.
	 */
	protected PromotionPageWebView mWebView;
	protected String mStore;


	protected boolean mOpenOnNewActivity;

	/**
	 * Set on a restart or new session and cleared by onConfigurationFetched; while set,
	 * onConnectivityChanged starts no downloads.
	 */
	protected boolean mWaitForConfigurationFetched;

	/**
	 * Holds one folder per location plus the shared skins folder.
	 */
	protected String mCacheDir;
	protected AdUnitMgr mAdUnitMgr;
	protected PublishingSDKFileUtils mFileUtils;
	/**
	 * Back-button flag captured by close(), so isClosedByBackButton can still answer once the web
	 * view is gone.
	 */
	protected boolean mClosedByBackButton;
    /**
     * Mode chosen by updateMode; added to download URLs only when non-null.
     */
    protected String mMode;

    /**
     * Leaves every field unset, so a subclass using it has to supply the collections and helpers
     * before other methods run.
     */
    protected PromotionPageImpl()
    {
    }

    protected InAppDelegate mInAppDelegate;

    protected PublishingSDKAppInfo mAppInfo;

    protected ConfigurationFetcherHelper mConfigurationFetcher;

    /**
     * Starts with empty location state, reads store, openOnNewActivity and serverDomain (with a
     * built-in default) from the "promotionPage" configuration section, and registers for
     * lifecycle and configuration-fetch callbacks, so onResume and onConfigurationFetched can
     * arrive from then on.
     */
    public PromotionPageImpl(AppLifeCycleMgr appLifeCycleMgr, Map<String, Object> configuration,
            PublishingSDKAppInfo appInfo, WebViewDelegate webViewDelegate, LocationInternalDelegate delegate,
            InAppDelegate inAppDelegate)
	{
		super(appInfo);
		mInAppDelegate = inAppDelegate;
        mShown = false;
        mAppInfo = appInfo;
        // The trailing slash lets paths be built as mCacheDir + location + "/content.json".
        mCacheDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/";
        mDelegate = delegate;
        mWebViewDelegate = webViewDelegate;
		mFileUtils = new PublishingSDKFileUtils();
        mReadyLocations = new HashSet<String>();
		mLocations = new HashMap<String, PromotionPage>();
		mLocationsSync = new HashMap<String, Object>();
        mEtags = new HashMap<>();

		mConfigurationFetcher = new ConfigurationFetcherHelper(configuration, "promotionPage");

		mStore = mConfigurationFetcher.getString("store");

		mOpenOnNewActivity = mConfigurationFetcher.getBool("openOnNewActivity", false);

        mServerDomain = mConfigurationFetcher.getString("serverDomain", "gateway.ttpsdk.info");

        appLifeCycleMgr.register(this);
		mClosedByBackButton = false;

		mAdUnitMgr = new AdUnitMgr(mAppInfo, mInAppDelegate);
        mExecutionPool = Executors.newSingleThreadExecutor();

		ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
	}

	/**
	 * Fetches a location's JSON from the server when useNetwork is true; otherwise, or when the
	 * response is null, it reads the cached content.json. It then builds a new page, stores it,
	 * parses the JSON and starts the asset download, whose outcome arrives later through
	 * onLocationLoaded or onLocationFailed. With no content or bad JSON, the location fails at
	 * once.
	 */
	public void downloadPromotionPage(String location, boolean useNetwork)
	{
		String content = null;
		if (useNetwork)
		{
			String orientation = mConfigurationFetcher.getString("orientation");

			int deviceWidth = getDeviceWidth();
			int deviceHeight = getDeviceHeight();

			int orientationType = -1;

			// Maps the configured orientation to 0 (portrait) or 1 (landscape); any other value
			// keeps -1, so the sides are sent as measured.
			switch (orientation) {
				case "portrait":
					orientationType = 0;
					break;

				case "landscape":
					orientationType = 1;
					break;

				default:
					Log.e(TAG, "orientation is not landscape or portrait, url will contain the current original width and height");
			}

			// Orders the sides to match the orientation: a measured 800 wide by 400 high becomes
			// width 400 and height 800 in portrait, and 400 by 800 becomes 800 by 400 in
			// landscape.
			switch (orientationType)
			{
				case 0: {
					int shorterSide = deviceWidth < deviceHeight ? deviceWidth : deviceHeight;
					deviceHeight = deviceHeight > deviceWidth ? deviceHeight : deviceWidth;
					deviceWidth = shorterSide;
					break;
				}

				case 1: {
					int longerSide = deviceWidth > deviceHeight ? deviceWidth : deviceHeight;
					deviceHeight = deviceHeight < deviceWidth ? deviceHeight : deviceWidth;
					deviceWidth = longerSide;
					break;
				}
			}

			StringBuilder sb = new StringBuilder();

			// Builds domain/rest/promotions/store/appId/location/?query; mode, experimentId and
			// experimentGroup are appended only when non-null.
			sb.append(mServerDomain);
			sb.append("/rest/promotions/");
			sb.append(mConfigurationFetcher.getString("store"));
			sb.append("/");
			sb.append(mAppInfo.getAppId());
			sb.append("/");
			sb.append(location);
			sb.append("/");
			sb.append("?orientation=");
			sb.append(orientation);
			sb.append("&deviceWidth=");
			sb.append(deviceWidth);
			sb.append("&deviceHeight=");
			sb.append(deviceHeight);
			sb.append("&psdkVersion=");
			sb.append(ServiceManager.PSDK_VERSION_VALUE);
			sb.append("&osVersion=");
			sb.append(Build.VERSION.SDK_INT);
			sb.append("&profileId=");
			GlobalData globalData;
			globalData = (GlobalData)ServiceManager.instance().getGlobalData();

			sb.append(globalData.getProfileId());
			sb.append("&sessionNumber=");
			sb.append(ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
            if (mMode != null) {
                sb.append("&mode=");
                sb.append(mMode);
            }

			String experimentId = ((GlobalData)ServiceManager.instance().getGlobalData()).getExperiment().getId();
			String experimentGroup = ((GlobalData)ServiceManager.instance().getGlobalData()).getExperiment().getGroup();

			if (experimentId != null) {
				sb.append("&experimentId=");
				sb.append(experimentId);
			}

			if (experimentGroup != null) {
				sb.append("&experimentGroup=");
				sb.append(experimentGroup);
			}

			// The last stored ETag goes out as If-None-Match; whenever startDownload returns null,
			// the cached content.json below is used instead.
			String eTagSessionNumberKey = "ETag-" + location;
			String eTagValue = getLocalStorage().getString(eTagSessionNumberKey);

			HashMap<String, String> header = null;

			if (eTagValue != null) {
				header = new HashMap<String, String>(1);
				header.put("If-None-Match", eTagValue);
			}

			HttpConnector conn = getConnector();
			String url = sb.toString();

			content = conn.startDownload(url, header);

			// The new ETag is only held in memory here; onLocationLoaded persists it once the
			// matching content has been saved.
			String eTag = conn.getHeader("ETag");

			if (null != eTag) {
				mEtags.put(location, eTag);
			}
		}

		// Also the path taken for every call with useNetwork false.
		if (null == content)
		{
			content = mFileUtils.getStringFromFile(mCacheDir + location + "/content.json");
		}

		if (content == null)
		{
			Log.e(TAG, "promotion page for location - " + location + " was not found remotely or locally - will not display for this location.");
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
			return;
		}

		// The page's delegate is this object, so its results come back through onLocationLoaded
		// and onLocationFailed here. The map entry is replaced before parsing, so a page that
		// fails to parse still stays in mLocations.
		PromotionPage pp = createPromotionPage(mAppInfo, this, mAdUnitMgr);
		mLocations.put(location, pp);
		try {
			// A false from fromJson takes the same failure path as malformed JSON.
			if (!pp.fromJson(new JSONObject(content))) {
				throw new JSONException("fromJson failed");
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "failed to parse content.json for location - " + location + ". will not display this location. Exception - " + e.getMessage());
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
			return;
		}

		// The page is parsed and stored, but no asset download starts for the location the web
		// view is showing.
		if (mWebView != null && mWebView.isDisplayed() && mWebView.getLocation().equals(location))
		{
			Log.w(TAG, "location - " + location + " - was asked to download but is already displayed on screen. will not download.");
			return;
		}

		pp.startDownload(location);
	}

    /**
     * Returns at once until consent has been received. Otherwise it moves "sessionStart" to the
     * front, then downloads each location not yet ready and re-announces the ready ones; for
     * example, [a, sessionStart, b] is handled as sessionStart, a, b.
     */
    protected void downloadPromotionPages(ArrayList<String> locations, boolean useNetwork) {
        if (!((ConsentInstructor) ServiceManager.instance().getConsentInstructor()).recievedConsent()){
            return;
        }
        final ArrayList<String> rearrangedLocations = new ArrayList<>();
        if (locations.contains("sessionStart")) {
            rearrangedLocations.add("sessionStart");
        }
        for (String location : locations) {
            if (!location.equals("sessionStart")) {
                rearrangedLocations.add(location);
            }
        }
		for (final String location : rearrangedLocations) {
			if (!mReadyLocations.contains(location)) {
                downloadPromotionPage(location, useNetwork);
			}
			else
			{
				// Re-running onLocationLoaded resaves content.json and notifies mDelegate again.
				onLocationLoaded(location, this);
			}
		}
	}

    /**
     * Closes any open web view when the app stops.
     */
    @Override
	public void onStop() {
		close();
	}

    /**
     * First rechecks each ready location: missing files fail it, and it is then re-announced if
     * its page still reports ready, or failed as used if not. On a restart or new session it then
     * waits for the next configuration fetch and drops sessionStart; on other resumes it queues
     * downloads for known locations that are not ready.
     */
    @Override
	public void onResume(AppLifeCycleResumeState appLifeCycleResumeState, Object appIntent) {
        Log.e(TAG, "PromotionPageImpl::onResume");
		Set<String> readyLocationCopy;
		// Iterating a copy keeps the callbacks below, which change mReadyLocations, from
		// disturbing the loop.
		synchronized (this) {
			readyLocationCopy = new HashSet<String>(mReadyLocations);
		}

		for (String location : readyLocationCopy) {
			if (!verifyPromotionPageOnDisk(location)) {
				Log.e(TAG, "PromotionPageImpl::onResume location appears ready - " + location + " although resources for this location are missing. failing location.");
				onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
			}

			PromotionPage promotionPage = mLocations.get(location);
			if (null != promotionPage 
			&& promotionPage.isLocationReady())
			{
				onLocationLoaded(location, this);
			}
			else
			{
				onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR, this);
			}
		}

		if (appLifeCycleResumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP ||
		appLifeCycleResumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION)
		{
			// Downloads now wait for onConfigurationFetched, which also reruns updateMode.
			mWaitForConfigurationFetched = true;
            // Last session's sessionStart content is invalidated; the key stays in mLocations, so
            // the download pass after the fetch reloads it.
            if (mLocations != null && (mLocations.get("sessionStart") != null)) {
                Log.e(TAG, "PromotionPageImpl::onResume - removing sessionStart");
                onLocationFailed("sessionStart",
                        PublishingSDKErrors.PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION, this);
            }
		}
		else
        {
            // Collects locations that are known but not ready under the lock, then downloads them
            // on the executor without holding it.
            ArrayList<String> pagesToDownload = new ArrayList<>();
            synchronized (this) {
                if (null != mLocations) {
                    for (String location : mLocations.keySet()) {
                        if (null != mReadyLocations) {
                            if (!mReadyLocations.contains(location)) {
                                pagesToDownload.add(location);
                            }
                        }
                        else
                        {
                            pagesToDownload.add(location);
                        }
                    }
                }
            }

            final ArrayList<String> locations = pagesToDownload;
            mExecutionPool.submit(new Runnable() {
                @Override
                public void run() {
                    downloadPromotionPages(locations, true);
                }
            });
        }
	}

	/**
	 * Returns false with no network, while disabled, or for a location that is not ready or not
	 * known. While a page is shown it returns true without opening another. Otherwise it builds a
	 * web view for the page and opens its path on the UI thread, setting mShown before that
	 * runnable runs.
	 */
	@Override
	public boolean show(final String location)
	{
        Log.e(TAG, "PromotionPageImpl::show - " + location);
		if (!Utils.isNetworkAvailable(mAppInfo.getActivity()))
        {
            return false;
        }

		if (!mEnabled) {
			Log.e(TAG, "show failed, PromotionPage service is disabled");
			return false;
		}

		if (mShown) {
			return true;
		}

		if (!isLocationReady(location)) {
			return false;
        }

        final PromotionPage pp = mLocations.get(location);
        if (pp == null) {
            Log.e(TAG, "show failed, location '" + location + "' is unknown");
            return false;
        }

        final String promotionPageUrl = pp.getPromotionPagePath();

        mWebView = getWebView(pp);

		// mWebView is checked again on the UI thread because close() may clear it after the
		// assignment above; if it is null, the show is reported failed and mShown is reset.
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null)
				{
                    mWebView.openUrl(promotionPageUrl, mAppInfo.getActivity(), mStore, location,
                            mConfigurationFetcher.getBool("sendIDFA", true),
                            mOpenOnNewActivity, mMode, pp.getQueryInfo());
				}
				else
				{
					mShown = false;
					mDelegate.onShowFailed(location, PromotionPageImpl.this);
				}
			}
		});
		mShown = true;
		return true;
	}

	/**
	 * A location counts as ready only with a network, membership in mReadyLocations, the service
	 * enabled, a known page and a passing weak readiness check; the set and map are read under one
	 * lock.
	 */
	@Override
	public boolean isLocationReady(String location) {

        Log.e(TAG, "PromotionPageImpl::isLocationReady - " + location);

        if (!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            return false;
        }

		boolean ready = false;
    	synchronized (this) {
			ready = mReadyLocations.contains(location);
			if (!ready) {
                return false;
            }
			PromotionPage pp = mLocations.get(location);
			if (!mEnabled || pp == null || !pp.isLocationReadyWeak()) {
                return false;
            }
		}

		return true;
    }

	/**
	 * Captures the back-button flag before releasing the web view. mShown is left as it is;
	 * onClosed resets it.
	 */
	@Override
	public boolean close()
	{
		if (mWebView != null)
		{
			mClosedByBackButton = mWebView.isClosedByBackButton();
			mWebView.closeWebView();
			mWebView = null;
        }
        return true;
	}

	/**
	 * Uses only the "promotionPage" entry, and only while enabled. Locations absent from it are
	 * failed and removed, and new ones get an empty page: with {a, b} known and {b, c} incoming, a
	 * is dropped, b kept and c added.
	 */
	@Override
	public void setLocations(Map<String, Set<String>> pagesLocations) {

		Set<String> pagesArray = pagesLocations.get("promotionPage");

		if (pagesArray == null) {
            return;
		}

		if (mEnabled) {
			synchronized (this) {
				// Iterator.remove lets the map shrink while it is being walked.
				Iterator<String> entries = mLocations.keySet().iterator();
				while (entries.hasNext()) {
					String key = entries.next();
                    if (!pagesArray.contains(key)) {
                        Log.v(TAG, "location - " + key + " - does not exist anymore so it will not be displayed");
                        onLocationFailed(key, PublishingSDKErrors.PSDK_PROMOTION_PAGE_OBSOLETE_ERROR, this);
                        entries.remove();
                    }
                }
				for (String pageLocation : pagesArray)
				{
					if (!mLocations.keySet().contains(pageLocation)) {
                        // These placeholder pages get mDelegate as their delegate;
                        // downloadPromotionPage later replaces them with pages whose delegate is
                        // this object.
                        mLocations.put(pageLocation, createPromotionPage(mAppInfo, mDelegate, mAdUnitMgr));
					}
                }
            }
        }
	}

	/**
	 * Returns the map's live key view, so later additions and removals show through it.
	 */
	@Override
	public Set<String> getLocations() {
		return mLocations.keySet();
	}

	/**
	 * Ends the wait set on resume, reselects the mode and empties the ready set, so every known
	 * location is fetched again with the new mode. The executor then runs the download pass and
	 * cleanUp in that order, so cleanup sees the pages just built.
	 */
	@Override
	public void onConfigurationFetched(boolean successfull) {
        Log.e(TAG, "PromotionPageImpl::onConfigurationFetched");

		mWaitForConfigurationFetched = false;
		updateMode();
        final ArrayList<String> pagesToDownload = new ArrayList<>(mLocations.keySet());
        synchronized (this) {
			mReadyLocations.clear();
		}
        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                downloadPromotionPages(pagesToDownload, true);
                cleanUp();
            }
        });
	}

    /**
     * Ignored while waiting for a configuration fetch. Regaining network queues a pass over every
     * known location, in which ready ones are only re-announced. Losing it reports each ready
     * location failed straight to mDelegate without leaving the ready set, so they can be
     * re-announced when the network returns.
     */
    @Override
    public void onConnectivityChanged() {
		if (mWaitForConfigurationFetched)
        {
            return;
        }

        if (Utils.isNetworkAvailable(mAppInfo.getActivity()))
		{
			// The first slot of the inherited mConnectivity array records the new network state.
			mConnectivity[0] = true;

            mExecutionPool.submit(new Runnable() {
                @Override
                public void run() {
                    downloadPromotionPages(new ArrayList<String>(mLocations.keySet()), true);
                }
            });
		}
		else
		{
			mConnectivity[0] = false;
			synchronized (this) {
				for (final String location : mReadyLocations) {
					mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_NO_INTERNET_CONNECTION_ERROR, this);
				}
			}
		}
	}

    /**
     * Keeps a stored mode while the configured expiry matches the stored one and has not passed; a
     * different or passed expiry clears it. If no mode remains and the configured expiry is still
     * ahead, it draws a mode from "modes" by weight and stores it with that expiry. Without
     * modeInfo nothing changes, so an earlier mMode stays.
     */
    protected void updateMode() {
        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
        String mode = localStorage.getString(CONFIG_KEY_PROMO_PAGE_MODE);
        String expiryDate = localStorage.getString(CONFIG_KEY_PROMO_PAGE_EXPIRY);
        JSONObject modeInfo = mConfigurationFetcher.getJSONObject(CONFIG_KEY_PROMO_PAGE_MODE_INFO);
        if (modeInfo == null)
        {
            Log.e(TAG,  "modeInfo object failed to parse. Will not select mode.");
            return;
        }

        ConfigurationFetcherHelper modeInfoHelper = new ConfigurationFetcherHelper(modeInfo, null);
        String newExpiryDate = modeInfoHelper.getString(CONFIG_KEY_PROMO_PAGE_EXPIRY);
        // A configured expiry that differs from the stored one discards the stored mode and leads
        // to a fresh draw below.
        if (expiryDate != null && newExpiryDate != null && !expiryDate.equals(newExpiryDate)) {
            clearModeInfo(localStorage);
        } else if (mode != null && expiryDate != null) {
            // Reached when the expiries match or the configuration has none; the stored mode is
            // reused only until its expiry time.
            long lExpiry = Utils.timeStampToSeconds(expiryDate, TIMESTAMP_FORMAT);
            if (lExpiry <= Utils.now()) {
                clearModeInfo(localStorage);
            } else {
                Log.v(TAG, "selected mode - " + mode + ", stil has not expired. will not reselect mode. Expiry data - "
                        + expiryDate);
                mMode = mode;
            }
        }

        if (mMode == null && newExpiryDate != null) {
            Log.v(TAG, "performing mode lottery.");
            long lExpiry = Utils.timeStampToSeconds(newExpiryDate, TIMESTAMP_FORMAT);
            // A result of -1 skips the expiry check, so the draw still happens.
            if (lExpiry != -1 && Utils.now() > lExpiry) {
                Log.e(TAG, "date (" + newExpiryDate + ") is expired, mode will not be sent to server");
                return;
            }

            JSONObject modesObj = modeInfoHelper.getJSONObject(CONFIG_KEY_PROMO_PAGE_MODES);
            if (modesObj == null) {
                Log.e(TAG, "could not parse modes object - will not select mode.");
                return;
            }

            List<Pair<String, Integer>> modesList = new ArrayList<>();
            int iTotalWeight = 0;
            Iterator<String> keys = modesObj.keys();
            while (keys.hasNext()) {
                String modeKey = keys.next();
                // Weights of zero or below, and values optInt cannot read as numbers, are left out
                // of the draw.
                int currentWeight = modesObj.optInt(modeKey, 0);
                if (currentWeight > 0) {
                    modesList.add(new Pair<>(modeKey, currentWeight));
                    iTotalWeight += currentWeight;
                }
            }

            if (modesList.isEmpty()) {
                Log.e(TAG, "modes object has no mode with a positive weight - will not select mode.");
                return;
            }

            // weighted pick: selection falls in [1, iTotalWeight]
            int selection = new Random().nextInt(iTotalWeight) + 1;
            // Each mode owns a run of numbers as long as its weight: with A=1 and B=3 the total is
            // 4, so selection 1 picks A and 2 to 4 pick B, giving B three chances in four.
            int currentSum = 0;
            for (Pair<String, Integer> modeData : modesList) {
                currentSum += modeData.second;
                if (currentSum >= selection) {
                    // Persisting the pick with its expiry lets later calls reuse it until that
                    // time.
                    localStorage.setString(CONFIG_KEY_PROMO_PAGE_MODE, modeData.first);
                    localStorage.setString(CONFIG_KEY_PROMO_PAGE_EXPIRY, newExpiryDate);
                    mMode = modeData.first;
                    Log.v(TAG, "selected mode - " + mMode + ", with expiry - " + newExpiryDate);
                    break;
                }
            }
        }
    }

    /**
     * Deletes both stored keys and resets mMode, which lets the draw in updateMode run.
     */
    protected void clearModeInfo(LocalStorage localStorage) {
        localStorage.delete(CONFIG_KEY_PROMO_PAGE_MODE);
        localStorage.delete(CONFIG_KEY_PROMO_PAGE_EXPIRY);
        mMode = null;
    }

    /**
     * Reached from a page once its assets are ready, and from download passes for ready locations.
     * It does nothing while the location is on screen. Otherwise it serialises the page, prepares
     * the location folder with its skin, writes content.json, marks the location ready, tells
     * mDelegate when online and stores the pending ETag. A failure at any step fails the location
     * instead.
     */
    @Override
    public void onLocationLoaded(String location, Object delegate) {
		Log.e(TAG, "PromotionPageImpl::onLocationLoaded - " + location);
		PromotionPage pp = mLocations.get(location);

		if (pp == null) {
			Log.e(TAG, "internal error - recieved onLocationLoaded for promotion page that is not in promotion page locations - " + location);
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR,this);
			return;
		}

		if (mWebView != null && mWebView.isDisplayed() && mWebView.getLocation().equals(location)) {
			Log.v(TAG, "location already displayed. will not take any actions - " + location);
			return;
		}

		JSONObject json = pp.toJson();
		if (json == null)
		{
			Log.e(TAG, "failed to create json object for location - " + location);
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
			return;
		}

		String jsonString = json.toString();
		if (null == jsonString)
		{
			Log.e(TAG, "failed to create json string for location - " + location);
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
			return;
		}

		// Has to come before writing content.json, because when the skin changes createLocation
		// clears the whole location folder.
		if (!createLocation(location)) {
			Log.e(TAG, "failed to create location folder with skin - " + location);
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR,this);
			return;
		}

		if (!mFileUtils.saveStringToFile(mCacheDir + location + "/content.json", jsonString)) {
			Log.e(TAG, "failed to create content.json for location - " + location);
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
			return;
		}

		// A location becomes ready only after its files are saved.
		synchronized (this) {
			mReadyLocations.add(location);
		}

		// Offline, the location is ready but mDelegate is not told; a later onConnectivityChanged
		// re-announces it.
		if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            mDelegate.onLocationLoaded(location, this);
        }

        // Storing the ETag only here means the header sent next time belongs to content that was
        // actually saved to the cache.
        String etag = mEtags.get(location);
        if (etag != null && !etag.isEmpty())
        {
            LocalStorage localStorage = getLocalStorage();
            if(null != localStorage)
            {
                String eTagKey = "ETag-" + location;
                localStorage.setString(eTagKey, etag);
                mEtags.remove(location);
            }
        }

	}

	/**
	 * The page stays in mLocations, so later download passes try the location again.
	 */
	@Override
	public void onLocationFailed(String location,
			PublishingSDKErrors error, Object delegate) {
		synchronized (this) {
			mReadyLocations.remove(location);
        }
		mDelegate.onLocationFailed(location, error, this);
    }

    /**
     * Forwards the event, logs a UI-interaction analytics sample, then fails the location as used,
     * so its content is not offered again until it reloads.
     */
    @Override
    public void onShown(String location, Object delegate) {
        mDelegate.onShown(location, this);
        try {
            JSONObject locationShownSample = new JSONObject();
            locationShownSample.put("UIAction", "Location Manager Pop Ups - Close");
            locationShownSample.put("UILocation", location);
            locationShownSample.put("UIName", "promotionPage");
            locationShownSample.put("UIType", "Popup");
            locationShownSample.put("platform", "ANDROID");
            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "uiInteraction", locationShownSample, true, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR, this);
    }

    /**
     * Forwards the failure, then queues a cache-only pass for the location; if it is still ready,
     * that pass just re-announces it.
     */
    @Override
    public void onShowFailed(String location, Object delegate) {
        mDelegate.onShowFailed(location,this);
        final ArrayList<String> locations = new ArrayList<>();
        locations.add(location);
        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                downloadPromotionPages(locations, false);
            }
        });
    }

    /**
     * Clears mShown, fails every ready location whose page no longer reports ready, and queues a
     * cache-only pass for the closed location and those. The copies are taken under the lock so
     * the failures raised in the loop do not change the collections being walked.
     */
    @Override
    public void onClosed(String location, Object delegate) {
        mDelegate.onClosed(location, this);
        mShown = false;

        final ArrayList<String> locations = new ArrayList<>();
        locations.add(location);

        Set<String> readyLocationCopy = new HashSet<>();
        Map<String, PromotionPage> locationsCopy;

        synchronized (this) {
            readyLocationCopy.addAll(mReadyLocations);
            locationsCopy = new HashMap<>(mLocations);
        }

        Iterator<String> readyLocationsIterator = readyLocationCopy.iterator();
        Set<String> locationsToRemove = new HashSet<>();

        while (readyLocationsIterator.hasNext()) {
            String currentLocation = readyLocationsIterator.next();
            PromotionPage promotionPage = locationsCopy.get(currentLocation);
            if (promotionPage != null && !promotionPage.isLocationReady())
            {
                locationsToRemove.add(currentLocation);
                locations.add(currentLocation);
            }
        }

        Iterator<String> locationsToRemoveIterator = locationsToRemove.iterator();

        while (locationsToRemoveIterator.hasNext())
        {
            onLocationFailed(locationsToRemoveIterator.next(), PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR, this);
        }

        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                downloadPromotionPages(locations, false);
            }
        });
	}

	@Override
	public void onClicked(String location, Object delegate) {
		
		mDelegate.onClicked(location, this);
	}

	/**
	 * Gathers the MD5 names of the skin URLs and the ad unit ids referenced by current pages, then
	 * deletes skin folders and ad unit folders, with their saved preferences, that nothing
	 * references.
	 */
	public void cleanUp() {
        ArrayList<String> skinsInUse = new ArrayList<>();
        ArrayList<String> adIdsInUse = new ArrayList<>();

        Iterator<PromotionPage> ppIterator = mLocations.values().iterator();

        while (ppIterator.hasNext()) {
            PromotionPage pp = ppIterator.next();
            skinsInUse.add(Utils.md5(pp.getSkinUrl()));

            if (pp.getAdUnits() != null) {
                for (AdUnit tempAdUnit : pp.getAdUnits()) {
                    adIdsInUse.add(tempAdUnit.getAdUnitId());
                }
            }

        }

        // clean skins folder
        File[] files = getFile(mAppInfo.getCacheDir() + "/ttpsdk/promoPage/skins").listFiles();
        // Skin folders are named by the MD5 of the skin URL, the same name createLocation copies
        // from.
        if (files != null) {
            for (File skin : files) {
                if (!skinsInUse.contains(skin.getName())) {
                    Log.v(TAG, "skin - " + skin.getName() + " is no longer in use by any promotion page. Will remove it from cache.");
                    mFileUtils.removeDir(skin.getAbsolutePath());
                }
            }
        }

        // With no ad unit referenced anywhere, the ad unit folders are left alone rather than all
        // deleted.
        if (adIdsInUse.isEmpty()) {
            Log.w(TAG, "No ad Units found from all promotion pages - no cleaning !!!");
            return;
        }
        //clean adUnits folder
        files = getFile(mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/").listFiles();
        if (files == null) {
            return;
        }
        for (File adFolder : files) {
            if (!adIdsInUse.contains(adFolder.getName())) {
                Log.v(TAG, "adUnit - " + adFolder.getName() + " is no longer in use by any promotion page. Will remove it from cache.");
                mFileUtils.removeDir(adFolder.getAbsolutePath());
                removeFromPersistentData(adFolder.getName());
            }
        }

    }

	/**
	 * Replaces the receiver of forwarded callbacks; placeholder pages already built by
	 * setLocations keep the delegate they were given.
	 */
	public void setDelegate(LocationInternalDelegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * Asks the open web view, or falls back to the value captured by close().
	 */
	@Override
	public boolean isClosedByBackButton()
	{
		return mWebView != null ? mWebView.isClosedByBackButton() : mClosedByBackButton; 
	}
	
	/**
	 * Empties the preferences file named "adUnitGatheredData" plus the ad unit id; apply() writes
	 * the change in the background.
	 */
	public void removeFromPersistentData(String adUnitId)
	{
		final String filesName = "adUnitGatheredData" + adUnitId;
		final SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences(filesName, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.apply();
	}

    /**
     * An unknown location counts as missing from disk.
     */
    private boolean verifyPromotionPageOnDisk(String location) {
        final PromotionPage pp = mLocations.get(location);
        if (pp != null) {
            return pp.verifyOnDisk();
        }
        return false;
    }

    /**
     * Overridable factory for the web view; getFile, getConnector, createPromotionPage and
     * getLocalStorage below serve the same role for their objects.
     */
    protected PromotionPageWebView getWebView(PromotionPage pp) {
		return new PromotionPageWebView(this, mWebViewDelegate, pp, mInAppDelegate);
	}

    protected File getFile(String path) {
        return new File(path);
    }

    protected boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(mAppInfo.getActivity());
    }

    /**
     * Width in density-independent pixels, for example 1080 px at density 3.0 gives 360. From API
     * 17, getRealMetrics measures the full display; earlier versions fall back to getMetrics.
     */
    @SuppressWarnings("deprecation")
    protected int getDeviceWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        return (int)(metrics.widthPixels / metrics.density);
    }

    /**
     * Height counterpart of getDeviceWidth, computed the same way.
     */
    @SuppressWarnings("deprecation")
    protected int getDeviceHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        return (int)(metrics.heightPixels / metrics.density);
    }

    protected HttpConnector getConnector() {
        return new HttpConnector();
    }

    protected PromotionPage createPromotionPage(PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate,
            AdUnitMgr adUnitMgr) {
        return new PromotionPage(appInfo, delegate, adUnitMgr, mInAppDelegate);
    }

    protected LocalStorage getLocalStorage() {
        return new LocalStorage(mAppInfo.getActivity());
    }

    /**
     * A location folder holds a copy of its skin plus an empty marker file named by the MD5 of the
     * skin URL. If the marker exists the folder is current; otherwise the folder is cleared and
     * refilled from skins/<md5>, and the marker is written only after a successful copy, so a
     * failed copy is tried again next time.
     */
    protected boolean createLocation(String location) {
        String skinFileName = Utils.md5(mLocations.get(location).getSkinUrl());
        String skinFilePath = mCacheDir + location + "/" + skinFileName;

        if (mFileUtils.isFileExist(skinFilePath)) {
            Log.v(TAG, "most current skin already exists in disk. will not download or change.");
            return true;
        } else {
            mFileUtils.clearDir(mCacheDir + location);

            boolean result = mFileUtils.copyDirContent(mCacheDir + "skins/" + skinFileName, mCacheDir + location);

            if (result) {
                mFileUtils.saveStringToFile(mCacheDir + location + "/" + skinFileName, "");
            } else {
                Log.e(TAG, "failed to copy skin from skin folder to location folder.");
            }
            return result;
        }
    }

    /**
     * Passes the response to the open web view, if any; with none, the call is dropped.
     */
    public void webViewParseResponse(String json) {
        if (mWebView != null) {
            mWebView.parseResponse(json, false);
        }
    }

    /**
     * Asks the open web view to close itself as its close action would; does nothing when none is
     * open.
     */
    public void webViewClose() {
        if (mWebView != null) {
            mWebView.handleActionClose(null);
        }
    }

    /**
     * Unknown locations report false.
     */
    @Override
    public boolean isVideo(String location)
    {
        PromotionPage promotionPage = mLocations.get(location);
        if(promotionPage != null){
            return promotionPage.isVideo();
        }

        return false;
    }

    /**
     * Queues a network pass over every known location; locations already ready are only
     * re-announced, not fetched again.
     */
    @Override
    public void inAppPurchaseUpdated() {
        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                downloadPromotionPages(new ArrayList<String>(mLocations.keySet()), true);
            }
        });
    }
}
