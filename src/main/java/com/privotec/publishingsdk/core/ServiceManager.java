/*
 * Reads the SDK configuration, either psdk.json from assets or a JSON string passed in, and builds
 * one process-wide instance that constructs, through reflection, only the optional services the
 * configuration enables. start and unityStart call the static setup. It creates the instance from
 * the "global" section through createServiceManager, then runs the setup* steps in a fixed order;
 * each step turns one JSON section into a params holder. Finally wire builds the shared lifecycle,
 * delegate and consent objects and creates one service for each holder that is not null. Delegates
 * and the banners layout are static, so they have to be registered before start for the setup*
 * steps and wire to see them. After wiring, the getters expose the services, while purchaseAd,
 * cancelPurchaseAd, setLanguage and reportLevel pass calls on to whichever services exist.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.Consent;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.ConsentManager;
import com.privotec.publishingsdk.services.CrashTool;
import com.privotec.publishingsdk.services.CrossDevicePersistency;
import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;
import com.privotec.publishingsdk.services.DynamicAppExpansion;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.ExternalConfigurationService;
import com.privotec.publishingsdk.services.GameLevelData;
import com.privotec.publishingsdk.services.InAppDelegate;
import com.privotec.publishingsdk.services.InAppPurchase;
import com.privotec.publishingsdk.services.InAppPurchaseInternal;
import com.privotec.publishingsdk.services.InternalDisableable;
import com.privotec.publishingsdk.services.InternalService;
import com.privotec.publishingsdk.services.JSExecutor;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.NativeCampaign;
import com.privotec.publishingsdk.services.PSDKSingular;
import com.privotec.publishingsdk.services.PurchaseValidation;
import com.privotec.publishingsdk.services.PurchaseValidationImpl;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.privotec.publishingsdk.services.Splash;
import com.privotec.publishingsdk.services.SplashDelegate;
import com.privotec.publishingsdk.services.UnitySyncDelegate;
import com.privotec.publishingsdk.services.UserData;
import com.privotec.publishingsdk.services.UserDataImpl;
import com.privotec.publishingsdk.services.WebViewDelegate;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ConstantConditions"})
public class ServiceManager {
    private static final String TAG = ServiceManager.class.getSimpleName();
    // Because this is false, every MULTI_DEX_SUPPORT && ... condition below fails. No
    // DexClassLoader is ever built, and loadClass and loadAdProviderClass resolve classes through
    // Class.forName against classes already packaged with the app.
    private static final Boolean MULTI_DEX_SUPPORT = false;

    public static final String PSDK_VERSION_KEY = "psdk_version";
    public static final String PSDK_VERSION_VALUE = "4.20.99.1";
    
    // Top-level section names in psdk.json; each setup* method looks up its own section by one of
    // these keys, and the "global" section must be present for startup to continue at all.
    private static final String PSDK_SERVICE_PARAM_GLOBAL = "global";
    private static final String PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER = "configurationFetcher";
    private static final String PSDK_SERVICE_PARAM_EXT_CONFIGURATION = "externalConfiguration";
    private static final String PSDK_SERVICE_PARAM_SPLASH = "splash";
    private static final String PSDK_SERVICE_PARAM_CRASH_TOOL = "crashMonitoringTool";
    private static final String PSDK_SERVICE_PARAM_INTERSTITIAL = "interstitial";
    private static final String PSDK_SERVICE_PARAM_LOCATION_MGR = "locationMgr";
    private static final String PSDK_SERVICE_PARAM_EXPERIMENT = "experiment";
    private static final String PSDK_SERVICE_PARAM_PROMOTIONPAGE = "promotionPage";
    private static final String PSDK_SERVICE_PARAM_BANNERS = "banners";
    private static final String PSDK_SERVICE_PARAM_CHARTBOOST = "chartboost";
    private static final String PSDK_SERVICE_PARAM_ANALYTICS = "analytics";
    private static final String PSDK_SERVICE_PARAM_REWARDEDADS = "rewardedAds";
    private static final String PSDK_SERVICE_PARAM_SOCIALGAME = "socialGame";
    private static final String PSDK_SERVICE_PARAM_GAME_LEVEL_DATA = "gameLevelData";
    private static final String PSDK_SERVICE_PARAM_RUNTIME_CONFIG = "runtimeConfig";
    private static final String PSDK_SERVICE_PARAM_REFERRALS = "referrals";
    private static final String PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION = "dynamicAppExpansion";
    private static final String PSDK_SERVICE_PARAM_APPSFLYER = "appsFlyer";
    private static final String PSDK_SERVICE_PARAM_SINGULAR = "singular";
    private static final String PSDK_SERVICE_PARAM_NATIVE_CAMPAIGN = "nativeCampaign";
    private static final String PSDK_SERVICE_PARAM_PURCHASE_VALIDATION = "purchaseValidation";
    private static final String PSDK_SERVICE_PARAM_CROSS_DEVICE_PERSISTENCY = "crossDevicePersistency";

    // Process-wide instance, created once by setup(Activity, Map) from createServiceManager;
    // instance() and the static entry points return this reference, and it stays null until the
    // first start reaches createServiceManager.
    protected static ServiceManager mServiceManager;
    // Static registrations the host makes before start. Several setup* methods read them to decide
    // whether a service is built at all: banners need both layout and delegate, and rewarded ads,
    // social game, dynamic app expansion and the location manager each need their delegate. wire
    // then passes them into DelegateSyncMgr and the service constructors.
    private static ViewGroup mBannersLayout;
    private static BannersDelegate mBannersDelegate;
    private static WebViewDelegate mWebViewDelegate;
    private static AnalyticsDelegate mAnalyticsDelegate;
    private static RewardedAdsDelegate mRewardedAdsDelegate;
    private static SocialGameDelegate mSocialGameDelegate;
    private static UnitySyncDelegate mUnitySyncDelegate;
    private static ConfigurationDelegate mConfigurationDelegate;
    private static SplashDelegate mSplashDelegate;
    private static LocationMgrDelegate mLocationMgrDelegate;
    private static InAppDelegate mInAppDelegate;
    private static DynamicAppExpansionDelegate mDynamicAppExpansionDelegate;
    private static CrossDevicePersistencyDelegate mCrossDevicePersistencyDelegate;
    
    // Static preference store replaced by each constructor call; it carries the psdkFirstInstall
    // and psdkPurchaseAd flags between launches.
    private static LocalStorage mLocalStorage;
    
    // Guards wire so it builds services once per instance; it is set before any work and set back
    // to false if wiring throws, so a later start can try again.
    private boolean mWired = false;
    // Values taken from the "global" section at construction; language is the only one later code
    // changes.
    protected final GlobalParams mGlobalParams;
    // Per-service settings; each stays null unless its setup* method found the section present and
    // enabled, and wire builds a service only for the holders that are not null.
    private SplashParams mSplashParams;
    private AnalyticsParams mAnalyticsParams;
    private BannersParams mBannersParams;
    private SocialGameParams mSocialGameParams;
    private RewardedAdsParams mRewardedAdsParams;
    private ConfigurationFetcherParams mConfigurationFetcherParams;
    private LocationMgrParams mLocationMgrParams;
    private InterstitialParams mInterstitialParams;
    private ChartboostParams mChartboostParams;
    private PromotionPageParams mPromotionPageParams;
    private CrashMonitoringToolParams mCrashMonitoringToolParams;
    private GameLevelDataParams mGameLevelDataParams;
    private RuntimeConfigParams mRuntimeConfigParams;
    private ReferralsParams mReferralsParams;
    private DynamicAppExpansionParams mDynamicAppExpansionParams;
    private SingularParams mSingularParams;
    private AppsFlyerParams mAppsFlyerParams;
    private NativeCampaignParams mNativeCampaignParams;
    private CrossDevicePersistencyParams mCrossDevicePersistencyParams;

    // Optional "experiment" section, null when absent; it and the required "global" section go to
    // GlobalData, and the global one also goes to ConsentInstructor.
    private JSONObject mExperimentJson;
    private JSONObject mGlobalJson;
    private ConsentInstructor mConsentInstructor;

    // Created by wire at level None; setLogLevel does nothing until then.
    protected PublishingSDKAppLogger mLogger;

    // Services created by wire. Each stays null when its section is missing or disabled, so
    // callers of the getters below must handle null. The exceptions are getAnalytics and
    // getAnalyticsExt, which substitute no-op objects.
    private AppLifeCycleMgr mAppLifeCycleMgr;
    private GameLevelData mGameLevelData;
    private CrashTool mCrashTool;
    private LocationMgr mLocationMgr;
    protected ConfigurationFetcher mConfigurationFetcher;
    private ExternalConfigurationService mExtConfiguration;
    private Splash mSplash;
    private Banners mBanners;
    private Analytics mAnalytics;
    private AnalyticsExt mAnalyticsExt;
    private RewardedAdsService mRewardedAdsService;
    private SocialGameService mSocialGameService;
    private RuntimeConfig mRuntimeConfig;
    private DynamicAppExpansion mDynamicAppExpansion;
    private PurchaseValidation mPurchaseValidation;
    private PSDKSingular mSingular;
    private AppsFlyer mAppsFlyer;
    private CrossDevicePersistency mCrossDevicePersistency;

    // mJSExecutor and mInAppPurchase are created on every wire run before the guarded block, while
    // mGlobalData is created once the configuration fetcher step has passed; the promotion page
    // and native campaign exist only when configured.
    private PSDKTimeManager mPsdkTimeManager;
    private InternalService mGlobalData;
    private InternalService mPromotionPage;
    private InternalService mJSExecutor;
    private NativeCampaign mNativeCampaign;
    private InAppPurchase mInAppPurchase;
    private UserData mUserData;

    // Passes host delegates on to services; several create* methods hand it over where a
    // constructor expects a delegate.
    private DelegateSyncMgr mDelegateSyncMgr;
    // Loaders for separately packaged dex modules, each created lazily by createDexClassLocader
    // the first time its create* method runs under the multi-dex condition; with MULTI_DEX_SUPPORT
    // false they stay null, which loadClass tolerates.
    private static DexClassLoader mAnalyticsDexClassLoader;
    private static DexClassLoader mAppsFlyerDexClassLoader;
    private static DexClassLoader mDynamicAppExpansionDexClassLoader;
    private static DexClassLoader mMonetizationBannersDexClassLoader;
    private static DexClassLoader mRewardedAdsDexClassLoader;
    private static DexClassLoader mSocialGameDexClassLoader;
    private static DexClassLoader mSplashDexClassLoader;
    private static DexClassLoader mRuntimeConfigGameLevelDataDexClassLoader;
    private static DexClassLoader mConfigurationFetcherDexClassLoader;
    private static DexClassLoader mReferralsDexClassLoader;

    // Only setup(Activity, Map) creates instances; besides the global values, each construction
    // replaces the static LocalStorage with one bound to this activity.
    protected ServiceManager(Activity activity, Map<String, Object> globalJsonObject) {
        super();

        mGlobalParams = new GlobalParams(activity, globalJsonObject);
        mLocalStorage = new LocalStorage(activity);
    }

    // Creates the instance only on the first call; when one already exists, the new activity and
    // global map are ignored, so a repeated start keeps the first activity and global values.
    private static ServiceManager setup(Activity activity, Map<String, Object> globalJsonObject) {
        if (mServiceManager == null) {
            mServiceManager = new ServiceManager(activity, globalJsonObject);
        }

        return mServiceManager;
    }

    // Returns null before start has created the instance; the error log is the only warning
    // callers get.
    public static ServiceManager instance() {
        if (mServiceManager == null) {
            Log.e(TAG, "critical error - service manager instance is null. Most likely result in unhandled NullPointerException.");
        }

        return mServiceManager;
    }

    @SuppressWarnings("unused") // clears the static instance, delegates and banners layout
    private void onDestroy() {
        mServiceManager = null;
        mBannersLayout = null;
        mBannersDelegate = null;
        mWebViewDelegate = null;
        mRewardedAdsDelegate = null;
        mSocialGameDelegate = null;
        mLocationMgrDelegate = null;
    }

    // Keeps the appsFlyer section as a raw JSONObject, because createAppsFlyer passes JSON rather
    // than a map. A present section with no configurationFetcher section throws RuntimeException.
    // setup does not catch it, since it handles only JSONException, so it reaches the caller of
    // start.
    private void setupAppsFlyer(JSONObject psdkConfigurationJsonObject)
    {
        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_APPSFLYER))
        {
            Log.d(TAG, "do not setup AppsFlyer, psdk do not contain the key " + PSDK_SERVICE_PARAM_APPSFLYER);
            return;
        }

        // A null holder here means setupConfigurationFetcher found no configurationFetcher
        // section, because setup calls that step first.
        if (mConfigurationFetcherParams == null)
        {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and AppsFlyer is depended on it");
        }

        try {
            JSONObject appsFlyerJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_APPSFLYER);
            // The dependency check above has already run, so even a disabled section needs a
            // configurationFetcher section; a missing or false included flag then skips the
            // service after a log line.
            if (!isServiceIncluded(appsFlyerJsonObject))
            {
                Log.d(TAG, "AppsFlyer is disabled");
                return;
            }

            // A repeated start on the same instance runs setup again but keeps the holder from the
            // first run.
            if (mAppsFlyerParams == null)
            {
                mAppsFlyerParams = new AppsFlyerParams();
                mAppsFlyerParams.jsonConfig = appsFlyerJsonObject;
            }

        } catch (JSONException e) {
            Log.e(TAG, "failed to parse appsflyer config - "+e.toString());
            return;
        }
    }

    // Carries the section unchanged, its included flag among the keys.
    private class AppsFlyerParams{
        public JSONObject jsonConfig;
    }
    
    // Same pattern as setupAppsFlyer: needs configurationFetcher when the section is present and
    // keeps the raw JSON. wire later skips creating this service altogether while ads are marked
    // as purchased.
    private void setupNativeCampaign(JSONObject psdkConfigurationJsonObject)
    {
        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_NATIVE_CAMPAIGN))
        {
            Log.d(TAG, "do not setup Native Campaign, psdk do not contain the key " + PSDK_SERVICE_PARAM_NATIVE_CAMPAIGN);
            return;
        }

        if (mConfigurationFetcherParams == null)
        {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and NativeCampaign is depended on it");
        }

        try {
            JSONObject nativeCampaignJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_NATIVE_CAMPAIGN);
            if (!isServiceIncluded(nativeCampaignJsonObject))
            {
                Log.d(TAG, "Native Campaign is disabled");
                return;
            }

            if (mNativeCampaignParams == null)
            {
            	mNativeCampaignParams = new NativeCampaignParams();
            	mNativeCampaignParams.config = nativeCampaignJsonObject;
            }

        } catch (JSONException e) {
            Log.e(TAG, "failed to parse Native Campaign config - "+e.toString());
            return;
        }
    }
    
    // Raw section JSON handed to the NativeCampaignImpl constructor together with the banners
    // layout.
    private class NativeCampaignParams{
        public JSONObject config;
    }
    
    // Converts an enabled singular section to a map through ConfigurationFetcherHelper.getMap;
    // wire then builds the service, and reportLevel sends it a levelComplete event when it exists.
    private void setupSingular(JSONObject psdkConfigurationJsonObject)
    {
        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_SINGULAR))
        {
            Log.d(TAG, "do not setup Singular, psdk do not contain the key " + PSDK_SERVICE_PARAM_SINGULAR);
            return;
        }

        if (mConfigurationFetcherParams == null)
        {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Singular is depended on it");
        }

        try {
            JSONObject singularJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_SINGULAR);
            if (!isServiceIncluded(singularJsonObject))
            {
                Log.d(TAG, "Singular is disabled");
                return;
            }

            // The helper is built before the null check, so a repeated start parses the section
            // again even though the first map is the one kept.
            ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(singularJsonObject, null);
            if (mSingularParams == null)
            {
                mSingularParams = new SingularParams();
                mSingularParams.config = configurationFetcherHelper.getMap();
            }

        } catch (JSONException e) {
            Log.e(TAG, "failed to parse Singular config - "+e.toString());
            return;
        }
    }

    // Map form of the section; createSingular passes it as the constructor's Map argument.
    private class SingularParams{
        Map<String, Object> config;
    }
    // Same dependency rule as the other fetcher-backed sections. The section is stored as a map
    // here and turned back into a JSONObject in createCrossDevicePersistency.
    private void setupCrossDevicePersistency(JSONObject psdkConfigurationJsonObject)
    {
        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_CROSS_DEVICE_PERSISTENCY))
        {
            Log.d(TAG, "do not setup Cross device persistency, psdk do not contain the key " + PSDK_SERVICE_PARAM_CROSS_DEVICE_PERSISTENCY);
            return;
        }

        if (mConfigurationFetcherParams == null)
        {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Cross Device Persistency is depended on it");
        }

        try {
            JSONObject crossDevicePersistencyJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_CROSS_DEVICE_PERSISTENCY);
            if (!isServiceIncluded(crossDevicePersistencyJsonObject))
            {
                Log.d(TAG, "Cross Device Persistency is disabled");
                return;
            }

            ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(crossDevicePersistencyJsonObject, null);
            if (mCrossDevicePersistencyParams == null)
            {
                mCrossDevicePersistencyParams = new CrossDevicePersistencyParams();
                mCrossDevicePersistencyParams.config = configurationFetcherHelper.getMap();
            }

        } catch (JSONException e) {
            Log.e(TAG, "failed to parse Cross Device Persistency config - "+e.toString());
            return;
        }
    }

    private class CrossDevicePersistencyParams{
        Map<String, Object> config;
    }
    // Referrals need no configurationFetcher section and log nothing when the key is absent; only
    // the trackingId string is kept, and createReferrals passes it together with the activity.
    private void setupReferrals(JSONObject psdkConfigurationJsonObject) {
        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_REFERRALS)) {
            return;
        }

        try {
            JSONObject referralsJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_REFERRALS);
            if (!isServiceIncluded(referralsJsonObject))
            {
                Log.d(TAG, "Referrals is disabled");
                return;
            }

            if (mReferralsParams == null)
            {
                mReferralsParams = new ReferralsParams();

                ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(referralsJsonObject, null);
                mReferralsParams.trackingId = configurationFetcherHelper.getString("trackingId");
            }

        } catch (JSONException e) {
            Log.e(TAG, "failed to parse refferals config - "+e.toString());
            return;
        }
    }

    private class ReferralsParams{
        String trackingId;
    }

    // Builds the analytics map from the section and adds four entries from global state before
    // createAnalytics receives it; a present section must sit alongside a configurationFetcher
    // section.
    private void setupAnalytics(JSONObject psdkConfigurationJsonObject) {
        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_ANALYTICS)) {
            Log.d(TAG, "do not setup Analytics, psdk do not contain the key " + PSDK_SERVICE_PARAM_ANALYTICS);
            return;
        }

        if (mConfigurationFetcherParams == null)
        {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Analytics is depended on it");
        }
        
        try {
            JSONObject analyticsJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_ANALYTICS);
            if (!isServiceIncluded(analyticsJsonObject))
            {
                Log.d(TAG, "Analytics is disabled");
                return;
            }

            if (mAnalyticsParams == null)
            {
                mAnalyticsParams = new AnalyticsParams();

                ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(analyticsJsonObject, null);
                mAnalyticsParams.config = configurationFetcherHelper.getMap();
                
                // These are added after conversion, so they replace any same-named entries from
                // the section. The language stored here is a snapshot; later changes reach the
                // service through setLanguage, not through this map.
                mAnalyticsParams.config.put("store", mGlobalParams.store);
                mAnalyticsParams.config.put("gamePlatformVersion", mGlobalParams.sdkVersion);

                mAnalyticsParams.config.put("psdkLang", mGlobalParams.language);

                // setup writes psdkFirstInstall before this runs: true on the launch where the key
                // is first stored and false on every later launch, so the default true here is a
                // fallback for when no value can be read.
                boolean isFirstSessionInSimpleCheckList = mLocalStorage.getBoolean("psdkFirstInstall", true);
                //a cached configuration file means this is not the first session
                String configurationFilePath = mGlobalParams.appInfo.getCacheDir() +"/ttpsdk/configuration.json";
                boolean isConfigurationExist = new PublishingSDKFileUtils().isFileExist(configurationFilePath);
                // Both conditions must hold. Example: a fresh install has no stored key, so setup
                // stores true, and no cached configuration.json exists, which gives true. On the
                // next launch the key is stored as false, which gives false. If the preferences
                // are wiped but the cache file remains, the file check alone gives false.
                boolean isFirstSession = isFirstSessionInSimpleCheckList && !isConfigurationExist;
                mAnalyticsParams.config.put("isFirstSessionAfterInstall", isFirstSession);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse analytics config - "+e.toString());
            return;
        }
    }

    private class AnalyticsParams {
        Map<String, Object> config;
    }

    // Copies every key of the crashMonitoringTool section, the included flag among them, into a
    // plain HashMap without conversion, so nested objects stay JSONObject values; createCrashTool
    // receives this map.
    private void setupCrashTool(JSONObject psdkConfigurationJsonObject) {

        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_CRASH_TOOL)) {
            Log.d(TAG, "do not setup CrashTool, psdk do not contain the key " + PSDK_SERVICE_PARAM_CRASH_TOOL);
            return;
        }

        if (mConfigurationFetcherParams == null) {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Analytics is depended on it");
        }

        try {
            JSONObject crashToolJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_CRASH_TOOL);
            if (!isServiceIncluded(crashToolJsonObject)) {
                Log.d(TAG, "CrashTool is disabled");
                return;
            }

            if (mCrashMonitoringToolParams == null) {
                mCrashMonitoringToolParams = new CrashMonitoringToolParams();

                mCrashMonitoringToolParams.keys = new HashMap<String, Object>();
                Iterator<String> itr = crashToolJsonObject.keys();
                while (itr.hasNext()) {
                    String key = itr.next();
                    // get returns the stored value unchanged, so a JSON null arrives as
                    // JSONObject.NULL rather than Java null.
                    Object val = crashToolJsonObject.get(key);
                    mCrashMonitoringToolParams.keys.put(key, val);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse CrashTool config - " + e.toString());
            return;
        }
    }

    private class CrashMonitoringToolParams {
        private Map<String, Object> keys;
    }
    
    // Game level data needs no configurationFetcher section. When it is enabled, wire builds
    // RuntimeConfigImpl from this map and then GameLevelDataImpl, and ignores the runtimeConfig
    // section.
    private void setupGameLevelData(JSONObject psdkConfigurationJsonObject)
    {
        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_GAME_LEVEL_DATA))
            return;
        
        try {
            JSONObject gameLevelDataJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_GAME_LEVEL_DATA);
            if (!isServiceIncluded(gameLevelDataJsonObject))
            {
                Log.d(TAG, "GameLevelData is disabled");
                return;
            }

            if (mGameLevelDataParams == null)
            {
                mGameLevelDataParams = new GameLevelDataParams();
                
                ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(gameLevelDataJsonObject, null);
                mGameLevelDataParams.config = configurationFetcherHelper.getMap();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse gld config - "+e.toString());
            return;
        }
    }

    // Extends RuntimeConfigParams only to reuse its config map, which wire passes to
    // createRuntimeConfig in place of the runtimeConfig map.
    private class GameLevelDataParams extends RuntimeConfigParams{
    }

    // wire uses this map only when game level data is not enabled; like game level data, it has no
    // configurationFetcher requirement.
    private void setupRuntimeConfig(JSONObject psdkConfigurationJsonObject)
    {
        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_RUNTIME_CONFIG))
            return;
        
        try {
            JSONObject runtimeConfigJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_RUNTIME_CONFIG);
            if (!isServiceIncluded(runtimeConfigJsonObject))
            {
                Log.d(TAG, "Runtime Config is disabled");
                return;
            }

            if (mRuntimeConfigParams == null)
            {
                mRuntimeConfigParams = new RuntimeConfigParams();
                
                ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(runtimeConfigJsonObject, null);
                mRuntimeConfigParams.config = configurationFetcherHelper.getMap();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse runtimeconfig config - "+e.toString());
            return;
        }
    }

    // The field is protected so that GameLevelDataParams shares it.
    private class RuntimeConfigParams {
        protected Map<String, Object> config;
    }

    // Skipped entirely unless a rewarded ads delegate was registered before start. Unlike
    // analytics, the configurationFetcher check comes after the included check, so a disabled
    // rewardedAds section without a fetcher does not throw. An enabled section also sets the
    // rewarded flag that wire passes to GlobalData.
    private void setupRewardedAdsDelegate(JSONObject psdkConfigurationJsonObject) {
        if (mRewardedAdsDelegate == null)
            return;

        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_REWARDEDADS))
            return;

        try {
            JSONObject rewardedAdsJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_REWARDEDADS);
            if (!isServiceIncluded(rewardedAdsJsonObject))
            {
                Log.d(TAG, "RewardedAds is disabled");
                return;
            }

            if (mConfigurationFetcherParams == null)
            {
                throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and RewardedAds is depended on it");
            }

            if (mRewardedAdsParams == null)
            {
                mRewardedAdsParams = new RewardedAdsParams();

                ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(rewardedAdsJsonObject, null);
                Map<String, Object> tempKeys = configurationFetcherHelper.getMap();
                // store and appVersion are added after conversion, replacing same-named section
                // keys; the version comes from the app info at startup.
                tempKeys.put("store", mGlobalParams.store);
                String appVersion = mGlobalParams.appInfo.getAppVer();
                tempKeys.put("appVersion", appVersion);
                mRewardedAdsParams.keys = tempKeys;
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse rewarded ads config - "+e.toString());
            return;
        }
    }

    private class RewardedAdsParams {
        private Map<String, Object> keys;
    }

    // Must be called before start: setupRewardedAdsDelegate reads it to decide whether the service
    // exists, and wire hands it into DelegateSyncMgr, so a later call does not reach a service
    // already built.
    public static void setRewardedAdsDelegate(RewardedAdsDelegate delegate) {
        mRewardedAdsDelegate = delegate;
    }

    // Needs a registered social game delegate and, when enabled, a configurationFetcher section.
    // createSocialGameService registers the service with the fetcher, so the fetcher has to exist.
    private void setupSocialGameService(JSONObject psdkConfigurationJsonObject) {
        if (mSocialGameDelegate == null)
            return;

        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_SOCIALGAME))
            return;

        try {
            JSONObject socialGameJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_SOCIALGAME);
            if (!isServiceIncluded(socialGameJsonObject))
            {
                Log.d(TAG, "SocialGame is disabled");
                return;
            }

            if (mConfigurationFetcherParams == null)
            {
                throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and SocialGame is depended on it");
            }

            if (mSocialGameParams == null)
            {
                mSocialGameParams = new SocialGameParams();
                ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(socialGameJsonObject, null);

                // Only the leaderboardsIds and achievementsIds sub-objects are kept; other keys of
                // the section are dropped.
                mSocialGameParams.mLeaderboard = configurationFetcherHelper.getMap("leaderboardsIds");
                mSocialGameParams.mAchievement = configurationFetcherHelper.getMap("achievementsIds");
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse social game config - "+e.toString());
            return;
        }
    }

    private class SocialGameParams {
        private Map<String, Object> mLeaderboard;
        private Map<String, Object> mAchievement;
    }

    public static void setSocialGameDelegate(SocialGameDelegate delegate) {
        mSocialGameDelegate = delegate;
    }

    // Builds the holder before checking the flag and resets it to null on a disabled section or a
    // parse error. wire treats a null holder as no splash and tells ConsentManager straight away
    // that the splash is gone.
    private void setupSplash(JSONObject psdkConfigurationJsonObject) {
        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_SPLASH))
            return;
        
        try {
            if (mSplashParams == null)
                mSplashParams = new SplashParams();
            
            // getJSONObject returns the object held inside the parsed root, so the put below
            // changes that shared tree, which setupConfigurationFetcher has already stored as
            // localConfig.
            mSplashParams.splashJsonConfig = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_SPLASH) ;
            if (mSplashParams.splashJsonConfig == null || !isServiceIncluded(mSplashParams.splashJsonConfig))
            {
                Log.d(TAG, "Splash is disabled");
                mSplashParams = null;
                return;
            }
            
            // Calling equals on the literal means a null gameEngine, which is what global gets
            // when it omits the key, yields false instead of throwing.
            mSplashParams.isUnityGameEngine = "unity".equals(mGlobalParams.gameEngine);
            
            // Adds the global sdkVersion so the splash implementation sees it inside its JSON
            // config; with no sdkVersion in global this is the string unknown.
            mSplashParams.splashJsonConfig.put("gamePlatformVersion", mGlobalParams.sdkVersion);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse splash params - "+e.toString());
            mSplashParams = null;
        }
    }

    private class SplashParams {
        boolean isUnityGameEngine;
        JSONObject splashJsonConfig;
    }

    // setupBanners needs both values. unityStart fills in the activity's content view when no
    // layout was set, but the delegate has no default.
    public static void setBannersDelegateAndLayout(ViewGroup parentLayout, BannersDelegate delegate) {
        mBannersLayout = parentLayout;
        mBannersDelegate = delegate;
    }
    // Like the other static setters, this is read when wire builds services; createAnalytics
    // passes this delegate straight to the implementation.
    public static void setAnalyticsDelegate(AnalyticsDelegate delegate) {
        mAnalyticsDelegate = delegate;
    }
    public static void setWebViewDelegate(WebViewDelegate delegate) {
        mWebViewDelegate = delegate;
    }
    // Unlike the other delegates, this one is read on every unitySyncMessage call, so it can be
    // set or replaced at any time.
    public static void setUnitySyncDelegate(UnitySyncDelegate delegate) { mUnitySyncDelegate = delegate;}
    public static void setDynamicAppExpansionDelegate(DynamicAppExpansionDelegate delegate) { mDynamicAppExpansionDelegate = delegate;}
    // Read by createConfigurationFetcherService; mSplashDelegate is read by createSplash and
    // mCrossDevicePersistencyDelegate by createCrossDevicePersistency, so these must be set before
    // start.
    public static void setConfigurationDelegate(ConfigurationDelegate delegate) { mConfigurationDelegate = delegate;}
    public static void setSplashDelegate(SplashDelegate delegate) { mSplashDelegate = delegate;}
    public static void setCrossDevicePersistencyDelegate(CrossDevicePersistencyDelegate delegate) { mCrossDevicePersistencyDelegate = delegate;}

    // The configurationFetcher key alone enables the fetcher; this section has no included flag.
    // Most other sections throw when this holder is null, which is why setup calls this step
    // first. The whole parsed root is kept as localConfig, and the optional externalConfiguration
    // section as extConfig.
    private void setupConfigurationFetcher(JSONObject psdkConfigurationJsonObject) {

        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER))
            return;

        try {
            JSONObject configurationFetcherJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER);

            // The first run's map is kept, while localConfig and extConfig below are refreshed on
            // every run.
            if (mConfigurationFetcherParams == null)
            {
                mConfigurationFetcherParams = new ConfigurationFetcherParams();

                ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(configurationFetcherJsonObject, null);
                mConfigurationFetcherParams.config = configurationFetcherHelper.getMap();
            }
            
            // This is the full root, not just the fetcher section, so later edits such as the
            // splash gamePlatformVersion put show up in it too.
            mConfigurationFetcherParams.localConfig = psdkConfigurationJsonObject;
            
            // optJSONObject gives null both when the key is absent and when it holds a value that
            // is not an object. extConfig then stays null, and ExternalConfiguration is built with
            // a null map.
            JSONObject extConfigurationJsonObject = psdkConfigurationJsonObject.optJSONObject(PSDK_SERVICE_PARAM_EXT_CONFIGURATION);
            if (extConfigurationJsonObject == null)
            {
                Log.v(TAG, "No External configuration section in configuration");
                return;
            }
            
            ConfigurationFetcherHelper extConfigurationFetcherHelper = new ConfigurationFetcherHelper(extConfigurationJsonObject, null);
            mConfigurationFetcherParams.extConfig = extConfigurationFetcherHelper.getMap();

            // The licence key is copied into extConfig only when global supplied one.
            if (mGlobalParams.googlePlayLicenceKey != null)
                mConfigurationFetcherParams.extConfig.put("googlePlayLicenceKey", mGlobalParams.googlePlayLicenceKey);

        } catch (JSONException e) {
            Log.e(TAG, "failed to parse configuration fetcher config - "+e.toString());
            return;
        }
    }
    
    private class ConfigurationFetcherParams{
        Map<String, Object> config;
        JSONObject localConfig;
        Map<String, Object> extConfig;
    }

    // Banners need both a layout and a delegate; the layout defaults to the content view only on
    // the unityStart path. As with rewarded ads, the fetcher check runs after the included check.
    private void setupBanners(JSONObject psdkConfigurationJsonObject) {
        if (mBannersLayout == null || mBannersDelegate == null)
            return;

        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_BANNERS))
            return;
        
        try {
            JSONObject bannersJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_BANNERS);
            if (!isServiceIncluded(bannersJsonObject))
            {
                Log.d(TAG, "Banners is disabled");
                return;
            }

            if (mConfigurationFetcherParams == null)
            {
                throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Banners is depended on it");
            }

            if (mBannersParams == null)
            {
                mBannersParams = new BannersParams();

                ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(bannersJsonObject, null);
                mBannersParams.config = configurationFetcherHelper.getMap();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse banner config - "+e.toString());
            return;
        }
    }

    // Recursively converts a JSONObject into a HashMap, turning nested objects into nested maps
    // and leaving other values as org.json returns them. Example: {"a":{"b":1},"c":[{"d":2}]}
    // becomes a map where a is the map {b=1} and c is still a JSONArray whose inner object is not
    // converted. An empty object gives an empty map.
    public Map<String, Object> JsonObjectToMap(JSONObject jsonObject) throws JSONException{
        Iterator<String> keysItr = jsonObject.keys();
        Map<String, Object> outMap = new HashMap<>();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                value = JsonObjectToMap((JSONObject) value);
            }
            outMap.put(key, value);
        }
        return outMap;
    }

    private class BannersParams {
        Map<String, Object> config;
    }
    // Needs the dynamic app expansion delegate but no configurationFetcher section; the stored map
    // also serves getDynamicAppExpansionContentMap.
    private void setupDynamicAppExpansion(JSONObject psdkConfigurationJsonObject) {
        if (mDynamicAppExpansionDelegate == null)
            return;

        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION))
            return;

        try {
            JSONObject dynamicAppExpansionJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION);
            if (!isServiceIncluded(dynamicAppExpansionJsonObject))
            {
                Log.d(TAG, "Dynamic App Expansion is disabled");
                return;
            }

            if (mDynamicAppExpansionParams == null)
            {
                mDynamicAppExpansionParams = new DynamicAppExpansionParams();
                ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(dynamicAppExpansionJsonObject, null);
                mDynamicAppExpansionParams.config = configurationFetcherHelper.getMap();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse dynamic app expansion config - "+e.toString());
            return;
        }
    }

    private class DynamicAppExpansionParams {
        Map<String, Object> config;
    }

    // Stores the language for services built later and pushes it to analytics, game level data,
    // the configuration fetcher and banners when they exist. Each of these must implement Language
    // or the cast throws ClassCastException. Other services, such as interstitials, keep the
    // language they were created with.
    public void setLanguage(String language) {
        mGlobalParams.language = language;

        if (mAnalytics != null)
            ((Language)mAnalytics).setLanguage(language);

        if (mGameLevelData != null)
            ((Language)mGameLevelData).setLanguage(language);

        if (mConfigurationFetcher != null)
            ((Language)mConfigurationFetcher).setLanguage(language);

        if(mBanners != null)
            ((Language)mBanners).setLanguage(language);
    }

    public String getLanguage() {
        return mGlobalParams.language;
    }
    
    // Ignored until wire has created the logger. A value below None or above Info falls back to
    // None rather than to the nearest bound.
    public void setLogLevel(int logLevel) {
        if (mLogger == null)
            return;
        
        if (logLevel < PublishingSDKAppLogger.None || logLevel > PublishingSDKAppLogger.Info)
            mLogger.mLogLevel = PublishingSDKAppLogger.None;
        else
            mLogger.mLogLevel = logLevel;
    }
    
    // Passes a null language, so createServiceManager takes the language from the global section.
    @Deprecated
    public static ServiceManager unityStart(final String psdkJson, final Activity activity, final StartupDelegate startupDelegate) {
        return unityStart(psdkJson, activity, null, startupDelegate);
    }

    // Runs setup on the UI thread and, when called from another thread, blocks until it finishes,
    // then returns the instance or null. The caller holds the runnable's monitor while posting it,
    // so the UI thread cannot enter its synchronized block until the caller is inside wait(),
    // which releases the monitor. The notify therefore cannot fire before anyone is waiting.
    public static ServiceManager unityStart(final String psdkJson, final Activity activity, final String language, final StartupDelegate startupDelegate) {
        if (activity == null) {
            Log.e(TAG, "unityStart:: null activity !!");
            return null;
        }
        // Defaults the banners host to the activity's content view, so setupBanners then needs
        // only a banners delegate.
        if (mBannersLayout == null) {
            mBannersLayout = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }

        // A one-slot list lets the anonymous Runnable hand its result back, because captured
        // locals must be final.
        final ArrayList<ServiceManager> resultHolder = new ArrayList<>();
        resultHolder.add(null);

        final Runnable runnable = new Runnable() {
            public void run() {
                synchronized (this) {
                    new AsyncTask<Void, Void, Void>(){

                        @Override
                        protected Void doInBackground(Void... params) {
                            return null;
                        }
                    };
                    resultHolder.set(0, setup(psdkJson, activity, startupDelegate, language));

                    // Wakes the caller blocked in wait(); when unityStart runs on the main thread
                    // nobody is waiting and the notify has no effect.
                    this.notify();
                }
            }
        };
        // Activity.runOnUiThread runs the runnable immediately when already on the UI thread, and
        // monitors are reentrant, so that path finishes synchronously and the wait below is
        // skipped.
        synchronized (runnable) {
            activity.runOnUiThread(runnable);
            try {
                // Waiting on the main thread would deadlock, because the runnable needs that same
                // thread, hence the thread check.
                if (Looper.getMainLooper().getThread() != Thread.currentThread())
                    runnable.wait();
            } catch (InterruptedException e) {
                // An interrupt makes this return null even though setup may still finish later on
                // the UI thread and create the instance.
                e.printStackTrace();
                resultHolder.set(0, null);
            }
        }
        Log.d(TAG,"unityStart return with " + String.valueOf(resultHolder.get(0)));
        return resultHolder.get(0);
    }

    @Deprecated
    public static ServiceManager start(Activity activity, StartupDelegate startupDelegate) {
        return start(activity, startupDelegate, null);
    }

    // Reads assets/psdk.json and runs setup on the calling thread, unlike unityStart; a missing
    // asset returns null before any instance is created.
    public static ServiceManager start(Activity activity, StartupDelegate startupDelegate, String language) {
        AssetManager assetManager = activity.getAssets();
        String psdkJson;
        try {
            InputStream inputStream = assetManager.open("psdk.json");
            psdkJson = new PublishingSDKFileUtils().convertStreamToString(inputStream);
        } catch (IOException e) {
            Log.e(TAG, "start: failed to get InputStrem for psdk.json (is the file missing from assets?), exception: " + e.getMessage());
            return null;
        }

        return setup(psdkJson, activity, startupDelegate, language);
    }

    // Parses the JSON, creates the instance from the global section, updates the first-install
    // flag, runs every setup* step in a fixed order to fill the params holders, then wires the
    // services. Returns null on a JSON error, on missing global fields or when wiring fails.
    private static ServiceManager setup(String psdkJson, Activity activity, StartupDelegate startupDelegate, String language) {
        JSONObject psdkConfigurationJsonObject;
        try {

            psdkConfigurationJsonObject = new JSONObject(psdkJson);
            if (!createServiceManager(psdkConfigurationJsonObject, activity, language))
            {
                return null;
            }

            // The flag is true only on the launch where the key is first written and false from
            // then on; this must come before setupAnalytics, which reads it. Example: the first
            // launch writes true, the second writes false, and it stays false afterwards.
            if (!mLocalStorage.hasKey("psdkFirstInstall"))
                mLocalStorage.setBoolean("psdkFirstInstall", true);
            else
                mLocalStorage.setBoolean("psdkFirstInstall", false);

            Log.i(TAG, "PSDK VERSION " + PSDK_VERSION_VALUE);
            Log.d(TAG, "PSDK FULL VERSION 4.20.1.937.7");

            //keep the order!!
            mServiceManager.setupConfigurationFetcher(psdkConfigurationJsonObject);
            // Placed after setupConfigurationFetcher because this step and most later ones throw
            // when mConfigurationFetcherParams is still null.
            mServiceManager.setupCrashTool(psdkConfigurationJsonObject);
            mServiceManager.setupAnalytics(psdkConfigurationJsonObject);
            // The interstitial, chartboost and promotion page steps run their own
            // isLocationMgrServiceIncluded check, but wire builds them only when this step has
            // filled mLocationMgrParams.
            mServiceManager.setupLocationMgrService(psdkConfigurationJsonObject);
            mServiceManager.setupInterstitialService(psdkConfigurationJsonObject);
            mServiceManager.setupChartboostService(psdkConfigurationJsonObject);
            mServiceManager.setupPromotionPageService(psdkConfigurationJsonObject);
            mServiceManager.setupRewardedAdsDelegate(psdkConfigurationJsonObject);
            mServiceManager.setupSocialGameService(psdkConfigurationJsonObject);
            mServiceManager.setupSplash(psdkConfigurationJsonObject);
            mServiceManager.setupRuntimeConfig(psdkConfigurationJsonObject);
            mServiceManager.setupGameLevelData(psdkConfigurationJsonObject);
            mServiceManager.setupBanners(psdkConfigurationJsonObject);
            mServiceManager.setupSingular(psdkConfigurationJsonObject);
            mServiceManager.setupReferrals(psdkConfigurationJsonObject);
            mServiceManager.setupDynamicAppExpansion(psdkConfigurationJsonObject);
            mServiceManager.setupNativeCampaign(psdkConfigurationJsonObject);
            mServiceManager.setupCrossDevicePersistency(psdkConfigurationJsonObject);
            mServiceManager.setupAppsFlyer(psdkConfigurationJsonObject);

            // Optional; without it mExperimentJson stays null for GlobalData.
            if (psdkConfigurationJsonObject.has("experiment"))
                mServiceManager.mExperimentJson = psdkConfigurationJsonObject.getJSONObject("experiment");

            // Cannot be missing here, because createServiceManager has already returned false
            // without it.
            mServiceManager.mGlobalJson = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_GLOBAL);
            
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse the file psdk.json, exception: " + e.getMessage());
            return null;
        }

        // Wiring runs after the try, so its failure shows up as a false result rather than as a
        // JSON error.
        if (!mServiceManager.wire(startupDelegate, psdkConfigurationJsonObject))
            return null;

        return mServiceManager;
    }
    // The promotion page needs the locationMgr section enabled and a location delegate, because
    // createPromotionPageService registers it as a location manager source. store and orientation
    // from global are added to its map.
    private void setupPromotionPageService(JSONObject psdkConfigurationJsonObject) {
        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_PROMOTIONPAGE))
            return;

        try {
            JSONObject promotionPageServiceJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_PROMOTIONPAGE);
            if (!isServiceIncluded(promotionPageServiceJsonObject))
            {
                Log.d(TAG, "promotionPage is disabled");
                return;
            }

            if (!isLocationMgrServiceIncluded(psdkConfigurationJsonObject))
            {
                Log.d(TAG, "do not setup promotionPage, because LocationMgr is disabled");
                return;
            }

            if (mPromotionPageParams == null)
            {
                mPromotionPageParams = new PromotionPageParams();

                ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(promotionPageServiceJsonObject, null);
                mPromotionPageParams.config = configurationFetcherHelper.getMap();

                mPromotionPageParams.config.put("store", mGlobalParams.store);
                mPromotionPageParams.config.put("orientation", mGlobalParams.orientation);
            }

        } catch (JSONException e) {
            Log.e(TAG, "falied to parse promotionpage config - " + e.toString());
        }

    }

    // Same rule as the promotion page: enabled only together with the location manager, because
    // the created object is registered as a location manager source and kept nowhere else.
    private void setupInterstitialService(JSONObject psdkConfigurationJsonObject) {
        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_INTERSTITIAL))
            return;

        try {
            JSONObject interstitialServiceJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_INTERSTITIAL);
            if (!isServiceIncluded(interstitialServiceJsonObject))
            {
                Log.d(TAG, "interstitial is disabled");
                return;
            }

            if (!isLocationMgrServiceIncluded(psdkConfigurationJsonObject))
            {
                Log.d(TAG, "do not setup interstitial, because LocationMgr is disabled");
                return;
            }

            if (mInterstitialParams == null)
            {
                mInterstitialParams = new InterstitialParams();

                ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(interstitialServiceJsonObject, null);
                mInterstitialParams.config = configurationFetcherHelper.getMap();
            }

        } catch (JSONException e) {
            Log.e(TAG, "falied to parse interstital config - " + e.toString());
        }

    }

    private class InterstitialParams {
        Map<String, Object> config;
    }

    private class PromotionPageParams {
        private Map<String, Object> config;
    }

    // Chartboost follows the same location manager rule; its create step also registers the object
    // for app lifecycle events.
    private void setupChartboostService(JSONObject psdkConfigurationJsonObject) {
        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_CHARTBOOST))
            return;

        try {
            JSONObject chartboostServiceJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_CHARTBOOST);
            if (!isServiceIncluded(chartboostServiceJsonObject))
            {
                Log.d(TAG, "chartboost is disabled");
                return;
            }

            if (!isLocationMgrServiceIncluded(psdkConfigurationJsonObject))
            {
                Log.d(TAG, "do not setup chartboost, because LocationMgr is disabled");
                return;
            }

            if (mChartboostParams == null)
            {
                mChartboostParams = new ChartboostParams();

                ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(chartboostServiceJsonObject, null);
                mChartboostParams.config = configurationFetcherHelper.getMap();
            }

        } catch (JSONException e) {
            Log.e(TAG, "falied to parse chartboost config - " + e.toString());
        }
    }

    private class ChartboostParams {
        Map<String, Object> config;
    }

    // Must be set before start for the location manager and for every ad service that depends on
    // it.
    public static void setLocationMgrDelegate(LocationMgrDelegate delegate) {
        mLocationMgrDelegate = delegate;
    }

    // Read by createPromotionPageService, the only place here that passes it on.
    public static void setInAppDelegate(InAppDelegate delegate) {
        mInAppDelegate = delegate;
    }

    // Relies on isLocationMgrServiceIncluded for the delegate, presence and included checks, then
    // requires a configurationFetcher section.
    private void setupLocationMgrService(JSONObject psdkConfigurationJsonObject) {

        if (!isLocationMgrServiceIncluded(psdkConfigurationJsonObject))
            return;

        try {
            JSONObject locationMgrServiceJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_LOCATION_MGR);

            if (mConfigurationFetcherParams == null)
            {
                throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and LocationMgr is depended on it");
            }

            if (mLocationMgrParams == null)
            {
                mLocationMgrParams = new LocationMgrParams();

                ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(locationMgrServiceJsonObject, null);
                mLocationMgrParams.config = configurationFetcherHelper.getMap();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse location manager config - "+e.toString());
            return;
        }
    }

    // True only when a location delegate is registered, the locationMgr section exists and its
    // included flag is true; a parse error counts as false. Four setup steps use this so they
    // agree on whether the location manager will exist.
    private boolean isLocationMgrServiceIncluded(JSONObject psdkConfigurationJsonObject) {
        if (mLocationMgrDelegate == null || !psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_LOCATION_MGR))
            return false;

        try {
            JSONObject locationMgrServiceJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_LOCATION_MGR);
            if (!isServiceIncluded(locationMgrServiceJsonObject))
            {
                Log.d(TAG, "LocationMgr is disabled");
                return false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse location manager config, setting included flag as false - "+e.toString());
            return false;
        }

        return true;
    }

    private class LocationMgrParams {
        Map<String, Object> config;
    }

    // Reads the section's included flag, treating a missing key as false. org.json getBoolean
    // accepts a boolean or the strings true and false in any case, so "TRUE" enables the service,
    // while 1 or "yes" throws and is logged as false.
    private boolean isServiceIncluded(JSONObject serviceJsonObject)
    {
        if (!serviceJsonObject.has("included"))
            return false;

        boolean included = false;
        try {
            included = serviceJsonObject.getBoolean("included");
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse included flag, setting to false - " + e.toString());
        }
        return included;
    }

    // Checks the global section for store, orientation and, unless a language was passed in,
    // language; if any is missing it logs and returns false. Optional keys get defaults, test
    // advertising id settings are written, and the instance is created through setup(Activity,
    // Map). A value of the wrong type throws JSONException, which the caller turns into a null
    // start.
    private static boolean createServiceManager(JSONObject psdkConfigurationJsonObject, Activity activity, String language) throws JSONException {
        JSONObject globalJsonObject;

        if (!psdkConfigurationJsonObject.has(PSDK_SERVICE_PARAM_GLOBAL)) {
            Log.e(TAG, "failed to get global paramters from psdk.json, can't create ServiceManager");
            return false;
        }

        globalJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_GLOBAL);
        Map<String, Object> globalParams = new HashMap<>();
        if (!globalJsonObject.has("store")) {
            Log.e(TAG, "'store' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
            return false;
        }
        globalParams.put("store", globalJsonObject.getString("store"));
        
        // A language passed by the caller takes priority; null or empty falls back to the file's
        // value.
        if(language == null || language.isEmpty()) {
	        if (!globalJsonObject.has("language")) {
	            Log.e(TAG, "'language' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
	            return false;
	        }
	        language = globalJsonObject.getString("language");
		}
        globalParams.put("language", language);
        
        if (!globalJsonObject.has("orientation")) {
            Log.e(TAG, "'orientation' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
            return false;
        }

        globalParams.put("orientation", globalJsonObject.getString("orientation"));
        // These defaults match those GlobalParams applies (sessionTime 300, restartTime 3600,
        // psdkReadyTimeout 8); wire hands all three to AppLifeCycleMgr.setConfigParams.
        globalParams.put("sessionTime", globalJsonObject.has("sessionTime") ? globalJsonObject.getLong("sessionTime") : 300);
        globalParams.put("restartTime", globalJsonObject.has("restartTime") ? globalJsonObject.getLong("restartTime") : 3600);
        globalParams.put("sdkVersion", globalJsonObject.has("sdkVersion") ? globalJsonObject.getString("sdkVersion") : "unknown");
        // gameEngine stays null when absent, which makes setupSplash set isUnityGameEngine to
        // false.
        globalParams.put("gameEngine", globalJsonObject.has("gameEngine") ? globalJsonObject.getString("gameEngine") : null);
        globalParams.put("psdkReadyTimeout", globalJsonObject.has("psdkReadyTimeout") ? globalJsonObject.getLong("psdkReadyTimeout") : 8);

        // A non-null idfaForTesting value is written into the app-private preferences file named
        // after the package, together with testIDFA true and limitAdTrackingEnabled false, before
        // wire calls Utils.initAdvertisingId.
        if (globalJsonObject.has("idfaForTesting") && !globalJsonObject.isNull("idfaForTesting")) {
            String idfa = globalJsonObject.getString("idfaForTesting");
            if(idfa != null) {
                SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(),
                        Context.MODE_PRIVATE);
                preferences.edit().putString("com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo.advertisingId", idfa).apply();
                preferences.edit().putBoolean("testIDFA", true).apply();
                preferences.edit().putBoolean("com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo.limitAdTrackingEnabled", false).apply();

            }
        }
        globalParams.put("debugMode", true);
        if (globalJsonObject.has("googlePlayLicenceKey"))
            globalParams.put("googlePlayLicenceKey", globalJsonObject.getString("googlePlayLicenceKey"));
        
        // Returns the existing instance when there is one, so on a repeated start the values
        // collected here are not applied.
        setup(activity, globalParams);
        
        return true;
        
    }

    // Builds the shared objects first (DelegateSyncMgr, AppLifeCycleMgr, time manager, logger,
    // advertising id). It then builds the configuration fetcher, GlobalData and consent, and
    // finally each configured service. Any exception inside the try is logged, resets mWired and
    // returns false; services built before the failure stay assigned.
    private boolean wire(StartupDelegate startupDelegate, JSONObject psdkConfigurationJsonObject) {
        if (mWired)
            return true;

        mWired = true;
        
        // Read once here; purchaseAd and cancelPurchaseAd update the stored value, so a later
        // launch starts with ads disabled or enabled accordingly.
        boolean psdkPurchaseAd = mLocalStorage.getBoolean("psdkPurchaseAd", false);

        mDelegateSyncMgr = new DelegateSyncMgr(mGlobalParams.appInfo, startupDelegate, mBannersDelegate, mWebViewDelegate, mRewardedAdsDelegate, mSocialGameDelegate, mLocationMgrDelegate, mDynamicAppExpansionDelegate);
        mAppLifeCycleMgr = new AppLifeCycleMgr(mDelegateSyncMgr, mGlobalParams.activity);
        // Lifecycle timing comes from the global settings; services created below receive this
        // manager so they can register for app events.
        mAppLifeCycleMgr.setConfigParams(mGlobalParams.sessionTime, mGlobalParams.restartTime, mGlobalParams.psdkReadyTimeout);
        mJSExecutor = new JSExecutor();
        mInAppPurchase = new InAppPurchaseInternal();

        mPsdkTimeManager = new PSDKTimeManager(mGlobalParams.appInfo);
        mAppLifeCycleMgr.register(mPsdkTimeManager);

        mLogger = new PublishingSDKAppLogger(mGlobalParams.store, mGlobalParams.appInfo);
        // Logging starts at None; setLogLevel raises it.
        mLogger.mLogLevel = PublishingSDKAppLogger.None;
        mAppLifeCycleMgr.register(mLogger);

        Utils.initAdvertisingId(mGlobalParams.appInfo.getActivity());

        try {

            // The fetcher is created first among the services because createSocialGameService
            // registers with mConfigurationFetcher.
            if (mConfigurationFetcherParams != null)
            {
                Log.d(TAG, "create and initialize ConfigurationFetcherImpl object");
                createConfigurationFetcherService();
            }

            // The last argument tells GlobalData whether rewarded ads were configured.
            mGlobalData = new GlobalData(mGlobalParams.appInfo, mGlobalParams.orientation, mAppLifeCycleMgr, mServiceManager.mExperimentJson, mServiceManager.mGlobalJson, mRewardedAdsParams != null);
            
            // serverDomain comes from the configurationFetcher map, or is null when that map lacks
            // the key, and is given to ConsentManager together with the stored purchase flag.
            String serverDomain = mConfigurationFetcherParams.config.containsKey("serverDomain") ? (String)mConfigurationFetcherParams.config.get("serverDomain") : null;

            // A missing consent section becomes an empty JSONObject, so ConsentManager always
            // receives an object.
            JSONObject consentJson = psdkConfigurationJsonObject.optJSONObject("consent");


            ConsentManager consentManager = new ConsentManager(
                    mGlobalParams.appInfo,
                    serverDomain,
                    mDelegateSyncMgr,
                    psdkPurchaseAd,
                    null == consentJson ? new JSONObject() : consentJson);

            mConsentInstructor = new ConsentInstructor(
                    mServiceManager.mGlobalJson,
                    mGlobalParams.appInfo,
                    consentManager);
            
            // ConsentManager goes into createSplash as the loading splash delegate; without a
            // splash it is told at once that the splash is gone.
            if (mSplashParams != null)
            {
                Log.d(TAG, "create and initialize SplashImpl object");
                createSplash(consentManager);
                mAppLifeCycleMgr.setSplash(mSplash);
            }else {
                consentManager.onSplashRemoved();
            }
            
            // Game level data takes precedence: when both sections are enabled, RuntimeConfigImpl
            // is built from the game level data map and the runtimeConfig map is ignored.
            // createRuntimeConfig runs before initializeGameLevelData.
            if (mGameLevelDataParams != null)
            {
                Log.d(TAG, "create and initialize GameLevelDataImpl and RuntimeConfigImpl objects");
                createRuntimeConfig(startupDelegate, mGameLevelDataParams.config);
                initializeGameLevelData();
            }
            else
            if (mRuntimeConfigParams != null)
            {
                Log.d(TAG, "create and initialize RuntimeConfigImpl object");
                createRuntimeConfig(startupDelegate, mRuntimeConfigParams.config);
            }

            if(mAppsFlyerParams != null)
            {
                createAppsFlyer();
            }

            if (mCrashMonitoringToolParams != null)
            {
                Log.d(TAG, "create and initialize CrashMonitoringTool");
                createCrashTool();
            }

            // Purchase validation has no setup step. A missing or non-object section is caught as
            // JSONException and replaced by an empty object, so the service is created on every
            // wire run that gets this far.
            JSONObject purchasevalidationJsonObject = null;
            try {
                purchasevalidationJsonObject = psdkConfigurationJsonObject.getJSONObject(PSDK_SERVICE_PARAM_PURCHASE_VALIDATION);
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse purchase validation config - "+e.toString());
                purchasevalidationJsonObject = new JSONObject();
            }
            ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(purchasevalidationJsonObject, null);
            mPurchaseValidation = new PurchaseValidationImpl(mGlobalParams.appInfo, mGlobalParams.store, configurationFetcherHelper.getMap());

            mUserData = new UserDataImpl();

            if (mAnalyticsParams != null)
            {
                Log.d(TAG, "create and initialize AnalyticsImpl object");
                createAnalytics();
            }

            if (mBannersParams != null)
            {
                Log.d(TAG, "create and initialize BannersImpl object");
                createBannersService();
                // When ads were purchased in an earlier session, banners are built and then hidden
                // and disabled at once, so cancelPurchaseAd can reset them later.
                if (psdkPurchaseAd) {
                    mBanners.hide();
                    ((InternalDisableable) mBanners).disable();
                }
                
            }

            // Ad services that register with the location manager are created only inside this
            // block, after the manager exists, because they receive mLocationMgr and
            // addSourceToLocationMgr calls a method on it.
            if (mLocationMgrParams != null)
            {
                Log.d(TAG, "create and initialize LocationMgrImpl object");
                createLocationMgr();

                if (mInterstitialParams != null)
                {
                    Log.d(TAG, "create and initialize InterstitialsImpl object");
                    createInterstitialService();
                }

                if (mChartboostParams != null)
                {
                    Log.d(TAG, "create and initialize ChartboostImpl object");
                    createChartboostService();
                }

                if (mPromotionPageParams != null)
                {
                    Log.d(TAG, "create and initialize PromotionPageImpl object");
                    createPromotionPageService();
                }
                
                // When ads are purchased, the location manager is disabled after its sources have
                // been registered.
                if (psdkPurchaseAd) {
                    ((InternalDisableable) mLocationMgr).disable();
                }
            }

            if (mRewardedAdsParams != null)
            {
                Log.d(TAG, "create and initialize RewardedAdsImpl object");
                createRewardedAdsService();
            }

            if (mSocialGameParams != null)
            {
                Log.d(TAG, "create and initialize SocialGameImpl object");
                createSocialGameService();
            }

            if (mSingularParams != null)
            {
                createSingular();
            }

            if (mReferralsParams != null)
            {
                createReferrals();
            }

            if (mDynamicAppExpansionParams != null)
            {
                createDynamicAppExpansion();
            }

            // Unlike banners, the native campaign is not created at all while ads are purchased,
            // so a cancelPurchaseAd in the same session has no native campaign to reset.
            if (mNativeCampaignParams != null && !psdkPurchaseAd)
            {
            	createNativeCampaign();
            }

            if (mCrossDevicePersistencyParams != null)
            {
                createCrossDevicePersistency();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            mWired = false;
            return false;
        }

        return true;
    }

    public RuntimeConfig getRuntimeConfig() {
        return mRuntimeConfig;
    }

    public AppLifeCycleMgr getAppLifeCycleMgr() {
        return mAppLifeCycleMgr;
    }
    public LocationMgr getLocationMgr() {
        return mLocationMgr;
    }
    public InternalService getDelegateSync() {
        return mDelegateSyncMgr;
    }
    // Synchronized with createAnalytics on this instance. A call before analytics is built
    // installs a no-op AnalyticsFake, which createAnalytics later overwrites, so events sent
    // before then are dropped.
    public synchronized Analytics getAnalytics() {
        if (mAnalytics == null){
            Log.w(TAG, "analytics service was not initiated - a stub place holder will receive all analytics calls");
            mAnalytics = new AnalyticsFake();
        }
        return mAnalytics;
    }
    // Falls back to AnalyticsExtFake, a separate no-op object that createAnalytics overwrites with
    // the real implementation.
    public AnalyticsExt getAnalyticsExt() {
        if (mAnalyticsExt == null) {
            mAnalyticsExt = new AnalyticsExtFake();
        }
        return mAnalyticsExt;
    }
    
    public GameLevelData getGameLevelData() {
        return mGameLevelData;
    }
    public PublishingSDKAppLogger getLogger() {
        return mLogger;
    }
    public RewardedAdsService getRewardedAdsService() {
        return mRewardedAdsService;
    }
    public SocialGameService getSocialGameService() {
        return mSocialGameService;
    }
    public Banners getBanners() {
        return mBanners;
    }
    public ConfigurationFetcher getConfigurationFetcher() {
        return mConfigurationFetcher;
    }
    public DynamicAppExpansion getDynamicAppExpansion() {return mDynamicAppExpansion;}
    
    public CrashTool getCrashMonitoringToolService() { return mCrashTool;}
    
    public PurchaseValidation getPurchaseValidationService() { return mPurchaseValidation;}

    public PSDKSingular getSingular() {
        return mSingular;
    }

    public UserData getUserData() {
        return mUserData;
    }

    public CrossDevicePersistency getCrossDevicePersistency() { return mCrossDevicePersistency;}
    
    public ExternalConfigurationService getExtConfiguration() {
        return mExtConfiguration;
    }

    // Copies assets/ttpsdk/dex/<name> into the app-private dex directory and returns a
    // DexClassLoader over that copy, using the outdex directory for optimized output and the
    // activity's class loader as parent. A copy failure is only logged; the loader is still
    // created over whatever file is at that path.
    private DexClassLoader createDexClassLocader(String dexFileName) {
        DexClassLoader cl = null;
        File dexInternalStoragePath = new File(mGlobalParams.activity.getDir("dex", Context.MODE_PRIVATE), dexFileName);
        try {
            BufferedInputStream bis = new BufferedInputStream(mGlobalParams.activity.getAssets().open("ttpsdk/dex/" + dexFileName));
            OutputStream dexWriter = new BufferedOutputStream(new FileOutputStream(dexInternalStoragePath));
            byte[] buf = new byte[8192];
            int len;
            // Copies 8192 bytes at a time until read returns -1 at the end of the asset.
            while ((len = bis.read(buf, 0, 8192)) > 0) {
                dexWriter.write(buf, 0, len);
            }
            dexWriter.close();
            bis.close();
        } catch (Exception e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", Exception: " + e.getMessage());
        }

        final File optimizedDexOutputPath = mGlobalParams.activity.getDir("outdex", Context.MODE_PRIVATE);
        cl = new DexClassLoader(dexInternalStoragePath.getAbsolutePath(), optimizedDexOutputPath.getAbsolutePath(), null, mGlobalParams.activity.getClassLoader());
        return cl;
    }

    // Uses the module's dex loader only under the multi-dex condition; otherwise it calls
    // Class.forName, which ignores cl, so callers may pass null.
    private Class<?> loadClass(String classNameStr, DexClassLoader cl) throws ClassNotFoundException {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
            return cl.loadClass(classNameStr);

        return Class.forName(classNameStr);
    }

    // Same rule as loadClass, but tied to the monetization banners loader and public for callers
    // outside this class.
    public Class<?> loadAdProviderClass(String classNameStr) throws ClassNotFoundException {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
            return mMonetizationBannersDexClassLoader.loadClass(classNameStr);

        return Class.forName(classNameStr);
    }
    
    // Reflection steps shared by the create* methods: resolve the class, look up a declared
    // constructor by its exact parameter types, make it accessible so non-public constructors
    // work, create the object and cast it to the service interface. Each step logs and rethrows,
    // so wire's catch stops the wiring. The native campaign receives its raw JSON, the lifecycle
    // manager, the app info and the banners layout.
    private void createNativeCampaign() throws Exception
    {
    	final String className = "com.privotec.publishingsdk.psdknativecampaign.NativeCampaignImpl";
    	Class<?> clazz;
    	try {

            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + "splash.jar" + " included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            // getDeclaredConstructor matches declared parameter types exactly, so the
            // implementation's constructor must use these types in this order; any mismatch throws
            // NoSuchMethodException.
            ctor = clazz.getDeclaredConstructor(new Class[] { JSONObject.class, AppLifeCycleMgr.class, PublishingSDKAppInfo.class, ViewGroup.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }
        
        Object instance;
        try {
            // newInstance checks each argument against the declared types: a wrong type throws
            // IllegalArgumentException, and an exception thrown by the constructor itself arrives
            // wrapped in InvocationTargetException.
            instance = ctor.newInstance(new Object[] { mNativeCampaignParams.config, mAppLifeCycleMgr, mGlobalParams.appInfo, mBannersLayout});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mNativeCampaign = (NativeCampaign)instance;
    }
    
    // The parameter receives the ConsentManager from wire and is passed as the second
    // SplashDelegate, after the host's mSplashDelegate.
    private void createSplash(SplashDelegate loadingSplashDelegate) throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mSplashDexClassLoader == null)
            mSplashDexClassLoader = createDexClassLocader("splash.dex");

        final String className = "com.privotec.publishingsdk.splash.SplashImpl";
        final String jarName = "splash";

        Class<?> clazz;
        try {

            clazz = loadClass(className, mSplashDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            // Boolean.class rather than boolean.class, so the constructor must declare the wrapper
            // type; the primitive isUnityGameEngine is autoboxed when placed in the argument
            // array.
            ctor = clazz.getDeclaredConstructor(new Class[] {Activity.class, AppLifeCycleMgr.class, String.class, JSONObject.class, Boolean.class, SplashDelegate.class, SplashDelegate.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] { mGlobalParams.activity, mAppLifeCycleMgr, mGlobalParams.orientation, mSplashParams.splashJsonConfig, mSplashParams.isUnityGameEngine, mSplashDelegate, loadingSplashDelegate});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mSplash = (Splash)instance;
    }
    
    // The promotion page receives mLocationMgr where a LocationInternalDelegate is expected, so
    // the location manager implementation must also implement that interface; afterwards it is
    // registered as the promotionPage source.
    private void createPromotionPageService() throws Exception {
        final String className = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl";
        final String jarName = "monetization";

        Class<?> clazz;
        try {

            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {AppLifeCycleMgr.class, Map.class, PublishingSDKAppInfo.class, WebViewDelegate.class, LocationInternalDelegate.class, InAppDelegate.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] { mAppLifeCycleMgr, mPromotionPageParams.config, mGlobalParams.appInfo, mWebViewDelegate, mLocationMgr, mInAppDelegate});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        // Kept as InternalService for getPromotionPage, besides being a location manager source.
        mPromotionPage = (InternalService) instance;
        
        addSourceToLocationMgr("promotionPage", instance);
    }

    // Receives the current language at construction. The instance is not stored in a field and
    // stays reachable only as the interstitial source of the location manager.
    private void createInterstitialService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null)
            mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");

        final String className = "com.privotec.publishingsdk.monetization.interstitials.InterstitialsImpl";
        final String jarName = "monetization";

        Class<?> clazz;
        try {

            clazz = loadClass(className, mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class, String.class, LocationInternalDelegate.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] { mGlobalParams.appInfo, mInterstitialParams.config, mAppLifeCycleMgr, mGlobalParams.language, mLocationMgr});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }
        
        addSourceToLocationMgr("interstitial", instance);
    }

    // Registered twice, as the chartboost location manager source and as an AppLifeCycleDelegate,
    // so the implementation must implement that interface or the cast throws.
    private void createChartboostService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null)
            mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");

        final String className = "com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl";
        final String jarName = "monetization";

        Class<?> clazz;
        try {

            clazz = loadClass(className, mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {PublishingSDKAppInfo.class, Map.class, LocationInternalDelegate.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] { mGlobalParams.appInfo, mChartboostParams.config, mLocationMgr});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }
        
        addSourceToLocationMgr("chartboost", instance);

        mAppLifeCycleMgr.register((AppLifeCycleDelegate)instance);
    }

    // Calls addSource(name, source) on the existing location manager through reflection, looking
    // the method up on LocationMgrImpl. mLocationMgr must already be set, because invoking an
    // instance method on null throws NullPointerException; that is why wire calls this only inside
    // the location manager block.
    private void addSourceToLocationMgr(String name, Object source) throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null)
            mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");

        final String className = "com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl";
        final String jarName = "monetization";

        Class<?> clazz;
        try {

            clazz = loadClass(className, mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Method method;
        try {
            // getDeclaredMethod finds addSource even when it is not public, but only if
            // LocationMgrImpl declares it itself rather than inheriting it.
            method = clazz.getDeclaredMethod("addSource", new Class[] {String.class, Object.class});
            method.setAccessible(true);
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        }

        try {
            method.invoke(mLocationMgr, name, source);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        }
    }

    // Builds the location manager with DelegateSyncMgr rather than the host's location delegate,
    // plus the locationMgr map and the lifecycle manager.
    private void createLocationMgr() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null)
            mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");

        final String className = "com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl";
        final String jarName = "monetization";

        Class<?> clazz;
        try {

            clazz = loadClass(className, mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class, DelegateSyncMgr.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {

            instance = ctor.newInstance(new Object[] { mGlobalParams.appInfo, mLocationMgrParams.config, mAppLifeCycleMgr, mDelegateSyncMgr});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mLocationMgr = (LocationMgr)instance;
    }

    // mDelegateSyncMgr is passed where the constructor declares RewardedAdsDelegate; if
    // DelegateSyncMgr did not implement it, newInstance would throw IllegalArgumentException. The
    // map holds the section plus store and appVersion.
    private void createRewardedAdsService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mRewardedAdsDexClassLoader == null)
            mRewardedAdsDexClassLoader = createDexClassLocader("rewardedads.dex");

        final String className = "com.privotec.publishingsdk.rewardedads.RewardedAdsServiceImpl";
        final String jarName = "rewardedads";

        Class<?> clazz;
        try {

            clazz = loadClass(className, mRewardedAdsDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {RewardedAdsDelegate.class, Map.class, Activity.class, AppLifeCycleMgr.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] { mDelegateSyncMgr, mRewardedAdsParams.keys, mGlobalParams.activity, mAppLifeCycleMgr});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mRewardedAdsService = (RewardedAdsService)instance;
    }
    
    // After creation the service is added as a ConfigurationFetcherDelegate of
    // mConfigurationFetcher. The fetcher exists because setupSocialGameService required a
    // configurationFetcher section and wire builds the fetcher before this.
    private void createSocialGameService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mSocialGameDexClassLoader == null)
            mSocialGameDexClassLoader = createDexClassLocader("socialgame.dex");

        final String className = "com.privotec.publishingsdk.socialgame.SocialGameServiceImpl";
        final String jarName = "socialgame";

        Class<?> clazz;
        try {

            clazz = loadClass(className, mSocialGameDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {SocialGameDelegate.class, Map.class, Map.class, Activity.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] { mDelegateSyncMgr, mSocialGameParams.mLeaderboard, mSocialGameParams.mAchievement, mGlobalParams.activity});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mSocialGameService = (SocialGameService)instance;
        
        //Register the social game service to receive configuration fetched by the config fetcher
        mConfigurationFetcher.addConfigurationFetcherDelegate((ConfigurationFetcherDelegate) mSocialGameService);
    }
    
    // Builds ConfigurationFetcherImpl, then ExternalConfiguration from extConfig, which is null
    // when psdk.json has no externalConfiguration object. The constructor takes five String
    // parameters in fixed positions (language, store, then sdkVersion, gameEngine and orientation
    // after the map); swapping any of them would still match the signature but assign the wrong
    // values.
    private void createConfigurationFetcherService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mConfigurationFetcherDexClassLoader == null)
            mConfigurationFetcherDexClassLoader = createDexClassLocader("configurationfetcher.dex");

        final String className = "com.privotec.publishingsdk.configurationfetcher.ConfigurationFetcherImpl";
        final String jarName = "configurationfetcher";

        Class<?> clazz;
        try {

            clazz = loadClass(className, mConfigurationFetcherDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {PublishingSDKAppInfo.class, AppLifeCycleMgr.class, String.class, String.class, Map.class, String.class, String.class, String.class, ConfigurationDelegate.class, JSONObject.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] {mGlobalParams.appInfo, mAppLifeCycleMgr, mGlobalParams.language, mGlobalParams.store, mConfigurationFetcherParams.config, mGlobalParams.sdkVersion, mGlobalParams.gameEngine, mGlobalParams.orientation, mConfigurationDelegate, mConfigurationFetcherParams.localConfig});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mConfigurationFetcher = (ConfigurationFetcher)instance;
        
        try {
            // ExternalConfiguration is resolved with Class.forName directly, not through
            // loadClass.
            clazz = Class.forName("com.privotec.publishingsdk.configurationfetcher.ExternalConfiguration");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {Map.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        try {
            instance = ctor.newInstance(new Object[] {mConfigurationFetcherParams.extConfig});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mExtConfiguration = (ExternalConfigurationService)instance;
    }

    

    // Banners receive the layout, three positional Strings (language, orientation, store) and
    // DelegateSyncMgr in place of the host's banners delegate; reflection cannot catch a swap
    // among the Strings.
    private void createBannersService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null)
            mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");

        final String className = "com.privotec.publishingsdk.banners.BannersImpl";
        final String jarName = "banners";

        Class<?> clazz;
        try {

            clazz = loadClass(className, mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class, ViewGroup.class, String.class, String.class, String.class, BannersDelegate.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] { mGlobalParams.appInfo, mBannersParams.config, mAppLifeCycleMgr, mBannersLayout, mGlobalParams.language, mGlobalParams.orientation, mGlobalParams.store, mDelegateSyncMgr});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mBanners = (Banners)instance;
    }
    
    // Passes null as the loader, relying on loadClass taking the Class.forName path.
    private void createSingular() throws Exception {

        final String className = "com.privotec.publishingsdk.psdksingular.SingularImpl";
        final String jarName = "psdksingular";

        Class<?> clazz;
        try {
            clazz = loadClass(className, null);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] { mGlobalParams.appInfo, mSingularParams.config, mAppLifeCycleMgr});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mSingular = (PSDKSingular)instance;
    }

    // Rebuilds a JSONObject from the stored map because the constructor expects JSON, and passes
    // the host's delegate directly rather than DelegateSyncMgr.
    private void createCrossDevicePersistency() throws Exception {

        final String className = "com.privotec.publishingsdk.CrossDevicePersistency.CrossDevicePersistencyImpl";
        final String jarName = "psdkcdp";

        Class<?> clazz;
        try {
            clazz = loadClass(className, null);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {

            ctor = clazz.getDeclaredConstructor(new Class[] {PublishingSDKAppInfo.class, AppLifeCycleMgr.class, CrossDevicePersistencyDelegate.class, JSONObject.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            JSONObject json = new JSONObject(mCrossDevicePersistencyParams.config);
            instance = ctor.newInstance(new Object[] { mGlobalParams.appInfo, mAppLifeCycleMgr, mCrossDevicePersistencyDelegate, json});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mCrossDevicePersistency = (CrossDevicePersistency)instance;
    }

    // One object serves as both Analytics and AnalyticsExt, replacing any no-op objects the
    // getters installed earlier. The method is synchronized with getAnalytics, so this replacement
    // and a lazy no-op creation cannot interleave.
    private synchronized void createAnalytics() throws Exception {

        final String className = "com.privotec.publishingsdk.analytics.AnalyticsImpl";
        final String jarName = "psdkanalytics";

        Class<?> clazz;
        try {
            clazz = loadClass(className, mAnalyticsDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {PublishingSDKAppInfo.class, Map.class, AnalyticsDelegate.class, AppLifeCycleMgr.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] { mGlobalParams.appInfo, mAnalyticsParams.config, mAnalyticsDelegate, mAppLifeCycleMgr});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mAnalyticsExt = (AnalyticsExt)instance;
        mAnalytics = (Analytics)instance;
    }
    
    // The Referrals object is built with the activity and trackingId and then not kept in any
    // field.
    private void createReferrals() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mReferralsDexClassLoader == null)
            mReferralsDexClassLoader = createDexClassLocader("referrals.dex");
        
        final String className = "com.privotec.publishingsdk.googleanalytics.Referrals";
        final String jarName = "psdkgoogleanalytics";

        Class<?> clazz;
        try {
            clazz = loadClass(className, mReferralsDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {Activity.class, String.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        try {
            ctor.newInstance(new Object[] { mGlobalParams.appInfo.getActivity(), mReferralsParams.trackingId});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }
    }
    
    // config is the game level data map or the runtimeConfig map, whichever wire chose; the
    // startup delegate and store are passed along to the implementation.
    private void createRuntimeConfig(StartupDelegate startupDelegate, Map<String, Object> config) throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mRuntimeConfigGameLevelDataDexClassLoader == null)
            mRuntimeConfigGameLevelDataDexClassLoader = createDexClassLocader("rtc_gld.dex");

        final String className = "com.privotec.publishingsdk.runtimeconfig.RuntimeConfigImpl";
        final String jarName = "runtimeconfig";

        Class<?> clazz;
        try {
            clazz = loadClass(className, mRuntimeConfigGameLevelDataDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {AppLifeCycleMgr.class, Map.class, StartupDelegate.class, PublishingSDKAppInfo.class, String.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] { mAppLifeCycleMgr, config, startupDelegate, mGlobalParams.appInfo, mGlobalParams.store});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mRuntimeConfig = (RuntimeConfig)instance;
    }
    
    // Two-step setup: a constructor with no arguments, then initialize(store, app info, config
    // map, DelegateSyncMgr) called through reflection; the field is assigned only after initialize
    // returns.
    private void createDynamicAppExpansion() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mDynamicAppExpansionDexClassLoader == null)
            mDynamicAppExpansionDexClassLoader = createDexClassLocader("dynamicappexpansion.dex");

        final String className = "com.privotec.publishingsdk.dynamicappexpansion.DynamicAppExpansionImpl";
        final String jarName = "dynamicappexpansion";

        Class<?> clazz;
        try {
            clazz = loadClass(className, mDynamicAppExpansionDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] {});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }
        
        Method method;
        try {
            method = clazz.getDeclaredMethod("initialize", new Class[] {String.class, PublishingSDKAppInfo.class, Map.class, DynamicAppExpansionDelegate.class});
            method.setAccessible(true);
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        }

        try {
            method.invoke(instance, new Object[] {mGlobalParams.store, mGlobalParams.appInfo, mDynamicAppExpansionParams.config, mDelegateSyncMgr});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        }

        mDynamicAppExpansion = (DynamicAppExpansion)instance;
    }
    
    // Builds GameLevelDataImpl with the activity as its Context, then calls its public init with
    // the language and the localBaseDir entry of the game level data map. wire runs this after
    // createRuntimeConfig.
    private void initializeGameLevelData() throws Exception {
        
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mRuntimeConfigGameLevelDataDexClassLoader == null)
            mRuntimeConfigGameLevelDataDexClassLoader = createDexClassLocader("rtc_gld.dex");

        final String className = "com.privotec.publishingsdk.gld.GameLevelDataImpl";
        final String jarName = "gameleveldata";

        Class<?> clazz;
        try {
            clazz = loadClass(className, mRuntimeConfigGameLevelDataDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            // The lookup uses Context.class exactly; passing the Activity works because
            // newInstance only needs each argument to be an instance of the declared type.
            ctor = clazz.getDeclaredConstructor(new Class[] {Context.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] {mGlobalParams.activity});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        Method method;
        try {
            // getMethod, unlike the getDeclaredMethod calls elsewhere, finds only public methods
            // but also searches superclasses.
            method = clazz.getMethod("init", new Class[] {String.class, String.class});
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        }

        try {
            // localBaseDir is null when the map lacks it; a value that is not a String makes
            // invoke throw IllegalArgumentException.
            method.invoke(instance, new Object[] {mGlobalParams.language, mGameLevelDataParams.config.get("localBaseDir")});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        }

        mGameLevelData = (GameLevelData)instance;
    }
    
    // Resolves the crash tool class with Class.forName directly and passes it the raw
    // crashMonitoringTool keys plus that section name as its third argument.
    private void createCrashTool() throws Exception {
        final String className = "com.privotec.publishingsdk.crashTool.CrashToolImpl";
        final String jarName = "psdkanalytics";

        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {PublishingSDKAppInfo.class, Map.class, String.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] { mGlobalParams.appInfo, mCrashMonitoringToolParams.keys, PSDK_SERVICE_PARAM_CRASH_TOOL});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mCrashTool = (CrashTool)instance;
    }

    // Receives the section's raw JSON rather than a converted map.
    private void createAppsFlyer() throws Exception
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mAppsFlyerDexClassLoader == null)
            mAppsFlyerDexClassLoader = createDexClassLocader("appsflyer.dex");

        final String className = "com.privotec.publishingsdk.appsflyer.AppsFlyerImpl";
        final String jarName = "psdkappsflyer";

        Class<?> clazz;
        try {
            clazz = loadClass(className, mAppsFlyerDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file " + jarName + ".jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = clazz.getDeclaredConstructor(new Class[] {PublishingSDKAppInfo.class, JSONObject.class, AppLifeCycleMgr.class});
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (java.lang.SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object instance;
        try {
            instance = ctor.newInstance(new Object[] { mGlobalParams.appInfo, mAppsFlyerParams.jsonConfig, mAppLifeCycleMgr});
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mAppsFlyer = (AppsFlyer)instance;
    }

    // Disables the location manager, hides and disables banners, disables a native campaign, and
    // stores psdkPurchaseAd true so a later wire starts in the same state. Services that were not
    // created are skipped here.
    public void purchaseAd() {
        if (mLocationMgr != null)
            ((InternalDisableable) mLocationMgr).disable();
        if (mBanners != null){
            mBanners.hide();
            ((InternalDisableable) mBanners).disable();
        }
        if (mNativeCampaign != null)
        {
        	((InternalDisableable) mNativeCampaign).disable();
        }
        mLocalStorage.setBoolean("psdkPurchaseAd", true);
    }
    // Calls reset rather than showing anything again, so banners are not made visible here. It
    // stores psdkPurchaseAd false, so a later wire builds the native campaign again.
    public void cancelPurchaseAd() {
        if (mLocationMgr != null)
            ((InternalDisableable) mLocationMgr).reset();
        if (mBanners != null){
            ((InternalDisableable) mBanners).reset();
        }
        if (mNativeCampaign != null)
        {
        	((InternalDisableable) mNativeCampaign).reset();
        }
        mLocalStorage.setBoolean("psdkPurchaseAd", false);
    }

    // Unchecked cast of the expansions entry; the values have whatever types the config held.
    public Map<String, String> getDynamicAppExpansionContentMap() {
        return (Map)mDynamicAppExpansionParams.config.get("expansions");
    }

    public PSDKTimeManager getPsdkTimeManager() {
        return mPsdkTimeManager;
    }

    // Records the level in GlobalData and, when the singular service exists, logs levelComplete
    // with a level payload, for example {"level":5} for reportLevel(5).
    public void reportLevel(int level) {
        ((GlobalData)mGlobalData).reportLevel(level);
        if (mSingular != null) {
            JSONObject eventData = new JSONObject();
            try {
                eventData.put("level", level);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSingular.logEvent("levelComplete", eventData);
        }
    }

    public InternalService getGlobalData () {
        return mGlobalData;
    }

    public InternalService getJSExecutor() { return mJSExecutor;}

    // Forwards to the delegate read at call time; without one the message is dropped after an
    // error log.
    public void unitySyncMessage(String method, String value) {
        if (mUnitySyncDelegate != null)
            mUnitySyncDelegate.sendSyncMessage(method, value);
        else
            Log.e(TAG, "methodName - " + method + " called through unitySyncMessage, but UnitySyncDelegate was not sent.");
    }

    // Returns null both when no delegate is set and when the delegate itself returns null.
    public String unitySyncMessageWithReturn(String method, String value) {
        String ret = null;
        if (mUnitySyncDelegate != null)
            ret = mUnitySyncDelegate.sendSyncMessageWithReturn(method, value);
        else
            Log.e(TAG, "methodName - " + method + " called through unitySyncMessage, but UnitySyncDelegate was not sent.");

        return ret;
    }

    // Relies on mGlobalData being the GlobalData created by wire.
    public GlobalData.Audience getAudience() {
        return ((GlobalData)mGlobalData).getAudience();
    }

    public InAppPurchase getInAppPurchase() {
        return mInAppPurchase;
    }

    // Goes through the static instance rather than this object.
    public void setSceneName(String sceneName) {
        ((GlobalData)ServiceManager.instance().getGlobalData()).setSceneName(sceneName);
    }
    public InternalService getPromotionPage()
    {
        return mPromotionPage;
    }

    public NativeCampaign getNativeCampaign()
    {
    	return mNativeCampaign;
    }
    
    public AppsFlyer getAppsFlyer()
    {
        return mAppsFlyer;
    }

    // Exposes the ConsentInstructor through the Consent interface.
    public Consent getConsentInstructor() {
        return mConsentInstructor;
    }

    // Turns a purchase JSON string into a subscriptionStarted analytics event and a server post.
    // productId, currency, transactionId and originalTransactionId are required: if one is
    // missing, JSONException is caught and printed, and neither the event nor the post happens. A
    // null string returns at once.
    public void sendTransactionData(String data) {
        if (data == null)
            return;

        try {
            final JSONObject productInfo = new JSONObject(data);
            final JSONObject eventParams = new JSONObject();
            // Only the exact string True counts as a trial: "True" gives true, while "true",
            // "false" or a missing key give false.
            String tf = "None";
            if (productInfo.has("trialPeriod"))
                tf = productInfo.optString("trialPeriod", "none");

            boolean isTF = tf.equals("True");

            productInfo.put("platform", "ANDROID");
            // With no analytics the no-op object returns null, and org.json put with a null value
            // removes the key, so ddnaUserId is then left out.
            productInfo.put("ddnaUserId", getAnalyticsExt().getCustomerUserId());
            productInfo.put("appBundleId", mGlobalParams.appInfo.getAppId());
            // The string trialPeriod is replaced by the boolean, while eventParams carries the
            // same flag as 1 or 0.
            productInfo.remove("trialPeriod");
            productInfo.put("trialPeriod", isTF);

            eventParams.put("bundleId", mGlobalParams.appInfo.getAppId());
            eventParams.put("platform", "ANDROID");
            eventParams.put("trialPeriod", isTF ? 1 : 0);
            eventParams.put("purchasedProductID", productInfo.getString("productId"));
            // A missing price is read as 0.0.
            eventParams.put("revenue", Float.parseFloat(productInfo.optString("price", "0.0")));
            eventParams.put("revenueCurrency", productInfo.getString("currency"));
            eventParams.put("transactionID", productInfo.getString("transactionId"));
            eventParams.put("originalTransactionID", productInfo.getString("originalTransactionId"));
            // The event is logged before the post is attempted, so analytics records it even if
            // the server call later fails.
            getAnalytics().logEvent(4L, "subscriptionStarted", eventParams, false, true);
            // ttId is added after the event, so only the posted JSON carries it.
            productInfo.put("ttId", mUserData.getUserId());

            // The post runs on a new thread so the caller does not wait for the network; only a
            // null or non-200 response is logged, and a success needs no further step.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "sendTransactionData:: data = " + productInfo.toString());
                    Pair<Integer, String> postDataResponsePair = new HttpConnector().postData("api.service.example/subscriptions/subscription-start", productInfo.toString(), 30000, true);
                    if (postDataResponsePair == null || postDataResponsePair.first != 200) {
                        Log.e(TAG, "sendTransactionData:: failed to send data to server. code - " + (postDataResponsePair != null ? postDataResponsePair.first : "response null") + ", error - " + (postDataResponsePair != null ? postDataResponsePair.second : "response null"));
                        return;
                    }
                }
            }).start();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // Values read once from the global map; only language, which setLanguage updates, and
    // debugMode are not final. The defaults repeat those of createServiceManager, and appInfo is
    // built from the same activity.
    protected class GlobalParams {
        public final PublishingSDKAppInfo appInfo;
        private final Activity activity;
        private final String store;
        private final String orientation;
        private final String sdkVersion;
        private final long sessionTime;
        private final long restartTime;
        private final String gameEngine;
        private String language;
        private boolean debugMode;
        public final long psdkReadyTimeout;
        private final String googlePlayLicenceKey;


        public GlobalParams (final Activity activity, Map<String, Object> globalParams) {
            this.activity = activity;

            // Reads through ConfigurationFetcherHelper, so the long values get the same defaults
            // of 300, 3600 and 8.
            ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(globalParams, null);
            
            this.store = configurationFetcherHelper.getString("store");
            this.language = configurationFetcherHelper.getString("language");
            this.orientation = configurationFetcherHelper.getString("orientation");
            this.sessionTime = configurationFetcherHelper.getLong("sessionTime", 300);
            this.restartTime = configurationFetcherHelper.getLong("restartTime", 3600);
            this.psdkReadyTimeout = configurationFetcherHelper.getLong("psdkReadyTimeout", 8);
            this.sdkVersion = configurationFetcherHelper.getString("sdkVersion");
            this.gameEngine = configurationFetcherHelper.getString("gameEngine");

            this.appInfo = new PublishingSDKAppInfo(this.activity);
            
            this.googlePlayLicenceKey = configurationFetcherHelper.getString("googlePlayLicenceKey");
        }
    }

    // No-op AnalyticsExt returned by getAnalyticsExt before or without analytics; its null
    // customer user id makes sendTransactionData leave ddnaUserId out.
    public class AnalyticsExtFake implements AnalyticsExt {

        @Override
        public void reportAttributionEvent(Map<String, String> conversionData) {

        }

        @Override
        public void reportValidPurchase(String productID, String price, String currency) {

        }

        @Override
        public void reportPurchaseStatus(String productId, String value, String currency, String receipt) {

        }

        @Override
        public String getCustomerUserId() {
            return null;
        }
    }

    // No-op analytics that also implements Language, so the cast in setLanguage succeeds when
    // getAnalytics has installed it. Every call is discarded, and requestEngagement reports false.
    public class AnalyticsFake implements Analytics, AnalyticsExt, Language
    {

        @Override
        public void addExtras(JSONObject extras) {

        }

        @Override
        public void removeExtras(String extrasName) {

        }

        @Override
        public String getCustomerUserId() {
            return null;
        }

        @Override
        public void logEvent(String eventName, Map<String, String> eventValue, boolean timed) {

        }

        @Override
        public void logEvent(long targets, String eventName, JSONObject eventValue, boolean timed, boolean isSessionAction){

        }

        @Override
        public void logEvent(long targets, String eventName, JSONObject eventValue, boolean timed) {

        }

        @Override
        public void forgetUser()
        {
        	
        }
        
        @Override
        public void reportAttributionEvent(Map<String, String> conversionData) {
        	
        }

        @Override
        public void reportPurchase(String price, String currency, String sku) {
        	
        }

        @Override
        public void reportValidPurchase(String productID, String price, String currency) {
        	
        }

        @Override
        public void reportPurchaseStatus(String productId, String value, String currency, String receipt) {
        	
        }



        @Override
        public void logComplexEvent(String eventName, JSONObject eventValue) {

        }

        @Override
        public void setLanguage(String language)  {

        }

        @Override
        public boolean requestEngagement(String engageType, JSONObject engageData) {
            return false;
        }

        @Override
        public void endLogEvent(String key, Object value){

        }
    }
}
