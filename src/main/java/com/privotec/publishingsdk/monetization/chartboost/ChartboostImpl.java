/*
 * Connects TTChartboost interstitials to the Source contract, reporting each configured location's
 * loaded, failed, shown, clicked and closed events to a LocationInternalDelegate. Configuration
 * fetches supply the id and signature. Once both are non-empty, a Handler message runs
 * InitializeAd, whose didInitialize callback sets mInitialized and caches every location. Caching
 * passes through cacheChartboost to the UI thread and then cacheAd, which checks membership, flags
 * and network. mLocationsAreCaching blocks duplicate requests until a cache or load-failure
 * callback clears the entry. Failed loads retry after a minute, and a connectivity receiver
 * re-reports locations when the network drops or returns.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.chartboost.sdk.events.ShowError;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartboostImpl extends Source implements ConfigurationFetcherDelegate
{
	private static final String TAG = ChartboostImpl.class.getSimpleName();
	
	/**
	 * Names both the configuration section read by mConfigurationFetcher and the key whose
	 * location set setLocations takes from its map.
	 */
	private final static String CONFIG_KEY_CHARTBOOST = "chartboost";
	private final static String CONFIG_KEY_CHARTBOOST_ID = "chartboostId";
	private final static String CONFIG_KEY_CHARTBOOST_SIGNATURE = "chartboostSignature";
	private final static String LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL = "chartboostEnableInterstitial";
	
	private LocationInternalDelegate mDelegate;
	/**
	 * Locations this source serves; setLocations stores the map's own set here rather than a copy,
	 * so clearLocations empties that same set.
	 */
	private Set<String> mChartboostLocations;
	private TTChartboostDelegate mTTChartboostDelegate;
	private String mChartboostId;
	private String mChartboostSignature;
	private final ConfigurationFetcherHelper mConfigurationFetcher;
	/**
	 * False until a configuration is fetched, then the chartboostEnableInterstitial value read
	 * with a default of true.
	 */
	private boolean mEnabledInterstitial = false;
	/**
	 * Set only by didInitialize; every cache path and show check it, so nothing is cached or shown
	 * before initialization is reported.
	 */
	private boolean mInitialized = false;
	private final PublishingSDKAppInfo mAppInfo;
	/**
	 * Locations with a cache request in flight: cacheAd adds entries on the UI thread and the
	 * cache and load-failure callbacks remove them under this object's lock.
	 */
	private final Set<String> mLocationsAreCaching;
	
	/**
	 * Field initializers run right after super(appInfo), so mConnReceiver already exists when it
	 * is registered below; Source's constructor has registered its own connectivity receiver as
	 * well.
	 */
	private ChartboostImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, LocationInternalDelegate delegate)
	{
		super(appInfo);
		this.mDelegate = delegate;
		this.mAppInfo = appInfo;
		this.mChartboostLocations = new HashSet<String>();
		this.mConfigurationFetcher = new ConfigurationFetcherHelper(config, CONFIG_KEY_CHARTBOOST);
		this.mLocationsAreCaching = new HashSet<String>();
		
		appInfo.getActivity().registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// From here on onConfigurationFetched drives initialization; the constructor initializes
		// nothing.
		ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
	}
	
	/**
	 * Runs through mInitializeAdHandler. TTChartboost.init runs on every call, but the delegate is
	 * created and added only once, because later calls find mTTChartboostDelegate already set.
	 */
	private void InitializeAd()
	{
		TTChartboost.init(mChartboostId, mChartboostSignature, mAppInfo.getActivity());
		
		if (mTTChartboostDelegate == null)
		{
			mTTChartboostDelegate = new TTChartboostDelegate()
			{
				@Override
				public void didInitialize() {
					mInitialized = true;
					
					// Locations can only be cached after initialization, so the first round of
					// cache requests for the current set starts here.
					Iterator<String> itr = mChartboostLocations.iterator();
					while (itr.hasNext()) {
						String location = itr.next();
						
						cacheChartboost(location, 0);
					}
				}

				@Override
				public void didCacheInterstitial(String location) 
				{					
					synchronized (ChartboostImpl.this) {
						mLocationsAreCaching.remove(location);
					}
					
					// A location dropped by setLocations or clearLocations while its request was
					// pending gets no report.
					if (mChartboostLocations.contains(location))
					{
						// Configuration may have disabled the source or interstitials while the
						// request was pending, so a cached ad is then reported as failed.
						if ((!mEnabled) || (!mEnabledInterstitial))
						{
							Log.v(TAG, "didCacheInterstitial, location:" + location + ". report failure mEnabled: " + mEnabled + ", mEnabledInterstitial" + mEnabledInterstitial);
							mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
						}
						else
						{
							Log.v(TAG, "didCacheInterstitial, location:" + location);
							mDelegate.onLocationLoaded(location, ChartboostImpl.this);							
						}
					}
				}

				@Override
				public void didClickInterstitial(String location) 
				{
					Log.v(TAG, "didClickInterstitial, location:" + location);
					mDelegate.onClicked(location, ChartboostImpl.this);
				}

				@Override
				public void didCloseInterstitial(String location) 
				{
					Log.v(TAG, "didCloseInterstitial, location:" + location);
				}

				@Override
				public void didDismissInterstitial(String location) 
				{
					Log.v(TAG, "didDismissInterstitial, location:" + location);
					mDelegate.onClosed(location, ChartboostImpl.this);
				}

				@Override
				public void didDisplayInterstitial(String location) 
				{
					// Logs adShow to the ANALYTICS_TARGET_DELTA_DNA target and Chartboost
					// Impression to the internal targets; a JSONException skips only adShow, and
					// the impression is still logged.
					if (ServiceManager.instance().getAnalytics() != null)
					{
						JSONObject impressionData = new JSONObject();
						try {
							impressionData.put("location", location);
							
							JSONObject adShowData = new JSONObject();
							adShowData.put("adProvider", "chartboost");
							adShowData.put("adProviderVersion", "NA");
							adShowData.put("adType", "INTERSTITIAL");
							adShowData.put("adStatus", "SHOWN");
							adShowData.put("rvShown", 0);
							adShowData.put("interShown", 0);
							adShowData.put("bannerShown", 0);
							adShowData.put("location", location);
							
							if (ServiceManager.instance().getAnalytics() != null)
								ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adShow", adShowData, false, true);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "Chartboost Impression", impressionData, false, true);
					}
					
					Log.v(TAG, "didDisplayInterstitial, location:" + location);
					mDelegate.onShown(location, ChartboostImpl.this);
				}

				@Override
				public void didFailToLoadInterstitial(String location, int error) 
				{					
					synchronized (ChartboostImpl.this) {
						mLocationsAreCaching.remove(location);
					}
					
					// Error codes arrive as ints and are matched against ShowError.Code ordinals;
					// these two codes are also reported as show failures, on top of the handling
					// below.
					if ((error == ShowError.Code.INTERNAL.ordinal())
							||
						(error == ShowError.Code.AD_ALREADY_VISIBLE.ordinal())
					)
					{
						mDelegate.onShowFailed(location, this);
					}
					
					if (mChartboostLocations.contains(location))
					{
						Log.v(TAG, "didFailToLoadInterstitial, location:" + location + ", error: " + error);
						mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
						// Retries after 60000 ms, one minute; cacheAd rechecks membership and
						// flags then, so a location removed meanwhile is not requested.
						cacheChartboost(location, 60000);
					}
				}
			};
			
			TTChartboost.addDelegate(mTTChartboostDelegate);
		}
		
		mEnabled = true;
	}

	/**
	 * Runs under this object's lock and acts only once TTChartboost reports initialization. On
	 * loss, every location fails with the no-internet error. On return, only locations already
	 * holding an interstitial are reported loaded, and no new cache requests start here.
	 */
	protected final BroadcastReceiver mConnReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{		
			synchronized (ChartboostImpl.this) {
				if (!Utils.isNetworkAvailable(mAppInfo.getActivity()))
				{
					if (TTChartboost.isCharboostInitialized())
					{
						Iterator<String> itr = mChartboostLocations.iterator();
						while (itr.hasNext())
						{
							String location = itr.next();
							if (mDelegate != null)
								mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_NO_INTERNET_CONNECTION_ERROR, ChartboostImpl.this);
						}
					}
				}
				else
				{
					if (TTChartboost.isCharboostInitialized())
					{
						Iterator<String> itr = mChartboostLocations.iterator();
						while (itr.hasNext())
						{
							String location = itr.next();
							if ((mDelegate != null) && (TTChartboost.hasInterstitial(location)))
							{
								mDelegate.onLocationLoaded(location, ChartboostImpl.this);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread constructing this object, so
	 * InitializeAd runs there whatever thread delivers the configuration; the message code 1 is
	 * not inspected.
	 */
	public final Handler mInitializeAdHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.v(TAG, "InitializeAd handler");
			InitializeAd();
		}
	};
	
	/**
	 * Reads the credentials and the interstitial switch, then makes at most one state change. On a
	 * first fetch with both values non-empty, mInitialized is false, so an init message is posted.
	 * A later fetch with an empty id after init turns mEnabled false, and one restoring the
	 * credentials turns it true again. Init is requested only while mInitialized is false, so
	 * credentials that change after init never reach TTChartboost.init.
	 */
	@Override
	public void onConfigurationFetched(boolean hasChanged)
	{		
		mChartboostId = mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_ID);
		mChartboostSignature = mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_SIGNATURE);
		
		mEnabledInterstitial = mConfigurationFetcher.getBool(LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL, true);
		
		boolean isChartboostEnabled =
			(mChartboostId != null && !mChartboostId.isEmpty()) &&
			(mChartboostSignature!= null && !mChartboostSignature.isEmpty());
		
		if (isChartboostEnabled && mInitialized == false)
			mInitializeAdHandler.obtainMessage(1).sendToTarget();
		
		else if (isChartboostEnabled && mEnabled == false) {
				mEnabled = true;
		}
		
		else if (!isChartboostEnabled && mInitialized && mEnabled) {
			mEnabled = false;
		}
		
		// True for every configuration after the first one
		boolean isRefetchedConfiguration = !mFirstConfigurationFetched;
		mFirstConfigurationFetched = false;
		
		// On a refetch, report locations as failed first; then cache ads where possible
		Iterator<String> itr = mChartboostLocations.iterator();
		while (itr.hasNext())
		{
			String location = itr.next();
			
			if (isRefetchedConfiguration) {
				mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
			}
			
			// On the first fetch the init message has not run yet, so mInitialized is false and
			// caching waits for didInitialize.
			if (mInitialized)
				cacheChartboost(location, 0);
		}
	}

	/**
	 * Network changes are handled by mConnReceiver instead.
	 */
	@Override
	public void onConnectivityChanged() {
	}
	
	/**
	 * Returns unchanged when the map has no chartboost entry. Otherwise each old location missing
	 * from the new set fails with the obsolete error before the set is replaced: for old {a, b}
	 * and new {b, c}, only a fails. New locations are cached later, on the next fetch,
	 * initialization or retry, not here.
	 */
	@Override
	public void setLocations(Map<String, Set<String>> locations)
	{
		Set<String> newLocationsSet = locations.get(CONFIG_KEY_CHARTBOOST);

		if (newLocationsSet == null)
			return;
		
		Iterator<String> itr = mChartboostLocations.iterator();
		while (itr.hasNext()) {
			String location = itr.next();
			if (newLocationsSet.contains(location) == false) {
				mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR, ChartboostImpl.this);
			}
		}
		
		mChartboostLocations = newLocationsSet;
	}
	
	/**
	 * Every current location is reported failed before the set is emptied.
	 */
	public void clearLocations()
	{
		Iterator<String> itr = mChartboostLocations.iterator();
		while (itr.hasNext()) {
			String location = itr.next();
			mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
		}

		mChartboostLocations.clear();
	}
	
	/**
	 * Always moves to the UI thread first; a positive delay is then scheduled with a Handler
	 * created there, so the delayed cacheAd also runs on the UI thread.
	 */
	private void cacheChartboost(final String location, final long delayMillis)
	{
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				if (delayMillis <= 0) {
					cacheAd(location);
				} else {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							cacheAd(location);
						}
					}, delayMillis);
				}
			}
		});
	}
	
	/**
	 * Returns true only when membership, all three flags and the network hold and the work was
	 * handed to the UI thread; otherwise it returns false, reporting a failure only when the
	 * network is missing.
	 */
	private boolean cacheAd(final String location)
	{
		Log.v(TAG, "cacheAd, location:" + location + ", mInitialized: " + mInitialized + ", mEnabled: " + mEnabled + ", mEnabledInterstitial: " + mEnabledInterstitial);
		
		if ((mChartboostLocations.contains(location)) &&
			(mInitialized) &&
			(mEnabled) &&
			(mEnabledInterstitial))
		{
			if (Utils.isNetworkAvailable(mAppInfo.getActivity()))
			{
				// When called from cacheChartboost this already runs on the UI thread, where
				// runOnUiThread executes at once; mInitialized is checked again inside.
				mAppInfo.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() 
					{
						Log.v(TAG, "cacheAd on ui thread, location:" + location);
						
						// With no cached ad, at most one request per location is outstanding, and
						// a location already pending gets no report until its callback arrives. An
						// already cached ad triggers no callback, so it is reported here directly.
						if ((mInitialized) && (TTChartboost.hasInterstitial(location) == false))
						{
							if (!mLocationsAreCaching.contains(location))
							{
								mLocationsAreCaching.add(location);
								TTChartboost.cacheInterstitial(location);
							}
						}
						else
						{
							if ((!mEnabled) || (!mEnabledInterstitial))
							{
								mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
							}
							else
							{
								mDelegate.onLocationLoaded(location, ChartboostImpl.this);
							}
						}
					}
				});
				
				return true;
			}
			else
			{
				mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
			}
		}
	
		return false;
	}
	
	/**
	 * Checks network, initialization, both enable flags and a cached interstitial; membership in
	 * mChartboostLocations is checked by show but not here.
	 */
	@Override
	public boolean isLocationReady(String location)
	{
		return
			(Utils.isNetworkAvailable(mAppInfo.getActivity()) &&
			mInitialized &&
			mEnabled &&
			mEnabledInterstitial) &&
			(TTChartboost.hasInterstitial(location));
	}

	@Override
	public boolean show(String location)
	{
		if ((Utils.isNetworkAvailable(mAppInfo.getActivity())) &&
				(mChartboostLocations.contains(location)) &&
				(mInitialized) &&
				(mEnabled) &&
				(mEnabledInterstitial))
		{
			// If showInterstitial returns false, show returns false with no report.
			if (!TTChartboost.showInterstitial(location, mTTChartboostDelegate))
				return false;
			// After a successful show, the location is reported failed with the used error before
			// returning true.
			mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_USED_ERROR, ChartboostImpl.this);
			return true;
		}
		
		return false;
	}

	public void setDelegate(LocationInternalDelegate delegate)
	{
		this.mDelegate = delegate;
	}

	@Override
	public boolean isClosedByBackButton() {
		return false;
	}

	@Override
	public boolean close() {
		return false;
	}

	/**
	 * Unregisters the receiver added in the constructor; the one registered by Source is removed
	 * by its own lifecycle delegate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mAppInfo.getActivity().unregisterReceiver(mConnReceiver);
	}
}
