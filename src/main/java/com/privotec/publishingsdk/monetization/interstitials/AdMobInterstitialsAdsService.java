/*
 * Loads and shows AdMob interstitials, and reports load, show, click and close events to the
 * location delegate. The constructor stores the keys, parses optional extras, sets child-directed
 * tagging and starts the first load. Each load runs on the UI thread in initializeAdOnUiThread,
 * which picks a key, builds a consent-aware request and keeps the loaded ad. A dismissed ad is
 * dropped and a new load begins. A lifecycle listener sets the first-of-session flag again on a
 * new session or app restart, so the next load uses the first key.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMobInterstitialsAdsService extends InterstitialsAdsService implements InterstitialsAdsProviders
{
	/**
	 * Key for the first load of each session. It falls back to mAdKey when firstAdKey is null or
	 * empty.
	 */
	private String             mFirstAdKey;
	private Bundle             mExtras;
	private InterstitialAd     mInterstitial;
	private String             mAdNetwork;
	private boolean            mAdReady;
	/**
	 * Cleared when an ad shows and set on click. It decides whether onClosed receives this service
	 * or null.
	 */
	private boolean            mAdWasClicked;
	public  AdMobInterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationFetcher,
	                                     String adKey,  String firstAdKey, String name, LocationInternalDelegate locationInternalDelegate, JSONObject attributes)
	{
		// The JSON attributes reach the base class as a string, or as null when absent.
		super(appInfo, connectivity, configurationFetcher, adKey, name, locationInternalDelegate, attributes != null ? attributes.toString() : null);
		if (firstAdKey != null && firstAdKey.isEmpty() == false)
			mFirstAdKey = firstAdKey;
		else
			mFirstAdKey = mAdKey;
		mAdReady = false;

		// A new session or app restart sets the flag read by chooseKey, so the next load uses
		// mFirstAdKey again.
		ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate(){
			@Override
			public void onResume(AppLifeCycleResumeState state, Object data)
			{
				super.onResume(state, data);
				if (state == AppLifeCycleResumeState.ALCRS_NEW_SESSION || state == AppLifeCycleResumeState.ALCRS_RESTART_APP)
					mIsFirstCacheRequestForSession = true;
			}
		});
		if (attributes != null)
		{
			try
			{
				mExtras = new Bundle();
				// Only an "applovin" array with exactly one entry yields alPlacement. An empty
				// array or one with several entries adds nothing.
				if (attributes.has("applovin"))
				{
					JSONArray alPlacementTargets = attributes.getJSONArray("applovin");
					if (alPlacementTargets != null)
					{
						if (alPlacementTargets.length() == 1)
							mExtras.putString("alPlacement", alPlacementTargets.getString(0));
					}
				}
			}
			catch (JSONException e)
			{
				// On a parse error the bundle keeps whatever was put into it before the exception.
				Log.e(TAG, "failed parsing admob extra values. exception - " + e.getMessage());
			}
		}

		MobileAds.initialize(mAppInfo.getActivity(), new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus status)
			{
			}
		});

		// This is set before initializeAd, so the first request already carries the child-directed
		// tag.
		MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder().setTagForChildDirectedTreatment(getTagForChildDirectedTreatment()).build());

		initializeAd();
	}

	/**
	 * Returns 1 for the CHILDREN or MIXED_CHILDREN audience and 0 for any other.
	 */
	private int getTagForChildDirectedTreatment()
	{
		int tagForChildDirectedTreatment = 0;
		GlobalData.AudienceMode audienceMode = ((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode();
		if (audienceMode == GlobalData.AudienceMode.CHILDREN || audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN)
			tagForChildDirectedTreatment = 1;
		Log.v(TAG, "AdMobInterstitialsAdsService createAdRequest tagForChildDirectedTreatment - " +  (tagForChildDirectedTreatment == 1));
		return tagForChildDirectedTreatment;
	}

	/**
	 * A network extras bundle is created only when a content rating exists, AdMob consent is
	 * refused or UA mode is on. For example, with no rating, consent given and no UA mode, the
	 * request has no extras.
	 */
	private AdRequest createAdRequest()
	{
		AdRequest.Builder builder = new AdRequest.Builder();
		ConsentInstructor consentInstructor = (ConsentInstructor)ServiceManager.instance().getConsentInstructor();
		consentInstructor.setConsentToAllProviders(false);
		Bundle extras = null;
		String contentRating = ((GlobalData)ServiceManager.instance().getGlobalData()).getAdmobFilteringTag();
		if (contentRating != null)
		{
			extras = new Bundle();
			extras.putString("max_ad_content_rating", contentRating);
		}
		if (consentInstructor.shouldConsent("admob") == false)
		{
			if (extras == null)
				extras = new Bundle();
			Log.v(TAG, "createAdRequest npa - 1");
			// "npa" set to "1" is added whenever AdMob consent should not be given.
			extras.putString("npa", "1");
		}
		if (consentInstructor.isUAMode())
		{
			if (extras == null)
				extras = new Bundle();
			Log.v(TAG, "createAdRequest tag_for_under_age_of_consent - true");
			extras.putBoolean("tag_for_under_age_of_consent", true);
		}
		if (extras != null)
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		return builder.build();
	}

	private void initializeAd()
	{
		// Clearing the ad first makes cacheAd return false until the new load succeeds.
		mInterstitial = null;
		mAppInfo.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				initializeAdOnUiThread();
			}
		});
	}

	// The first load of each session uses the first ad key, later loads the regular one.
	private String chooseKey()
	{
		// The flag is consumed here. The first call after construction or a new session returns
		// mFirstAdKey, and later calls return mAdKey.
		if (mIsFirstCacheRequestForSession)
		{
			mIsFirstCacheRequestForSession = false;
			return mFirstAdKey;
		}
		return mAdKey;
	}

	/**
	 * Attached to each loaded ad in onAdLoaded and detached when that ad is replaced or stopped.
	 */
	private FullScreenContentCallback mFullScreenContentCallback = new FullScreenContentCallback()
	{
		public void onAdClicked()
		{
			Log.v(TAG, "interstitial onAdClicked [onAdLeftApplication]");
			mDelegate.onClicked(null, AdMobInterstitialsAdsService.this);
			mAdWasClicked = true;
		}

		public void onAdDismissedFullScreenContent()
		{
			Log.v(TAG, "interstitial onAdDismissedFullScreenContent [onAdClosed]");
			mAdReady = false;
			Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
			mDelegate.onClosed(null, (mAdWasClicked ? AdMobInterstitialsAdsService.this : null));
			// the shown ad is spent: drop it and load the next one
			initializeAd();
			// After the first dismissal, load and show failures no longer trigger a retry.
			mFirstRegularKeyUsage = false;
		}

		public void onAdFailedToShowFullScreenContent(AdError adError)
		{
			Log.v(TAG, "interstitial onAdFailedToShowFullScreenContent with error: " + adError.getCode());
			mAdReady = false;
			mDelegate.onShowFailed(null, AdMobInterstitialsAdsService.this);
			// The same single-retry rule as in onAdFailedToLoad.
			if (!mIsFirstCacheRequestForSession)
			{
				if (mFirstRegularKeyUsage)
				{
					initializeAd();
					mFirstRegularKeyUsage = false;
				}
			}
		}

		public void onAdShowedFullScreenContent()
		{
			Log.v(TAG, "interstitial onAdShowedFullScreenContent [onAdOpened]");
			mDelegate.onShown(null, AdMobInterstitialsAdsService.this);
			mAdWasClicked = false;
		}
	};


	private boolean mIsFirstCacheRequestForSession = true;
	/**
	 * Allows one retry with the regular key. It is cleared by that retry or by any dismissal and
	 * never set back.
	 */
	private boolean mFirstRegularKeyUsage = true;
	private void initializeAdOnUiThread()
	{
		// Detaching the callback stops events from the replaced ad reaching the delegate.
		if (mInterstitial != null)
		{
			mInterstitial.setFullScreenContentCallback(null);
			mInterstitial = null;
		}
		InterstitialAd.load(mAppInfo.getActivity(), chooseKey(), createAdRequest(),
			new InterstitialAdLoadCallback()
			{
				@Override
				public void onAdLoaded(InterstitialAd interstitialAd)
				{
					mInterstitial = interstitialAd;
					mInterstitial.setFullScreenContentCallback(mFullScreenContentCallback);
					Log.v(TAG, "interstitial onAdLoaded " + mInterstitial.getResponseInfo().getMediationAdapterClassName());
					// The network name comes from the mediation adapter class name in the
					// response.
					mAdNetwork = Utils.convertAdmobMedName(mInterstitial.getResponseInfo().getMediationAdapterClassName());
					mAdReady = true;
					mDelegate.onLocationLoaded(null, AdMobInterstitialsAdsService.this);
				}

				@Override
				public void onAdFailedToLoad(LoadAdError adError)
				{
					super.onAdFailedToLoad(adError);
					Log.v(TAG, "interstitial onAdFailedToLoad with error: " + adError.getCode());
					mAdReady = false;
					mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, AdMobInterstitialsAdsService.this);
					// Example: the session's first load uses mFirstAdKey and fails. chooseKey has
					// already cleared mIsFirstCacheRequestForSession and mFirstRegularKeyUsage is
					// still true, so one reload runs with mAdKey and the flag is cleared. A second
					// failure gets no retry.
					if (!mIsFirstCacheRequestForSession)
					{
						if (mFirstRegularKeyUsage)
						{
							initializeAd();
							mFirstRegularKeyUsage = false;
						}
					}
				}
			});
	}

	/**
	 * Starts no load. It only reports whether a loaded ad is held.
	 */
	@Override
	public boolean cacheAd()
	{
		Log.v(TAG, "interstitial cacheAd");
		return mInterstitial != null;
	}

	@Override
	public void stopAds()
	{
		// The ad is dropped on the UI thread and no new load starts, so show fails until a later
		// load.
		mAppInfo.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mInterstitial != null)
				{
					mInterstitial.setFullScreenContentCallback(null);
					mInterstitial = null;
				}
			}
		});
	}

	@Override
	public void show()
	{
		// With no loaded ad, onShowFailed fires at once instead of through the content callback.
		if (mInterstitial != null)
			mInterstitial.show(mAppInfo.getActivity());
		else
			mDelegate.onShowFailed(null, AdMobInterstitialsAdsService.this);
	}

	@Override
	public String getAdNetwork()
	{
		// Null until the first successful load.
		return mAdNetwork;
	}
}
