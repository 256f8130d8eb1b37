package com.privotec.publishingsdk.core;

import java.util.Map;

import org.json.JSONObject;

/**
 * Shared event names, parameter keys and target flags, plus the logging calls that take them.
 * Editing a string here changes the name or key passed by every caller that uses the constant.
 */
public interface Analytics {

    //****! Internal event names
    //AppShelf

    public enum AnalyticsType {
        AT_GAME,
        AT_PSDK
    }

    public static final String ANALYTICS_APPSHELF_EVENT_USAGE = "Application Shelf Usage / Duration";
    public static final String ANALYTICS_APPSHELF_EVENT_OPEN = "Application Shelf - Open App";
    public static final String ANALYTICS_APPSHELF_EVENT_CLOSED = "AppShelf Closed";
    public static final String ANALYTICS_APPSHELF_EVENT_INSTALLED_APPS_NUM = "Number Of Installed Apps";


    // * Appshelf parameters

    public static final String ANALYTICS_APPSHELF_PARAM_APPSHELF_SKIN_TYPE = "App Shelf Skin Type";
    /**
     * The PARAM constants are keys inside an event's data object, not event names in their own
     * right.
     */
    public static final String ANALYTICS_APPSHELF_PARAM_OPEN_APP_NAME = "App Name";
    public static final String ANALYTICS_APPSHELF_PARAM_OPEN_APP_NUMBER = "App Number";
    public static final String ANALYTICS_APPSHELF_PARAM_OPEN_TOTAL_APPS_COUNT = "Total Apps Count";
    public static final String ANALYTICS_APPSHELF_PARAM_OPEN_PROMO_BOX_TYPE = "Promo Box Type";
    public static final String ANALYTICS_APPSHELF_PARAM_CLOSED_SCROLL = "Scroll";
    public static final String ANALYTICS_APPSHELF_PARAM_INSTALLED_APPS_NUM = "Apps Num";
    public static final String ANALYTICS_APPSHELF_PARAM_INSTALLED_LOCATION = "Location";


    // RTC
    public static final String ANALYTICS_RTC_EVENT_RUNTIME_CONFIG = "Run Time Config";


    // * RTC parameters

    public static final String ANALYTICS_RTC_PARAM_SUCCESS = "Success";
    public static final String ANALYTICS_RTC_PARAM_UPTODATE = "UpToDate";
    public static final String ANALYTICS_RTC_PARAM_ABORT = "Abort";
    public static final String ANALYTICS_RTC_PARAM_FAILED = "Failed";

    // Rewarded Ads
    public static final String ANALYTICS_REWARDEDADS_EVENT_RECIEVED = "Rewarded Ads Received";
    public static final String ANALYTICS_REWARDEDADS_EVENT_VIEW = "Rewarded Ads View";
    public static final String ANALYTICS_REWARDEDADS_EVENT_COMPLETED = "Rewarded Ads Complete View";
    public static final String ANALYTICS_REWARDEDADS_EVENT_REWARD = "Rewarded Ads Reward Achieved";
    public static final String ANALYTICS_REWARDEDADS_EVENT_ADISREADY = "Rewarded Ads Ad Is Ready";
    public static final String ANALYTICS_REWARDEDADS_EVENT_APP_AD_IS_READY = "Application ad is ready";
    public static final String ANALYTICS_REWARDEDADS_EVENT_APP_AD_IS_NOT_READY = "Application ad is not ready";

    //* Rewarded Ads parameters
    public static final String ANALYTICS_REWARDEDADS_PARAM_COUNTER = "Times Per Session";
    public static final String ANALYTICS_REWARDEDADS_PARAM_ADID = "Unique Ad ID";
    public static final String ANALYTICS_REWARDEDADS_PARAM_ADISREADY = "Ad Is Ready";
    public static final String ANALYTICS_REWARDEDADS_PARAM_PROVIDER = "Ad Provider";


    // House ads
    public static final String ANALYTICS_HOUSEADS_EVENT_HOUSE_ADS = "House ads";
    public static final String ANALYTICS_HOUSEADS_EVENT_HOUSE_ADS_VIEW = "House ads View";


    // * House ads parameters
    public static final String ANALYTICS_HOUSEADS_PARAM_BUNDLE_ID = "Bundle Id";


    // Location manager
    public static final String ANALYTICS_LOCATION_MGR_EVENT_IMPRESSION = "Location Manager Pop Ups - Impression";
    public static final String ANALYTICS_LOCATION_MGR_EVENT_CLICK = "Location Manager Pop Ups - Click";
    public static final String ANALYTICS_LOCATION_MGR_EVENT_CLOSE = "Location Manager Pop Ups - Close";
    public static final String ANALYTICS_LOCATION_MGR_EVENT_LOCATION_SESSION_START_CACHE_TIME = "start session pop up cache - post launch";

    //* Location manager parameters
    public static final String ANALYTICS_LOCATION_MGR_PARAM_INTERSTITIAL = "interstitial";
    public static final String ANALYTICS_LOCATION_MGR_PARAM_CHARTBOOST = "chartboost";
    public static final String ANALYTICS_LOCATION_MGR_PARAM_CAMPAIGN = "promotionPage";
    public static final String ANALYTICS_LOCATION_MGR_PARAM_REQUEST = "Request";
    public static final String ANALYTICS_LOCATION_MGR_PARAM_VIEW = "View";


    // Mediation banner ads
    public static final String ANALYTICS_MEDIATION_BANNER_EVENT_TT_MEDIATION = "TT Mediation Banner Ads";

    //mediation parameters
    public static final String ANALYTICS_MEDIATION_PARAM_AD_REQUEST = "Ad Request";
    public static final String ANALYTICS_MEDIATION_PARAM_AD_IMPRESSION = "Ad Impression";
    public static final String ANALYTICS_MEDIATION_PARAM_AD_CLICK = "Ad Click";
    public static final String ANALYTICS_MEDIATION_PARAM_AD_RECEIVED = "Ad Received";

//  TT Mediation Interstitial ads
    public static final String ANALYTICS_MEDIATION_INTERSTITIAL_EVENT_TT_MEDIATION = "TT Mediation Interstitial Ads";

    // Configuration fetcher
    public static final String ANALYTICS_CONFIGURATION_FETCHER_REPORT = "ConfigurationFetcher time to report";

    //configuration fetcher parameters
    public static final String ANALYTICS_CONFIGURATION_FETCHER_CONNECTION = "Connection";
    public static final String ANALYTICS_CONFIGURATION_FETCHER_TIME = "Time";


//*********************************** Extra parameters

    public static final String ANALYTICS_DEVICE_MODEL = "Device model";
    public static final String ANALYTICS_OS = "OS";


//*********************************** Targets

    public static final long ANALYTICS_PSDK_INTERNAL_TARGETS = 3;
    /**
     * Each target must keep its own power of two so masks can be combined with OR. A new target
     * would take the next free bit, 8.
     */
    public static final long ANALYTICS_TARGET_FLURRY = 1;
    public static final long ANALYTICS_TARGET_TT_ANALYTICS = 2;
    public static final long ANALYTICS_TARGET_DELTA_DNA = 4;

//*********************************** Time measurement events

    public static final String ANALYTICS_APPLICATION_LAUNCH_TIME = "Application Launch Time";

    public static final String ANALYTICS_PROMO_PAGE_EVENT_USAGE = "TT Stand Usage / Duration";

    /**
     * Placeholder sent when a value is missing, for example a null experiment group.
     */
    public static final String ANALYTICS_VALUE_NOT_AVAILABLE = "NA";

    /**
     * Request engagement from analytics.
     *
     * @return true if we have the engagement in the cache.
     */
    boolean requestEngagement(String engageType, JSONObject engageData);

    /**
     * Report a purchase event. This is used for internal publishing sdk reporting.
     *
     * @param price The price of the product.
     * @param currency Currency.
     * @param sku The sku of the product purchased.
     */
    public void reportPurchase(String price, String currency, String sku);


    void forgetUser();

    /**
     * Log an event with the given targets.
     * @param targets The target analytics systems.
     * @param eventName The name of the event.
     * @param eventValue The data related to the event.
     * @param timed Pass true if its a timed event.
     */
    void logEvent(long targets, String eventName, JSONObject eventValue, boolean timed);

    /**
     * Log an event with the given targets.
     * @param targets The target analytics systems.
     * @param eventName The name of the event.
     * @param eventValue The data related to the event.
     * @param timed Pass true if its a timed event.
     * @param isSessionAction Pass true if the event is a session action.
     */
    public void logEvent(long targets, String eventName, JSONObject eventValue, boolean timed, boolean isSessionAction);

    /**
     * Ends a timed event for the given key.
     * @param key The key of the timed event.
     * @param value The value related to the event.
     */
    void endLogEvent(String key, Object value);

    /**
     * Log an event with all enabled targets.
     * @param eventName The name of the event.
     * @param eventValue The data related to the event.
     * @param timed Pass true if its a timed event.
     */
    @Deprecated
    void logEvent(String eventName, Map<String, String> eventValue, boolean timed);

    /**
     * Add extras that will be added to each sent event.
     * @param extras The extras to be added.
     */
    void addExtras(JSONObject extras);

    /**
     * Removes a set of extras from the extras listings.
     * @param extrasName Name of the extras set.
     */
    void removeExtras(String extrasName);

    /**
     * Log an event with only TT Analytics target.
     * Note: Complex data is not supported by all targets.
     * @param eventName The name of the event.
     * @param eventValue The complex data related to the event.
     */
    @Deprecated
    void logComplexEvent(String eventName, JSONObject eventValue);

}
