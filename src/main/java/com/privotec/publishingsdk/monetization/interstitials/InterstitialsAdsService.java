/*
 * Base for interstitial providers. It keeps the construction settings in protected fields for
 * subclasses, while subclasses supply caching, showing and stopping.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

public abstract class InterstitialsAdsService
{
	protected final String mAdKey;
	protected final String mAttributes;
	/**
	 * The name passed in serves as both the log tag and the value getName returns.
	 */
	protected final String TAG;
	protected final PublishingSDKAppInfo mAppInfo;
	/**
	 * Holds the caller's array itself, so changes the caller makes are visible here.
	 */
	protected final boolean[] mConnectivity;
	protected final ConfigurationFetcherHelper mConfigurationFetcher;
	protected final LocationInternalDelegate mDelegate;
	/**
	 * Starts false. Nothing in this class changes it.
	 */
	protected Boolean mCached;
	public InterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationFetcher, String adKey, String name, LocationInternalDelegate locationInternalDelegate, String attributes)
	{
		TAG = name;
		mAdKey = adKey;
		mAppInfo = appInfo;
		mDelegate = locationInternalDelegate;
		mConnectivity = connectivity;
		mConfigurationFetcher = configurationFetcher;
		mCached = false;
		mAttributes = attributes;
	}
	public String getName()
	{
		return TAG;
	}
	public String getAdKey()
	{
		return mAdKey;
	}
	public boolean getCached()
	{
		return mCached;
	}
	public String getAttributes()
	{
		return mAttributes;
	}
	public abstract boolean cacheAd();
	/**
	 * Returns null by default for providers that do not report a network.
	 */
	public String getAdNetwork(){return null;}
	public abstract void show();
	public abstract void stopAds();
}
