/*
 * Keeps an ordered waterfall of rewarded-video provider bridges, built from fetched configuration,
 * and shows an ad from the first provider that is ready. The constructor creates the configuration
 * helper, registers for lifecycle and connectivity events, builds the provider delegate and then
 * subscribes to configuration fetches. Each fetch made while online runs initAdProviders on the UI
 * thread. That method rebuilds the waterfall and unused lists only when the configured provider
 * names change. showAd walks the waterfall, remembers the provider that played, logs analytics and
 * hides banners. The lifecycle callbacks forward pause and resume to that remembered provider, and
 * the connectivity flag set by the receiver gates readiness and fetch handling.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.EcpmProvider;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardedAdsServiceImpl extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate, RewardedAdsService, EcpmProvider{

	protected static final String TAG = RewardedAdsServiceImpl.class.getSimpleName();
	
	protected Activity mActivity;
	/**
	 * Rewritten by the connectivity receiver on each broadcast, and read by isAdReady and
	 * onConfigurationFetched.
	 */
	protected boolean mConnectivity;
	protected AdsProviderDelegate mAdsProviderDelegate = null;
	/**
	 * Holds providers in the order they appear in the "rvProviders" configuration, which is the
	 * order showAd tries them in.
	 */
	protected List<AdsProviderBridgeImpl> mAdsProvidersWaterfall = null;
	/**
	 * Holds bridges built earlier that the current configuration no longer lists, so
	 * reuseObjectIfExist can return the same instance if they come back.
	 */
	protected List<AdsProviderBridgeImpl> mAdsProvidersUnused = null;
	/**
	 * The previous fetch's array, which initAdProviders compares with the new one to decide
	 * whether a rebuild is needed.
	 */
	protected JSONArray mProvidersArray = null;
	protected ConfigurationFetcherHelper mConfigurationFetcherHelper;
	/**
	 * Set only when a provider is about to show, and cleared on a failed show or on the next
	 * onResume.
	 */
	protected AdsProviderBridge mCurrentlyPlayingProvider = null;
	protected boolean mBannerIsShown;
	/**
	 * True for about five seconds after a successful show while a banners service exists; during
	 * that time isAdReady and showAd both report true.
	 */
	private boolean mShowInProcess;
	private BroadcastReceiver mConnReceiver;

	/**
	 * Leaves every field unset, so callers must fill in the lists, delegate and helper before use.
	 */
	protected RewardedAdsServiceImpl() {
		
	}
	
	/**
	 * With null keys this returns before anything is created or registered, so the instance gets
	 * no lifecycle, connectivity or configuration callbacks.
	 */
	public RewardedAdsServiceImpl(RewardedAdsDelegate rewardedAdsDelegate, Map<String, Object> keys, Activity activity, AppLifeCycleMgr lifeCycleManager) {
		if (keys == null) {
			Log.d(TAG, "Keys are empty. Intialization Failed!");
			return;
		}
		mConnectivity = Utils.isNetworkAvailable(activity);
		mActivity = activity;

		mConfigurationFetcherHelper = new ConfigurationFetcherHelper(keys, "rewardedAds");
		lifeCycleManager.register(this);
		initConnectivityManager(activity);
		mAdsProviderDelegate = new AdsProviderDelegate(this, rewardedAdsDelegate, mConnectivity);
		mAdsProvidersWaterfall = new ArrayList<AdsProviderBridgeImpl>();
		mAdsProvidersUnused = new ArrayList<AdsProviderBridgeImpl>();
		mBannerIsShown = false;
		mShowInProcess = false;
		Log.d(TAG, "PSDK FULL VERSION 4.20.1.937.7");
		// Subscribes only after the lists and the delegate exist, because a fetch callback reads
		// them through initAdProviders.
		ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
		
	}

	/**
	 * Re-reads network state on every CONNECTIVITY_ACTION broadcast and passes it to the delegate;
	 * the receiver is kept in a field so onDestroy can unregister it.
	 */
	protected void initConnectivityManager(final Activity activity) {
		activity.registerReceiver(mConnReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				mConnectivity = Utils.isNetworkAvailable(activity); 
				mAdsProviderDelegate.updateConnectivityStatus(mConnectivity);
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/**
	 * Matches names case-insensitively, searching the waterfall before the unused list, and
	 * returns the first match or null.
	 */
	protected AdsProviderBridgeImpl reuseObjectIfExist(String providerName) {
		if (mAdsProvidersWaterfall != null) {
			
			for (int i = 0; i < mAdsProvidersWaterfall.size(); i++) {
				AdsProviderBridgeImpl provider = mAdsProvidersWaterfall.get(i);
				if (provider.mName.equalsIgnoreCase(providerName)) {
					return provider;
				}
			}
		}
		
		if (mAdsProvidersUnused != null) {
			
			for (int i = 0; i < mAdsProvidersUnused.size(); i++) {
				AdsProviderBridgeImpl provider = mAdsProvidersUnused.get(i);
				if (provider.mName.equalsIgnoreCase(providerName)) {
					return provider;
				}
			}
		}
		return null;
	}
	
	/**
	 * A reused bridge is returned without another validateCredentials or init call. A new bridge
	 * is returned only if reflection succeeds and its credentials validate; a blocked or unknown
	 * name falls through and returns null.
	 */
	protected AdsProviderBridgeImpl createProvider(String providerName,
			ConfigurationFetcherHelper providerConfig) 
	{
		AdsProviderBridgeImpl provider = reuseObjectIfExist(providerName);
		if (provider == null) {
			String classPath = getClassPath(providerName);
			if (classPath != null) {
				provider = createBridge(classPath);
				if (provider != null && provider.validateCredentials(providerConfig)) {
					provider.init(mAdsProviderDelegate, providerConfig, mActivity);
					return provider;
				} else {
					Log.e(TAG, "provider failed to initiate. provider - " + providerName);
					return null;
				}
			} else {
				Log.e(TAG, "could not find class for provider - " + providerName);
			}
		} 
		
		return provider;
	}
	protected String getClassPath(String providerName) {

		// Consent blocking comes first, so a blocked provider gets no class name even if it is
		// known.
		if(((ConsentInstructor)ServiceManager.instance().getConsentInstructor()).shouldBlock(providerName)) {
			return null;
		}
		
		// Names match case-insensitively, so "Unity-Ads" and "unity-ads" give the same class; any
		// other name returns null.
		if (providerName.equalsIgnoreCase("admob-rv")) {
			return "com.privotec.rewardedads.providers.admob.AdmobBridge";			
		}else if(providerName.equalsIgnoreCase("unity-ads")) {
			return "com.privotec.rewardedads.providers.unityads.UnityAdsBridge";
		}else if(providerName.equalsIgnoreCase("mopub-rv")) {
			return "com.privotec.rewardedads.providers.mopub.MoPubBridge";
		}
		return null;
	}

	/**
	 * Loads the class by name and calls its no-argument declared constructor. Any reflection
	 * failure is logged and returns null, and stack frame 2 is the calling method, whose name goes
	 * into the log.
	 */
	protected AdsProviderBridgeImpl createBridge(String className) {
		Class<?> cls = null;
		try { 
			cls = Class.forName(className);
		} catch(ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ ", ClassNotFoundException: " + e.getMessage());
			return null;
		} 

		if (cls == null){
			return null;
		}

		Constructor<?> c = null;
		try {
			//this is the way to get "protected constructor"
			c = cls.getDeclaredConstructor();
			// Without this, newInstance would throw IllegalAccessException for the non-public
			// constructor.
			c.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() 
					+ ", NoSuchMethodException: " + e.getMessage());
			return null;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() 
					+ ", SecurityException: " + e.getMessage());
			return null;
		}

		Object o=null;
		try {
			o = c.newInstance();
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() 
					+ ", IllegalArgumentException: " + e.getMessage());
			return null;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() 
					+ ", InvocationTargetException: " + e.getMessage());
			return null;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() 
					+ ", InstantiationException: " + e.getMessage());
			return null;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
                    + ", InstantiationException: " + e.getMessage());
            return null;
        }
        return (AdsProviderBridgeImpl) o;
    }

	protected void initAdProviders() {
		Log.d(TAG, "Rewarded Ads :: Service :: Initializing ad providers");
		List<AdsProviderBridgeImpl> newWaterfallProviders = new ArrayList<AdsProviderBridgeImpl>();
		JSONArray oldProvidersArray = mProvidersArray;
		// The new array is stored before the comparison, so the next fetch compares against it
		// even when this call returns early.
		mProvidersArray = mConfigurationFetcherHelper.getJSONArray("rvProviders");
		if(mProvidersArray == null){
			Log.w(TAG, "no RV ads provider is configured");
			return;
		}
		boolean providersSet = true;
		try {
			// Only the "provider" value at each index is compared, case-insensitively, so changed
			// credentials alone do not trigger a rebuild. For example, old [admob-rv, unity-ads]
			// and new [ADMOB-RV, unity-ads] match, but a swapped order or a different length
			// rebuilds.
			if(oldProvidersArray != null && oldProvidersArray.length() == mProvidersArray.length()){
				for (int i = 0; i < oldProvidersArray.length(); i++) {
					JSONObject oldProviderConfig = oldProvidersArray.getJSONObject(i);
					JSONObject newProviderConfig = mProvidersArray.getJSONObject(i);
					if(oldProviderConfig != null && newProviderConfig != null){
						if(((oldProviderConfig.has("provider") && !newProviderConfig.has("provider")) || (!oldProviderConfig.has("provider") && newProviderConfig.has("provider"))) ||
								((oldProviderConfig.has("provider") && newProviderConfig.has("provider")) && !oldProviderConfig.getString("provider").equalsIgnoreCase(newProviderConfig.getString("provider")))){
							providersSet = false;
							break;
						}
					}
				}
				if(providersSet){
					Log.d(TAG, "Rewarded Ads - no configuration change required");
					return;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse RV providers, exception: " + e.getMessage());
		}
		
		try {
			// A JSONException ends the loop at that entry, so providers built before it stay in
			// the new waterfall.
			for (int i = 0; i < mProvidersArray.length(); i++) {
				JSONObject providerConfig = mProvidersArray.getJSONObject(i);
				if (providerConfig != null) {
					ConfigurationFetcherHelper providerConfigHelper = new ConfigurationFetcherHelper(providerConfig, null);
					String providerName = providerConfigHelper.getString("provider");
					// Entries with a missing or empty "provider" value are skipped silently.
					if (providerName != null && providerName.length() > 0) {
						AdsProviderBridgeImpl provider = createProvider(providerName, providerConfigHelper);
						if (provider != null) {	
							newWaterfallProviders.add(provider);
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse RV providers, exception: " + e.getMessage());
		}
		
		// Keyed by exact mName, so names that differ only in case stay separate entries. When a
		// name occurs in both lists, the unused entry put later wins.
		Map<String, AdsProviderBridgeImpl> allProvidersMap = new HashMap<String, AdsProviderBridgeImpl>();
		for (int i = 0; i < mAdsProvidersWaterfall.size(); i++) {
			AdsProviderBridgeImpl temp = mAdsProvidersWaterfall.get(i);
			allProvidersMap.put(temp.mName, temp);
		}
		
		for (int i = 0; i < mAdsProvidersUnused.size(); i++) {
			AdsProviderBridgeImpl temp = mAdsProvidersUnused.get(i);
			allProvidersMap.put(temp.mName, temp);
		}
		
		// mAdsProvidersWaterfall <= newlyLoadedProviders
		// mAdsProvidersUnused <= allFilteredProvidersMap - newlyLoadedProviders
		List<AdsProviderBridgeImpl> newUnusedProviders = new ArrayList<AdsProviderBridgeImpl>();
		Set<String> set = allProvidersMap.keySet();
		// Every previously held provider not in the new waterfall (case-insensitive) becomes
		// unused. Providers created for the first time during this call are not in the map.
		for (String providerName : set) {
			AdsProviderBridgeImpl provider = allProvidersMap.get(providerName);
			boolean addToUnused = true;
			for (AdsProviderBridgeImpl newProvider : newWaterfallProviders) {
				if (newProvider.mName.equalsIgnoreCase(provider.mName)) {
					addToUnused = false;
					break;
				} 
			}
			if (addToUnused) {
				newUnusedProviders.add(provider);
			}
		}
		
		// The lists are replaced with new ones rather than edited in place, and enable states are
		// pushed to the delegate in the same locked block.
		synchronized (this) {
			mAdsProvidersWaterfall = newWaterfallProviders;
			mAdsProvidersUnused = newUnusedProviders;
			
			StringBuilder refreshStringBld = new StringBuilder();
			
			for(AdsProviderBridgeImpl provider : mAdsProvidersWaterfall){
				mAdsProviderDelegate.setProviderEnableState(true, provider.mName);
				refreshStringBld.append(provider.mName);
				refreshStringBld.append(", ");
			}
			Log.d(TAG, "Valid Providers in waterfall: " + refreshStringBld);
			
			refreshStringBld = new StringBuilder();
			
			for(AdsProviderBridgeImpl provider : mAdsProvidersUnused){
				mAdsProviderDelegate.setProviderEnableState(false, provider.mName);
				refreshStringBld.append(provider.mName);
				refreshStringBld.append(", ");
			}
			Log.d(TAG, "Unvalid Providers: " + refreshStringBld);
		}
	}

	@Override
	public boolean isAdReady() {
		// While a show is in process, this reports ready without asking any provider.
		if(mShowInProcess) {
			return true;
		} else {
			boolean result = false;
			// Offline always gives false. With |=, every provider's isAdReady is still called
			// after one returns true.
			if(mConnectivity && mAdsProvidersWaterfall != null) {
				for (AdsProviderBridge provider : mAdsProvidersWaterfall) {
					result |= provider.isAdReady();
				}
			}
			Log.d(TAG, "isAdReady returned " + (result ? "YES" : "NO"));
			return result;
		}
	}

	@Override
	public boolean showAd() {
		
		// A playing ad refuses a new show; a show already in process reports success without
		// showing again.
		if(isAdPlaying()){
			return false;
		}
		
		if(mShowInProcess) {
			return true;
		} else {
			Log.d(TAG, "Trying to show ad");
			if(mAdsProvidersWaterfall != null) {
				// The first ready provider whose showAd succeeds wins; if its show fails, the loop
				// moves on to the next ready provider.
				for (AdsProviderBridge provider : mAdsProvidersWaterfall) {
					if(provider.isAdReady()) {
						mCurrentlyPlayingProvider = provider;
						boolean showSucceeded = provider.showAd();
						if(showSucceeded) { // put analytics for showAd
							try{                            		
								String shortName = shortName();
								JSONObject eventProperties = new JSONObject();	
								eventProperties.put("platform", "ANDROID");
								// The provider's ad network is used when it has one, otherwise the
								// short name, for example "admob" for "admob-rv".
								eventProperties.put("adProvider", mCurrentlyPlayingProvider.getAdNetwork() != null ? mCurrentlyPlayingProvider.getAdNetwork() : shortName);
								eventProperties.put("adProviderVersion", "NA");
								eventProperties.put("adType", "REWARDED_VIDEO");
								eventProperties.put("adStatus", "show");
								eventProperties.put("rvShown", 1);
								eventProperties.put("interShown", 0);
								eventProperties.put("bannerShown", 0);
								eventProperties.put("location", "NA");
								eventProperties.put("ecpm", getEcpm());
								if (getServiceManager().getAnalytics() != null) {
									getServiceManager().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adShow", eventProperties, false, true);
								}
							} 
							catch(JSONException e){
								Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
							}
                        }
                        // The in-process window and banner handling apply only when a banners
                        // service exists. The Timer clears the flag after 5000 ms on its own
                        // thread and then cancels itself.
                        if (showSucceeded && getServiceManager() != null && getServiceManager().getBanners() != null) {
                            setShowInProcess(true);
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    setShowInProcess(false);
                                    timer.cancel();
                                }
                            }, 5000);
                            // The banner's visibility is recorded and passed to the delegate
                            // before the banner is hidden.
                            mBannerIsShown = getServiceManager().getBanners().isShown();
                            mAdsProviderDelegate.updateBannersWasShownStatus(mBannerIsShown);
                            if (mBannerIsShown) {
                                getServiceManager().getBanners().hide();
                            }
                        }
						
						if (showSucceeded) {
							return true;
						}
						// Cleared so that a failed show does not leave a stale provider for
						// onResume or onPaused.
						mCurrentlyPlayingProvider = null;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Lowercases the playing provider's name and cuts it at the first hyphen, for example
	 * "MoPub-RV" gives "mopub"; returns "NA" when nothing is playing.
	 */
	String shortName() {
		if(mCurrentlyPlayingProvider != null){
			String provider = mCurrentlyPlayingProvider.getName().toLowerCase();
			int prefixPos = provider.indexOf("-");
			if(prefixPos != -1){
				provider = provider.substring(0,prefixPos);
			}
			return provider;
		}
		else{
			return "NA";
		}
	}
	
	/**
	 * Called from the UI path in showAd and from the timer thread when the five seconds end.
	 */
	void setShowInProcess(boolean showInProcess) {
		this.mShowInProcess = showInProcess;
		Log.d(TAG, "mShowInProcess: " + this.mShowInProcess);
	}

	@Override
	public boolean isAdPlaying() {
		
		// Returns false when the delegate was never created, as after the null-keys constructor
		// path.
		return (mAdsProviderDelegate!=null)?mAdsProviderDelegate.isAdPlaying():false;
	}
	
	@Override
	public void onResume(AppLifeCycleResumeState state, Object info){
		Log.d(TAG, "onResume");
		// Resume reaches the provider once and then clears it, so later resumes go nowhere;
		// onPaused forwards but keeps the reference.
		if(mCurrentlyPlayingProvider != null) {
			mCurrentlyPlayingProvider.onResume(state);
			mCurrentlyPlayingProvider = null;
		}
	}
	
	@Override
	public void onPaused(){
		Log.d(TAG, "onPaused");
		if(mCurrentlyPlayingProvider != null) {
			mCurrentlyPlayingProvider.onPaused();
		}
	}

	@Override
	public void onDestroy(){
		// Unregisters the receiver registered by initConnectivityManager.
		mActivity.unregisterReceiver(mConnReceiver);
	}

	@Override
	public void onConnectivityChanged() {
	}

	@Override
	public void onConfigurationFetched(boolean result) {
		// The result flag is not checked, and fetches that arrive while offline are dropped. The
		// rebuild is posted to the activity's UI thread.
		if (mConnectivity) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					initAdProviders();

				}
			});
		}
	}
	
    /**
     * Ignores both arguments and always returns false.
     */
    public boolean testWaterfall(String tag,int index){
        
        return false;
    }

	protected ServiceManager getServiceManager(){
		return ServiceManager.instance();
	}

	@Override
	public float getEcpm() {
		// Reads "ecpm" from the rewardedAds configuration, defaulting to 0; showAd also adds this
		// value to its analytics event.
		return mConfigurationFetcherHelper.getFloat("ecpm", 0);
	}
}
