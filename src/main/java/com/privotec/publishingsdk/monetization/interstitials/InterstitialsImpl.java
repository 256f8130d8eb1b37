/*
 * Waits for a configuration fetch whose interstitialsProviders list holds an AdMob entry with an
 * adKey, then creates the single provider and ignores later fetches. Readiness is one flag shared
 * by all interstitial locations: a load success or failure fans out to every configured location,
 * and showing clears the flag until the next load callback. show records the location so the later
 * shown, show-failed, closed and clicked callbacks can be reported against it.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// The location manager's "interstitial" source: one interstitial ad (AdMob) serves all its locations; the ad's callbacks,
// which carry no location, reach the location manager with the location being shown and this source.
public class InterstitialsImpl extends Source implements ConfigurationFetcherDelegate, LocationInternalDelegate
{
	private static final String TAG = InterstitialsImpl.class.getSimpleName();

	private final static String CONFIG_KEY_INTERSTITIAL = "interstitial";
	private final static String CONFIG_KEY_PROVIDERS = "interstitialsProviders";

	private final PublishingSDKAppInfo mAppInfo;
	private final LocationInternalDelegate mDelegate;
	private final ConfigurationFetcherHelper mConfigurationFetcher;
	private Set<String> mInterstitialLocations;
	private InterstitialsAdsProviders mProvider;
	private boolean mAdReady = false;
	private String mShownLocation;

	/**
	 * Registers with the global configuration fetcher here, so the provider is built later in
	 * onConfigurationFetched, not in the constructor.
	 */
	private InterstitialsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AppLifeCycleMgr appLifeCycleMgr, String language, LocationInternalDelegate delegate)
	{
		super(appInfo);
		this.mAppInfo = appInfo;
		this.mDelegate = delegate;
		this.mInterstitialLocations = new HashSet<String>();
		this.mConfigurationFetcher = new ConfigurationFetcherHelper(config, CONFIG_KEY_INTERSTITIAL);

		ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
	}

	@Override
	public void onConfigurationFetched(boolean hasChanged)
	{
		// The provider is created once; later fetches keep it whether or not the configuration
		// changed.
		if (mProvider != null)
			return;

		JSONArray providers = mConfigurationFetcher.getJSONArray(CONFIG_KEY_PROVIDERS);
		if (providers == null)
			return;

		for (int i = 0; i < providers.length(); i++)
		{
			JSONObject provider = providers.optJSONObject(i);
			// Only an AdMob entry with an adKey qualifies, and the first such entry wins.
			// firstAdKey and attributes are optional and arrive as null when absent.
			if (provider != null && provider.optString("provider").equalsIgnoreCase("admob") && provider.has("adKey"))
			{
				Log.v(TAG, "onConfigurationFetched, creating the admob interstitial");
				mProvider = new AdMobInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, provider.optString("adKey"),
					provider.optString("firstAdKey", null), "admob", this, provider.optJSONObject("attributes"));
				return;
			}
		}
	}

	@Override
	public void onConnectivityChanged() {
	}

	@Override
	public void setLocations(Map<String, Set<String>> locations)
	{
		// A map without the interstitial key keeps the previous set, so this call replaces the
		// locations but never clears them. The given set is stored by reference.
		Set<String> newLocationsSet = locations.get(CONFIG_KEY_INTERSTITIAL);

		if (newLocationsSet != null)
			mInterstitialLocations = newLocationsSet;
	}

	@Override
	public boolean isLocationReady(String location)
	{
		// A location outside the configured set is never ready, even while the shared ad is
		// loaded.
		return mAdReady && mInterstitialLocations.contains(location);
	}

	@Override
	public boolean show(String location)
	{
		if (!isLocationReady(location))
			return false;

		// Set before show() so that callbacks arriving during or after it are reported for this
		// location; it stays until the next show.
		mShownLocation = location;
		mProvider.show();
		return true;
	}

	@Override
	public boolean isClosedByBackButton() {
		return false;
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public void onLocationLoaded(String location, Object source)
	{
		Log.v(TAG, "interstitial loaded");
		// The location argument is ignored; the one loaded ad makes every configured interstitial
		// location ready at once, and each is reported separately.
		mAdReady = true;
		for (String interstitialLocation : mInterstitialLocations)
			mDelegate.onLocationLoaded(interstitialLocation, this);
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error, Object source)
	{
		Log.v(TAG, "interstitial failed to load");
		// The failure likewise clears readiness for every configured location and reports each one
		// with the same error.
		mAdReady = false;
		for (String interstitialLocation : mInterstitialLocations)
			mDelegate.onLocationFailed(interstitialLocation, error, this);
	}

	@Override
	public void onShown(String location, Object source)
	{
		// A shown ad is used up, so no location is ready again until another load callback
		// arrives.
		mAdReady = false;
		mDelegate.onShown(mShownLocation, this);
	}

	@Override
	public void onShowFailed(String location, Object source)
	{
		// This and the following callbacks use the location recorded by show rather than the
		// argument.
		mDelegate.onShowFailed(mShownLocation, this);
	}

	@Override
	public void onClosed(String location, Object source)
	{
		mDelegate.onClosed(mShownLocation, this);
	}

	@Override
	public void onClicked(String location, Object source)
	{
		mDelegate.onClicked(mShownLocation, this);
	}
}
