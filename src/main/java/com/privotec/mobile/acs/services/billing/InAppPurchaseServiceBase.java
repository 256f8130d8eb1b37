/*
 * Tracks which in-app products the user owns, writes that ownership into native game variables
 * through ActionUtilsWrapperJni, and drives banner visibility and purchase analytics.
 * prepareProductKeys, called from init, reads the product catalog from plist files into static
 * bidirectional maps that pair each store id with a user id. start then replays locally stored
 * purchases where the local database applies and runs checkAndUpdateState to publish every flag.
 * Purchases enter through purchase, which routes to a debug shortcut, a wait for billing support,
 * or the activity's purchase flow; onItemPurchased feeds results into setItemsState, which
 * rewrites flags, recomputes the remove-ads state and saves user data. Most state is static, so
 * catalogs and the started flag are shared by every instance in the process.
 */
package com.privotec.mobile.acs.services.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.AppRestartProxy;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.BaseActivity;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.ConsumableItem;
import com.privotec.mobile.acs.services.CrashAnalyticsToolServiceBridge;
import com.privotec.mobile.acs.services.GameDataManagerWrapperJni;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.mobile.acs.services.ProgressDialogService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.XmlService;
import com.privotec.mobile.acs.services.di.DI;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * Registered with AppRestartProxy in init so that onApplicationRestart runs on app restarts; one
 * object can also be published for static access through setInstance.
 */
public class InAppPurchaseServiceBase implements AppRestartProxy.AppRestartDelegate {
    protected static final String TAG = InAppPurchaseServiceBase.class.getSimpleName();
    /**
     * Process-wide handle that stays null until setInstance is called, so callers of getInstance
     * must handle null.
     */
    static InAppPurchaseServiceBase instance = null;
    public static InAppPurchaseServiceBase  getInstance(){ return instance; }
    public static void                      setInstance(InAppPurchaseServiceBase serviceInstance){ instance = serviceInstance; }
    /**
     * Store id of the product most recently requested or marked purchased. purchaseComplete and
     * markInAppAsPurchasedImpl overwrite it, and setItemsState uses it in place of store ids that
     * contain purchased, refunded or canceled.
     */
    protected static String mSku             = "_full_version";
    /**
     * Main catalog mapping a store id (package name, underscore, lower-cased key) to a user id
     * such as inAppProductFullVersion. A BidiMap keeps the pairing one-to-one, so getKey resolves
     * a user id back to its store id, and putting a user id that already exists replaces its old
     * store id.
     */
    protected static BidiMap mStoreToUserDataBidiMap = new DualHashBidiMap();
    /**
     * Consumable catalog, kept apart so consumables never count as owned and stay out of the
     * full-version and ads logic.
     */
    protected static BidiMap mConsumablesStoreToUserDataBidiMap = new DualHashBidiMap();
    /**
     * Subscription catalog. Owning any subscription turns ads off and sets the aggregate
     * inAppProductFullSubscription flag.
     */
    protected static BidiMap mSubscriptionsStoreToUserDataBidiMap = new DualHashBidiMap();

    /**
     * Display price strings per main store id, seeded with empty strings. As a LinkedHashMap its
     * key set iterates in insertion order, so the update passes visit products in the order
     * prepareProductKeys added them.
     */
    protected static Map<String, String>  mStorePricesMap = new LinkedHashMap<String, String>();
    /**
     * Consumables start with the label Buy instead of a price.
     */
    protected static Map<String, String>  mConsumablesStorePricesMap = new HashMap<String, String>();
    protected static Map<String, String>  mSubscriptionsStorePricesMap = new HashMap<String, String>();

    /**
     * Currency code and numeric price per store id across all three catalogs, seeded with USD and
     * 3.99 until something replaces them.
     */
    protected static Map<String, String>  mStoreCurrencyCodes = new HashMap<String, String>();
    protected static Map<String, Float>  mStorePriceValues = new HashMap<String, Float>();
    /**
     * One-shot receipt that getPurchaseReceiptAndClear reads and resets; it is null until
     * assigned.
     */
    protected static String  purchaseReceipt;
    
    /**
     * Product hierarchy from the plist: parent user id to its child user ids (null for a leaf),
     * and child user id back to its parent. Both are used to spread ownership down and up.
     */
    protected static Map<String, Vector<String>> mSubProducts = new HashMap<String, Vector<String>>();
    protected static Map<String, String> mParentProducts = new HashMap<String, String>();
    
    /**
     * Short names from RemoveAds.plist; owning inAppProduct_<name> for any of them turns ads off.
     */
    protected static Vector<String> mRemoveAdsItems = new Vector<String>();
    
    /**
     * Activity used for posting to the UI thread, registering the receiver and running the
     * purchase flow. init sets it, so init must run before start.
     */
    public static BaseActivity mMainActivity = null;
    /**
     * Starts false. While it is false, isAvailableForPurchase returns false outside debug mode and
     * non-debug purchases end in the not-supported path of purchaseComplete.
     */
    protected static boolean mIsBillingSupported = false;
    /**
     * Static, so start does its setup once per process even when several instances exist.
     */
    private static boolean mStarted = false;
    protected static boolean mRestoreRequestSent = false;
    
    /**
     * User id of the ads-only product, built by initRemoveAdsOnlyProductName. setItemsState and
     * the price getters compare against it, so it must be set before they run.
     */
    protected static String mInAppAdsOnlyProductId = null;
    /**
     * In-memory full-version flag, set when a full-version or ads-only purchase arrives or when
     * every product becomes owned. No code in this class sets it back to false, so clearData
     * leaves it as it is.
     */
    protected boolean  fullVersionActive = false;

    public static String mTestInAppFlag = null;
    
    @Inject
    private ConfigurationService configurationService;
    
    @Inject
    private ApplicationService applicationService;
    
    /**
     * Holds the stored purchase flags and analytics values, and serves as the local purchase
     * database.
     */
    @Inject protected UserDataService userDataService;
    
    @Inject private ProgressDialogService progressDialog;

    @Inject private AppRestartProxy appRestartProxy;
    @Inject private RepositoryService repositoryService;

    /**
     * Shown or hidden by checkAndSetRemoveAds whenever the ads decision is recomputed.
     */
    @Inject protected IBannersServiceWrapper bannerService;
    
    /**
     * User ids with a fixed role: the first catalog entry maps to the full version and the second
     * to remove ads. Later products become IN_APP_PRODUCT_PREFIX, an underscore, and the key.
     */
    public static String IN_APP_PRODUCT_FULL_VERSION = "inAppProductFullVersion";
    public static String IN_APP_PRODUCT_REMOVE_ADS = "inAppProductRemoveAds";
    public static String IN_APP_PRODUCT_FULL_SUBSCRIPTION = "inAppProductFullSubscription";
    public static String IN_APP_PRODUCT_PREFIX = "inAppProduct";
    
    public static String IN_APP_INFO_TYPE_PRICE = "price";
    public static String IN_APP_INFO_TYPE_DESCRIPTION = "description";
    
    
    /**
     * Keys into userDataService for analytics inputs. Times are epoch seconds, since the duration
     * methods subtract them from currentTimeMillis divided by 1000.
     */
    public static String APP_START_TIME = "AppStartTime";
    public static String SCENE_NAME = "sceneName";
    public static String DIALOG_NAME = "dialogName";
    public static String INSTALLED_APPS = "installedApps";
    public static String SCENE_START_TIME = "sceneStartTime";
    public static String GAME_DURATION_TIME = "gameDuration";
    public static String NUMBER_OF_SESSIONS = "numOfSessions";
    public static String NUM_OF_PURCHASES = "numOfPurchases";
    public static String TIME_DIFF_BETWEEN_PURCHASES = "timeDiffBetweenCurrentAndPreviousPurchase";
    
    /**
     * Native variable set to 1 after each full state pass to signal that product flags have been
     * written.
     */
    public static String  ARE_IN_APP_PRODUCTS_AVAILABLE = "AreInAppProductsAvailable";

    /**
     * Stored flags are strings checked with contains of 1; native variables use the float forms
     * 0.0 and 1.0.
     */
    public static String PURCHASED_ITEM_NO_STR = "0";
    public static String PURCHASED_ITEM_YES_STR = "1";
    public static float PURCHASED_ITEM_NO_FLOAT = 0.0f;
    public static float PURCHASED_ITEM_YES_FLOAT = 1.0f;

    
    @Inject protected AnalyticsService analyticsService;
    
    /**
     * Must come before start. It stores the activity, builds the catalogs (which also runs a first
     * checkAndUpdateState) and registers for restart callbacks.
     */
    public void init(BaseActivity activity){
        mMainActivity = activity;
        prepareProductKeys();
        appRestartProxy.registerObserver(this);
    }

    public void start(boolean isFireHostedDirect) {
        Log.v(TAG, "start() --->");
        // The static guard turns later calls into no-ops, including calls made on other instances.
        if (mStarted) {
            return;
        }
        mStarted = true;
        
        // Runs first because the ownership checks below compare user ids against the ads-only
        // product id.
        initRemoveAdsOnlyProductName();

        // Debug mode skips network observation entirely. Otherwise the current connectivity is
        // checked once now, and mConnReceiver follows later changes.
        if (!isDebugMode()){
            onApplicationRestart();
            BaseActivity context = mMainActivity;
            IntentFilter iff = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(mConnReceiver, iff);
        }
        
        // Only local-database setups (debug mode or the amazon store setting) replay stored
        // purchases.
        if (shouldUseLocalDatabase()){
            restoreDatabase();
        }
            
        // Publishes every main product flag and its hierarchy to the native side once setup is
        // done.
        checkAndUpdateState();
    }
    
    public boolean isStarted() {
        return mStarted;
    }
    
    /**
     * The first rule that grants ownership wins: full version, sale model, then short-circuit
     * configuration. After those come the name rules for the full-version and remove-ads ids, and
     * finally stored or inventory purchase. Example: with saleModel nonInApp every id returns true
     * before any purchase lookup.
     */
    protected boolean shouldHaveProduct(String storeId, String userId) {
        if (isFullVersion()) {
            return true;
        }
        
        if (shouldHaveBySaleModels(userId)) {
            return true;
        }

        if (isShortCircuitPurchases()) {
            return true;
        }

        // Uses contains rather than equals, so any id that has these names inside it matches.
        if (userId.contains(IN_APP_PRODUCT_FULL_VERSION)) {
            return isFullVersion();
        } else if (userId.contains(IN_APP_PRODUCT_REMOVE_ADS)) {
            return !shouldHaveAds();
        }
        
        return isPurchasedProduct(storeId, userId);
    }
    
    /**
     * Adapter for catalog iterators whose key is the store id and whose value is the user id.
     */
    protected boolean shouldHaveProduct(MapIterator iterator) {
        String storeId = (String) iterator.getKey();
        String userId  = (String) iterator.getValue();
        return shouldHaveProduct(storeId, userId);  
    }
       
    /**
     * Resolves the store id through the main catalog only. A subscription or unknown user id gets
     * a null store id, which leaves the decision to the stored values and the user-id rules.
     */
    protected boolean shouldHaveProductWithUserID(String userId) {
        String storeId = (String) mStoreToUserDataBidiMap.getKey(userId);
        return shouldHaveProduct(storeId, userId);
    }
    
    protected boolean shouldHaveProductWithStoreID(String storeId) {
        String userId  = (String) mStoreToUserDataBidiMap.get(storeId);
        return shouldHaveProduct(storeId, userId);
    }
    
    /**
     * Debug mode trusts only the stored string. Otherwise a stored 1 counts only where the local
     * database applies, and the store inventory decides the rest, so a stored 0 never hides an
     * inventory purchase.
     */
    protected boolean isPurchasedProduct(String storeId, String userId) {
        if (isDebugMode()) {
            String tmp = getDBPurchaseValue(userId);
             return tmp != null ? tmp.contains(PURCHASED_ITEM_YES_STR): false; 
        }
        
        if (shouldUseLocalDatabase(userId)) {
            String tmp = getDBPurchaseValue(userId);
            
            if (tmp != null && tmp.contains(PURCHASED_ITEM_YES_STR)) {
                return true;
            }
        }
        
        return isPurchasedInInventory(storeId);
    }
    
    protected boolean isPurchasedProduct(MapIterator iterator) {
        String storeId = (String) iterator.getKey();
        String userId  = (String) iterator.getValue();
        return isPurchasedProduct(storeId, userId);
    }
    
    protected boolean isPurchasedWithUserID(String userId) {
        String storeId = (String) mStoreToUserDataBidiMap.getKey(userId);
        return isPurchasedProduct(storeId, userId);
    }
    
    protected boolean isPurchasedWithStoreID(String storeId) {
        String userId = (String) mStoreToUserDataBidiMap.get(storeId);
        return isPurchasedProduct(storeId, userId);
    }
    
    /**
     * Writes the native variable as 1.0 or 0.0. On local-database setups it also mirrors the value
     * into user data as 1 or 0 without saving; setItemsState saves later through DBsave.
     */
    protected void setPurchaseState(final ActionUtilsWrapperJni action, String userId, boolean isPurchased) {
        float state = isPurchased ? PURCHASED_ITEM_YES_FLOAT : PURCHASED_ITEM_NO_FLOAT;
        setVar(action, userId, state);
        if (shouldUseLocalDatabase(userId)) {
            String stateStr = PURCHASED_ITEM_YES_STR;
            if (!isPurchased) { 
                stateStr = PURCHASED_ITEM_NO_STR;
            }
            setUserPreferences(userId, stateStr);
        }
    }

    /**
     * Owned if any of three sources agrees: the in-memory flag, the stored flag, or the store
     * inventory for the full version's store id.
     */
    protected boolean isFullVersion() {
        String tmp = getDBPurchaseValue(IN_APP_PRODUCT_FULL_VERSION);
        boolean currentVal = tmp != null ? tmp.contains(PURCHASED_ITEM_YES_STR): false; 
        return fullVersionActive || currentVal ||  isPurchasedInInventory((String)mStoreToUserDataBidiMap.getKey(IN_APP_PRODUCT_FULL_VERSION));
    }
    
    /**
     * Subscriptions stay on the store inventory even with the amazon store setting, while debug
     * mode always uses local data. Both overloads compare the store setting ignoring case.
     */
    protected boolean shouldUseLocalDatabase(String userId) {
        String store = configurationService.get("store");
        return isDebugMode() || (store.compareToIgnoreCase("amazon") == 0 && !isProductSubscription(userId));
    }
    
    protected boolean shouldUseLocalDatabase() {
        String store = configurationService.get("store");
        return isDebugMode() || (store.compareToIgnoreCase("amazon") == 0);
    }
 
    protected  boolean isDebugMode() {
       return configurationService.isInAppPurchaseDebug();
    }
    
    protected  void setDebugPurchaseValue(String key, String val) {
        userDataService.put(key, val);
    }
    
    /**
     * A null key returns an empty string, which never contains 1, so it reads as not purchased.
     */
    protected String getDBPurchaseValue(String key) {
        if (key != null){
            return userDataService.get(key);
        }
        return "";
    }  
    
    protected void DBsave() {
        saveUserPreferences();
    }
    
    protected void setUserPreferences(String key, String val) {
        userDataService.put(key, val);
    }
    
    protected String getUserPreferences(String key){ 
        return userDataService.get(key);
    }
    
    protected void saveUserPreferences(){
        userDataService.save();
    }
    
    /**
     * The replay runs on a Timer thread after 1.5 seconds, off the UI thread. It marks each stored
     * purchase through markInAppAsPurchased so it takes the same path as a new purchase. Each call
     * creates its own Timer.
     */
    protected void restoreDatabase(){
        if (!shouldUseLocalDatabase()) {
            return;
        }

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                MapIterator iterator = mStoreToUserDataBidiMap.mapIterator();
                while (iterator.hasNext()) {
                    iterator.next();
                    String userId = (String) iterator.getValue();
                    if (isPurchasedWithUserID(userId) && userId != null){
                        markInAppAsPurchased(userId);
                    }
                }
            }
        }, 1500);
    }
    
    
    
    /**
     * setItemsState writes the flags before notifyPlatform reports the purchase, so the variables
     * are already in place when the notice is sent.
     */
    protected void onItemPurchased(String storeId) {
    
        logMessage("onItemPurchased() mSku=" + mSku + " storeItemId=" + storeId);
        setItemsState(storeId, true, false);
        
        notifyPlatform(storeId, true, new ActionUtilsWrapperJni());
    }
    
    /**
     * Refunds take the same path with isPurchased false; the platform receives a refund signal
     * that carries no id.
     */
    protected void onItemPurchaseRefund(String storeId) {
        logMessage("onItemPurchaseRefund() storeItemId=" + storeId);
        setItemsState(storeId, false, false);
        
        notifyPlatform(storeId, false, new ActionUtilsWrapperJni());
    }
            

    /**
     * True when every main product except the full version is owned, and false at the first
     * product that is not. An empty catalog gives true.
     */
    private boolean allProductsPurchased() {
        Log.v(TAG, "allProductsPurchased()");
        
        MapIterator iterator = mStoreToUserDataBidiMap.mapIterator();
        while (iterator.hasNext()) {
            iterator.next(); 
            String userId = (String) iterator.getValue();
            if (userId.equals(IN_APP_PRODUCT_FULL_VERSION)) {
                continue;
            }
            
            if (!isPurchasedProduct(iterator)) {
                return false;
            }
        }

        ActionUtilsWrapperJni action = new ActionUtilsWrapperJni();
        if (!mSubscriptionsStoreToUserDataBidiMap.isEmpty()) {
            float subscriptionPurchased = action.getVar(IN_APP_PRODUCT_FULL_SUBSCRIPTION);
            if (subscriptionPurchased == PURCHASED_ITEM_NO_FLOAT) {
            }
        }
                        
        return true;        
    }
    

    /**
     * EXTRA_NO_CONNECTIVITY is true only when all connectivity is lost, so any available network
     * counts as connected.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() 
    {
        public void onReceive(Context context, Intent intent) 
        { 
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
            { 
                logMessage("Register observers(true)");
                registerObservers(true);
            } 
            else {  
                logMessage("Register observers(false)");
                registerObservers(false);
            } 
        } 
    }; 

    
    /**
     * Re-checks connectivity on the UI thread. Nothing happens when no activity is set, and debug
     * mode is tested inside the posted task.
     */
    @Override
    public void onApplicationRestart() {
        BaseActivity context = mMainActivity;
        if (context == null){
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebugMode()){
                    return;
                }
                BaseActivity context = mMainActivity;

                ConnectivityManager cm =
                    (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                 
                if(activeNetwork!=null) //connected to the internet
                {
                    registerObservers(true);
                }
                else
                {
                    registerObservers(false);
                }
            }
        });
    }

    /**
     * Refreshes each subscription flag from the store inventory, sets the aggregate subscription
     * flag if any one is owned, then recomputes ads. Example: with two subscriptions and one
     * owned, that one gets 1, the other 0, and inAppProductFullSubscription 1.
     */
    protected void setItemsState() {
        if (isDebugMode()) {
            return;            
        }
        
        Log.v(TAG, "setItemState() onApplicationRestart");
        
        ActionUtilsWrapperJni action = new ActionUtilsWrapperJni();
        boolean isSubscriptionPurchased = false;
        for (String storeId : mSubscriptionsStorePricesMap.keySet()) {
            String userId = (String) mSubscriptionsStoreToUserDataBidiMap.get(storeId);
            if (isPurchasedInInventory(storeId)) {
                setVar(action, userId, PURCHASED_ITEM_YES_FLOAT);
                isSubscriptionPurchased = true;
            } else {
                setVar(action, userId, PURCHASED_ITEM_NO_FLOAT);
            }
        }
        
        if (isSubscriptionPurchased) {
            setVar(action, IN_APP_PRODUCT_FULL_SUBSCRIPTION, PURCHASED_ITEM_YES_FLOAT);
        } else {
            setVar(action, IN_APP_PRODUCT_FULL_SUBSCRIPTION, PURCHASED_ITEM_NO_FLOAT);
        }
        
        checkAndSetRemoveAds();
    }
    
    /**
     * Applies one purchase or refund event. The store id is looked up first in the main catalog,
     * then in subscriptions; consumable and unknown ids return early without saving. A
     * full-version or ads-only purchase marks every main product owned. Otherwise, unless the full
     * version is already owned, the item flag is written and the full-version or subscription
     * aggregate is recomputed.
     */
    protected void setItemsState(String storeId, boolean isPurchased, boolean isRestore) {
        Log.v(TAG, "setItemState() storeItemId=" + storeId + " isPurchased=" + isPurchased + "isRetrieval=" +isRestore);
        // Ids that contain these words are replaced by mSku, the product last requested.
        if (storeId.contains("purchased") ||
            storeId.contains("refunded")  ||
            storeId.contains("canceled"))
        {
            storeId = mSku;
        }
        

        String userId = (String) mStoreToUserDataBidiMap.get(storeId);
        
        if (userId == null) {
            userId = (String) mSubscriptionsStoreToUserDataBidiMap.get(storeId);
            if (userId == null) {
                Log.v(TAG, "Returning return of purchase success id:" + storeId + "purchase:" + isPurchased);
                return;
            }
        }
        
        Log.v(TAG, "Passed return of purchase success id:" + storeId + "purchase:" + isPurchased);
        
        ActionUtilsWrapperJni action = new ActionUtilsWrapperJni();
        // Needs mInAppAdsOnlyProductId to be set, since compareTo with a null argument throws;
        // start sets it beforehand.
        if (isPurchased && (userId.contains(IN_APP_PRODUCT_FULL_VERSION) || userId.compareTo(mInAppAdsOnlyProductId) == 0)) {
            fullVersionActive = true;
            MapIterator iterator = mStoreToUserDataBidiMap.mapIterator();
            Log.v(TAG, "setItemState() fullVersion => setting purchased items as true");
            while (iterator.hasNext()) {
                iterator.next();
                String id = (String) iterator.getValue();
                setPurchaseState(action, id, isPurchased);
            }
        } else if (!isFullVersion()) {
            if (!isProductSubscription(userId)) {
                // Losing remove ads does not clear its flag directly. checkAndSetRemoveAds
                // recomputes it instead, since other purchases may still turn ads off.
                if (userId.contains(IN_APP_PRODUCT_REMOVE_ADS) && isPurchased == false)
                {
                    checkAndSetRemoveAds();
                }
                else
                {
                    setPurchaseState(action, userId, isPurchased);
                }
                
                // Owning every item also grants the full version; otherwise the full-version flag
                // is written as not owned.
                if (allProductsPurchased()) {
                    Log.v(TAG, "setItemsState(storeItemId) set fullVersion=yes by allProductsPurchased");
                    setPurchaseState(action, IN_APP_PRODUCT_FULL_VERSION, true);
                    fullVersionActive = true;
                } else {
                    setPurchaseState(action, IN_APP_PRODUCT_FULL_VERSION, false);
                }
            } else {
                setPurchaseState(action, userId, isPurchased);
                
                // After a subscription is lost, the aggregate flag is cleared only if no other
                // subscription store id still counts as purchased.
                if (isPurchased) {
                    setPurchaseState(action, IN_APP_PRODUCT_FULL_SUBSCRIPTION, true);
                 } else {
                     boolean isSubscriptionPurchased = false;                 
                     for (String subscriptionStoreId: mSubscriptionsStorePricesMap.keySet()) {
                         if (isPurchasedWithStoreID(subscriptionStoreId)) {
                             isSubscriptionPurchased = true;
                         }
                     }
                     
                     if (!isSubscriptionPurchased) {
                         setPurchaseState(action, IN_APP_PRODUCT_FULL_SUBSCRIPTION, false);
                     }
                 }
            }
        } 
        
        // Runs for every resolved id so banners follow each change, then saves the mirrored flags.
        checkAndSetRemoveAds();

        DBsave();
    }
    
    /**
     * Purchase type 0 marks a main product and 2 a subscription. A full-version purchase notifies
     * each main product by id and then sends the general notice; other purchases send one
     * completion. Not-owned states send inAppPurchaseRefund, which checkAndUpdateState triggers
     * for every unowned item.
     */
    private void notifyPlatform(String storeId, boolean isPurchased, ActionUtilsWrapperJni action) {
        if (isPurchased ) {
            Log.v(TAG, "Notifying purchase success id:" + storeId + "purchase:" + isPurchased);
            int purchaseType = 0;
            String userId = (String) mStoreToUserDataBidiMap.get(storeId);
            if (userId == null){
                userId = (String) mSubscriptionsStoreToUserDataBidiMap.get(storeId);
                purchaseType = 2;
                if (userId == null){
                    return;
                }
            }          
            // This is an exact match, unlike the contains checks in setItemsState.
            if (userId.compareTo(IN_APP_PRODUCT_FULL_VERSION) == 0) {
                 MapIterator iterator = mStoreToUserDataBidiMap.mapIterator();
                 while (iterator.hasNext()) {
                     iterator.next();
                     userId = (String) iterator.getValue();     
                     action.notifyInAppPurchaseSuccessSpecific(userId);
                 }
                
                action.notifyInAppPurchaseSuccessGeneral();
            } else {
                Log.v(TAG, "Notifying purchase success inAppPurchaseComplete id:" + storeId + " purchase: " + isPurchased);
                action.inAppPurchaseComplete(userId, purchaseType);
            }
        } else {
            action.inAppPurchaseRefund();
        }
    }

    /**
     * Ads stay on only if nothing grants removal: not the remove-ads product, the ads-only
     * product, the full version, any RemoveAds.plist item, any main product when
     * allProductsRemoveAds is yes, or any subscription.
     */
    private boolean shouldHaveAds() {
        if (isPurchasedWithUserID(IN_APP_PRODUCT_REMOVE_ADS)) {
            return false;
        }

        if (isPurchasedWithUserID(mInAppAdsOnlyProductId)) {
            return false;
        }
        
        if (isFullVersion()) {
            return false;
        }
        
        Iterator<String> iterator = mRemoveAdsItems.iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            if (isPurchasedWithUserID(IN_APP_PRODUCT_PREFIX + "_" + name)) {
                return false;
            }
        }    
        
        String value = configurationService.get("allProductsRemoveAds");
        if (value != null && value.equals("yes")) {
            Set<String> storeIds = mStoreToUserDataBidiMap.keySet();
            for (String storeId: storeIds ) {
                if (isPurchasedWithStoreID(storeId)) {
                    return false;
                }
            }
        }
        
        Set<String> storeIds = mSubscriptionsStoreToUserDataBidiMap.keySet();
        for (String storeId: storeIds ) {
            if (isPurchasedWithStoreID(storeId)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * The remove-ads variable is the inverse of ads shown: 0 while banners are visible, 1 while
     * they are hidden. The general notice goes out on every call, even when nothing changed.
     */
    private void checkAndSetRemoveAds() {
        ActionUtilsWrapperJni action = new ActionUtilsWrapperJni();
        if (shouldHaveAds()) {
            setVar(action, IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_NO_FLOAT);
            bannerService.show();
        } else {
            setVar(action, IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_YES_FLOAT);
            bannerService.hide();
        }
        
        action.notifyInAppPurchaseSuccessGeneral();
    }
    
    /**
     * All native writes go through here so that each one is logged.
     */
    private void setVar(ActionUtilsWrapperJni action, String userId, float state) {
        Log.v(TAG, "setVar() key=" + userId + " value=" + state);
        action.setVar(userId, state);
    }

    /**
     * Returns the text after the first underscore, or the whole id when there is none. Example:
     * com.example.game_coins gives coins, the key that consumable data is stored under.
     */
    private static String getItemSuffix(String storeItemId) {
        int suffixApplouderPos = storeItemId.indexOf("_");
        return storeItemId.substring(suffixApplouderPos + 1, storeItemId.length());
    }
    
    
    //----------------------------Implementations---------------------------------------------------------------------------------------------------------
    
    
    protected void prepareProductKeys() {
        
        // The catalogs are static, so a second init in the same process keeps the first build.
        if (!mStoreToUserDataBidiMap.isEmpty()) { // already done in the past.
            return;
        }
        
        Vector<String> subscriptionItems = null;
        Vector<String> consumeableItems  = null;
        Map<String, Vector<String>> inAppItems = null;
        
        // MKStoreKitConfigs.plist supplies the main, consumable and subscription ids.
        // RemoveAds.plist is read only when the first file parsed.
        if (repositoryService != null){
            String filename = repositoryService.resolveFilename("MKStoreKitConfigs.plist");
            if (filename != null) {
                XmlService.InAppItems inAppItemsInner = XmlService.getInAppItemsIDsUsingParser(filename);
                if (inAppItemsInner != null ) { 
                    inAppItems = inAppItemsInner.inAppItems;
                    consumeableItems = inAppItemsInner.consumeableItems;
                    subscriptionItems = inAppItemsInner.subscriptionItems;

                    filename = repositoryService.resolveFilename("RemoveAds.plist");
                    if (filename != null) {
                        mRemoveAdsItems = XmlService.getRemoveAdsInAppItemsIDsUsingParser(filename);
                    }
                }
            }
        }
        // Without a parsed main catalog nothing is built and updateParams does not run.
        if (inAppItems == null) {
            Log.v(TAG, "prepareProductKeys() error parsing MKStoreKitConfigs.plist");

            return;
        }
        
        // A single entry gets a removeads key added so that a second user id exists; the map's
        // iteration order still decides which key takes which role.
        if (1 == inAppItems.size()) {
            inAppItems.put("removeads", null);
        }
        String packageName = applicationService.getContext().getPackageName();
        //----------------------------inAppItems--------------------------------------------------------------------------------------------------------
        int i = 0 ;
        // The position in iteration decides the role: 0 is the full version, 1 is remove ads, and
        // later ones get the prefix plus the key. Example: package com.example.game with key
        // Level2 at position 2 gives store id com.example.game_level2 and user id
        // inAppProduct_Level2, which keeps the key's case.
        for (Map.Entry<String, Vector<String>> inAppItem : inAppItems.entrySet()) {
            String userKey = inAppItem.getKey();
            String storeItemKey = packageName + "_" + userKey.toLowerCase(Locale.getDefault());
            String userNewKey = "";
            if (i == 0)
            {
                userNewKey = IN_APP_PRODUCT_FULL_VERSION;
            }
            else if (i == 1)
            {
                userNewKey = IN_APP_PRODUCT_REMOVE_ADS;
            }
            else
            {
                userNewKey = IN_APP_PRODUCT_PREFIX + "_" + userKey;
            }
    
            i++;
            mStoreToUserDataBidiMap.put(storeItemKey, userNewKey);
            // Placeholder price data; the numeric price and currency stay 3.99 USD until something
            // replaces them.
            mStorePricesMap.put(storeItemKey, "");
            mStorePriceValues.put(storeItemKey, 3.99f);
            mStoreCurrencyCodes.put(storeItemKey, "USD");

            Vector<String> subItems = inAppItem.getValue();
            buildSubProducts(userNewKey, subItems);
        }
        
        //------------------------------consumableItemKeys-----------------------------------------------------------------------------------------------------
        if (consumeableItems != null) {
            for (String consumable : consumeableItems) {
                // Only the last dot-separated part names the product. Example: com.example.Coins
                // gives store id <package>_coins but user id inAppProduct_Coins, which keeps its
                // case.
                String[] consumableParts = consumable.split("\\.");
                String userKeyName = consumableParts[consumableParts.length - 1];
                String consumableItemKey = packageName + "_" + userKeyName.toLowerCase(Locale.getDefault());
                mConsumablesStoreToUserDataBidiMap.put(consumableItemKey, IN_APP_PRODUCT_PREFIX + "_" + userKeyName);
                mConsumablesStorePricesMap.put(consumableItemKey, "Buy");
                mStorePriceValues.put(consumableItemKey, 3.99f);
                mStoreCurrencyCodes.put(consumableItemKey, "USD");
            }
        }
        
        //---------------------------------subscriptionItems-----------------------------------------------------------------------------------------------------
        if (subscriptionItems != null) {
            for (String subscription : subscriptionItems) {
                String[] subscriptionParts = subscription.split("\\.");
                String userKeyName = subscriptionParts[subscriptionParts.length - 1];
                // Unlike main and consumable items, subscription user ids are lower-cased too, so
                // both ids share one spelling of the key.
                userKeyName = userKeyName.toLowerCase(Locale.getDefault());
                String subscriptionItemKey = packageName + "_" + userKeyName;
                String userNewKey = IN_APP_PRODUCT_PREFIX + "_" + userKeyName;
                mSubscriptionsStoreToUserDataBidiMap.put(subscriptionItemKey, userNewKey);
                mSubscriptionsStorePricesMap.put(subscriptionItemKey, "");
                mStorePriceValues.put(subscriptionItemKey, 3.99f);
                mStoreCurrencyCodes.put(subscriptionItemKey, "USD");
            }
        }
        
        // Publishes the new catalog through checkAndUpdateState.
        updateParams();
    }

    /**
     * Registers the children under the parent's user id with the prefix added, and maps each child
     * back to this parent. A missing or empty list stores null, which marks a leaf. A child listed
     * under two parents keeps only the last one in mParentProducts.
     */
    private void buildSubProducts(String userId, Vector<String> subItems) {
        Vector<String> subProducts = null;

        if (subItems != null && !subItems.isEmpty()) {
            subProducts = new Vector<String>();
            for(String subItem: subItems) {
                subItem = IN_APP_PRODUCT_PREFIX + "_" + subItem;
                subProducts.add(subItem);
                mParentProducts.put(subItem, userId);
            }
        }
        
        mSubProducts.put(userId, subProducts);
    }

    
    /**
     * Marks every descendant owned, depth first, by recursing into each child's own children.
     */
    private void setVarForSubProducts(String userId, ActionUtilsWrapperJni action) {
        Vector<String> subProducts = (Vector<String>) mSubProducts.get(userId);

        if (subProducts != null) {
            for(String subProduct: subProducts) {
                setVar(action, subProduct, PURCHASED_ITEM_YES_FLOAT);
                setVarForSubProducts(subProduct, action);
            }
        }
    }

    
    /**
     * Walks upward. If the parent is not yet owned and no sibling is exactly 0.0, the parent is
     * marked owned and the check repeats for its own parent. Example: parent P with children A and
     * B; once A is set, B still at 0 stops the walk, and after B is set P becomes 1.
     */
    private void setVarForParentProducts(String userId, ActionUtilsWrapperJni action) {
        String parent = mParentProducts.get(userId);
        
        if (parent != null) {
            float parentState = action.getVar(parent);
            if (parentState != PURCHASED_ITEM_YES_FLOAT) {
                Vector<String> subProducts = (Vector<String>) mSubProducts.get(parent);
                
                if (subProducts != null) {
                    for(String subProduct: subProducts) {
                        float subProductState = action.getVar(subProduct);
                        if (subProductState == PURCHASED_ITEM_NO_FLOAT) {
                            return;
                        }
                    }
                }
                
                setVar(action, parent, PURCHASED_ITEM_YES_FLOAT);
                setVarForParentProducts(parent, action);
            }
        }
    }

    
    /**
     * Builds parallel name and value lists that must stay in step, one value per name. Count and
     * time between purchases are added only when user data holds a record under the item's suffix,
     * as written by saveConsumablePurchaseInformation.
     */
    protected void logAnalyticsForPurchaseConsumableItem(String storeItemId) {
        final String eventNamePrefix = AnalyticsService.ANALYTICS_EVENT_INAPP_CONSUMABLE_ITEM_PURCHASE_PREFIX + ": ";
        final String eventName = eventNamePrefix + storeItemId;
        logMessage("log analytic for consumable: " + storeItemId);
        List<String> paramsName = new ArrayList<String>();
        List<String> paramsValue = new ArrayList<String>();
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_DEVICE_MODEL);
        String deviceName = android.os.Build.MODEL;
        paramsValue.add(deviceName);
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_GAME_DURATION);
        String GameDuration = getGameDuration();
        paramsValue.add(GameDuration);
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_DEVICE_SYSTEM_VERSION);
        String systemVersion = android.os.Build.VERSION.RELEASE;
        paramsValue.add(systemVersion);
        
        String sceneName = userDataService.get(SCENE_NAME);
        String dialogName = userDataService.get(DIALOG_NAME);    
        // A missing name is joined as the text null, for example null_menu.
        String sceneDialogName = sceneName + "_" + dialogName;
        
        paramsName.add(AnalyticsService.ANALYTICS_EVENT_SCENE_DIALOG_PREFIX);
        paramsValue.add(sceneDialogName);
        
        String consumeableItemName = getItemSuffix(storeItemId);
        String consumable = userDataService.get(consumeableItemName);
        
        if(consumable != null && consumable.isEmpty() == false) {
            ConsumableItem item = ConsumableItem.newConsumableItemFromString(consumable);
            Integer itemCount = item.quantity;
            String countStr = itemCount.toString();
            paramsName.add(AnalyticsService.ANALYTICS_PARAM_CONSUMABLE_COUNT);
            paramsValue.add(countStr);
            String dateStr = item.getTimeDifferenceBetweenPurchases();
            paramsName.add(AnalyticsService.ANALYTICS_PARAM_CONSUMABLE_GAME_TIME_BETWEEN_PURCHASES);
            paramsValue.add(dateStr);
        }
        
        analyticsService.logEventWithParamsDict(eventName, paramsName, paramsValue, false);
    }
    
    /**
     * Counts the purchase in two places: an integer score in game data keyed by the item suffix,
     * and a ConsumableItem record in user data. The record's quantity follows that score, and its
     * dates shift so the previous purchase time is kept. The first record is built with quantity 1
     * and the current epoch second.
     */
    protected void saveConsumablePurchaseInformation(String storeItemId) { 
        long now = System.currentTimeMillis() / 1000;
        logMessage("save consumable purchase information: " + storeItemId);
        
        String consumeableItemName = getItemSuffix(storeItemId);
        GameDataManagerWrapperJni gameDataManager = new GameDataManagerWrapperJni();
        // A missing score is created at 0, so the increment below gives 1 on the first purchase.
        if (!gameDataManager.scoreExists(consumeableItemName)) {
            gameDataManager.setScore(consumeableItemName, 0);
        }
        int storedScore = gameDataManager.getScore(consumeableItemName);
        int newScore = storedScore + 1;
        gameDataManager.setScore(consumeableItemName, newScore);
        
        String currItemString = userDataService.get(consumeableItemName);
        
        String userDefaultString = "";
        if (TextUtils.isEmpty(currItemString)) {
            ConsumableItem newItem = new ConsumableItem(storeItemId, storeItemId, now, 1, now);
            userDefaultString = newItem.consumableItemToString(newItem);
        } else {
            ConsumableItem item = ConsumableItem.newConsumableItemFromString(currItemString);
            item.quantity = newScore;
            item.prevPurchaseDate = item.currentPurchaseDate;
            item.currentPurchaseDate = now; 
            
            userDefaultString = item.consumableItemToString(item);
        }
        userDataService.put(consumeableItemName, userDefaultString);
        // Saved at once so the count survives a restart.
        userDataService.save();
    }

    /**
     * Collects session, timing, scene and device details into parallel lists.
     * updateUserPurchasesCounter must run before updateTimeBetweenPurchases, because the latter
     * branches on the already incremented count; with a count of 1 it only records the time.
     */
    protected void logAnalyticsForPurchase(String storeProductId, String itemId) {
        final String eventName = "inAppPurchase: " + (storeProductId == null ? "" : storeProductId);
        
        String tmpNumOfSession = userDataService.get(NUMBER_OF_SESSIONS);
        
        String userGameSessionNumberStr = tmpNumOfSession != null ? tmpNumOfSession : "Not available";
        
        // Session counts above 30 collapse into 30+. The stored value must parse as an integer.
        if (tmpNumOfSession != null) {
            int numOfSession = Integer.parseInt(tmpNumOfSession);
            if (numOfSession > 30){
                userGameSessionNumberStr = "30+";
            }
        }
        
        
        String sceneName = userDataService.get(SCENE_NAME);
        String dialogName = userDataService.get(DIALOG_NAME);    
        String sceneDialogName = sceneName + "_" + dialogName;
        
        String purchasesCountStr = updateUserPurchasesCounter(); 
        
        
        List<String> paramsName = new ArrayList<String>();
        List<String> paramsValue = new ArrayList<String>();
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_NUM_SESSION_ACTIVATION);
        paramsValue.add(userGameSessionNumberStr);
        
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_SESSION_DURATION);
        String sessionDuration = getSessionDuration();
        paramsValue.add(sessionDuration);
        
        String GameDuration = getGameDuration();
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_GAME_DURATION);
        paramsValue.add(GameDuration);
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_LOCAL_TIME);
        String localTime = getLocalTime();
        paramsValue.add(localTime);
          
        paramsName.add(AnalyticsService.ANALYTICS_EVENT_MULTIPLE_PURCHASE);
        paramsValue.add(purchasesCountStr);
        
        paramsName.add(AnalyticsService.ANALYTICS_EVENT_SCENE_DIALOG_PREFIX);
        paramsValue.add(sceneDialogName);
        
        paramsName.add(AnalyticsService.ANALYTICS_EVENT_SCENE_DURATION);
        paramsValue.add(getSceneDuration());
          
        // The not-available marker is shortened to NA for this event only.
        String timeBetweenPurchasesStr = updateTimeBetweenPurchases(); 
        if (timeBetweenPurchasesStr.equals("Not available")) {
            timeBetweenPurchasesStr = "NA";
        }
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_TIME_DIFF_PURCHASES);
        paramsValue.add(timeBetweenPurchasesStr);
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_DEVICE_MODEL);
        String deviceName = android.os.Build.MODEL;
        paramsValue.add(deviceName);
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_DEVICE_SYSTEM_VERSION);
        String systemVersion = android.os.Build.VERSION.RELEASE;
        paramsValue.add(systemVersion);
        
            // The analytics service is fetched again from the root injector, replacing the
            // injected field before logging.
            analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);
            analyticsService.logEventWithParamsDict(eventName, paramsName, paramsValue, false);
    }
    
    /**
     * Same inputs under the newer parameter names, plus coin and gem balances. The purchase
     * counter is still incremented, but this event records no time between purchases.
     */
    protected void logAnalyticsForPurchaseNew() {
        final String eventName = AnalyticsService.ANALYTICS_EVENT_INAPP_PURCHASE_730;
        
        String tmpNumOfSession = userDataService.get(NUMBER_OF_SESSIONS);
        
        String userGameSessionNumberStr = tmpNumOfSession != null ? tmpNumOfSession : "Not available";
        
        if (tmpNumOfSession != null) {
            int numOfSession = Integer.parseInt(tmpNumOfSession);
            if (numOfSession > 30){
                userGameSessionNumberStr = "30+";
            }
        }

        String sceneName = userDataService.get(SCENE_NAME);
        String dialogName = userDataService.get(DIALOG_NAME);    
        String sceneDialogName = sceneName + "_" + dialogName;
        
        updateUserPurchasesCounter(); 
        
        
        List<String> paramsName = new ArrayList<String>();
        List<String> paramsValue = new ArrayList<String>();
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_GAME_SESSION_NUMBER_730);
        paramsValue.add(userGameSessionNumberStr);
        
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_SESSION_DURATION_730);
        String sessionDuration = getSessionDuration();
        paramsValue.add(sessionDuration);
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_LOCAL_TIME_730);
        String localTime = getLocalTime();
        paramsValue.add(localTime);
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_DEVICE_MODEL_730);
        String deviceName = android.os.Build.MODEL;
        paramsValue.add(deviceName);
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_DEVICE_SYSTEM_VERSION_730);
        String systemVersion = android.os.Build.VERSION.RELEASE;
        paramsValue.add(systemVersion);
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_SCENE_NAME_DIALOG_NAME_730);
        paramsValue.add(sceneDialogName);
        
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_BALANCE_COINS);
        GameDataManagerWrapperJni gameDataManager = new GameDataManagerWrapperJni();
        // Each balance falls back to the not-available marker so the value list keeps one entry
        // per name.
        if (gameDataManager.balanceExists(AnalyticsService.COINS_CURRENCY_NAME)) {
            String coinsBalance = Integer.toString(gameDataManager.getCurrencyBalance(AnalyticsService.ANALYTICS_PARAM_BALANCE_COINS));
            paramsValue.add(coinsBalance);
        } else {
            paramsValue.add(AnalyticsService.ANALYTICS_PARAM_NOT_AVAILABLE);    
        }
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_BALANCE_GEMS);
        if (gameDataManager.balanceExists(AnalyticsService.GEMS_CURRENCY_NAME)) {
            String gemsBalance = Integer.toString(gameDataManager.getCurrencyBalance(AnalyticsService.ANALYTICS_PARAM_BALANCE_GEMS));
            paramsValue.add(gemsBalance);
        } else {
            paramsValue.add(AnalyticsService.ANALYTICS_PARAM_NOT_AVAILABLE);
        }
        
        paramsName.add(AnalyticsService.ANALYTICS_PARAM_GAME_DURATION_730);
        paramsValue.add(getGameDuration());
            
            analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);
            analyticsService.logEventWithParamsDict(eventName, paramsName, paramsValue, false);
    }
    

    /**
     * Minutes since APP_START_TIME, as text. Spans over 12000 seconds report 200+. Otherwise a
     * remainder of 30 seconds or more truncates to whole minutes, and a smaller remainder adds 30
     * seconds, divides, and appends .5. Example: 95 seconds gives 1, and 125 seconds gives 155/60
     * = 2, then 2.5.
     */
    public String getSessionDuration() {
        final String sessionDurationStr = "Not available";
        
        String appStartTimeStr = userDataService.get(APP_START_TIME);
        
        if (appStartTimeStr == null) {
            return sessionDurationStr;
        }
        
        long startTime = Long.valueOf(appStartTimeStr);
        long currentTime = System.currentTimeMillis() / 1000;
        String sessionDuration = sessionDurationStr;
        
        int appDuration = (int) currentTime - (int) startTime;
        
        if (appDuration > 12000){
            sessionDuration = "200+";
        } 
        else {
            if (appDuration % 60 >= 30) {
                appDuration = appDuration / 60;
                sessionDuration = Integer.toString(appDuration);
            } else {
                appDuration += 30;
                appDuration = appDuration / 60;
                sessionDuration = Integer.toString(appDuration);
                sessionDuration = sessionDuration + ".5";
            }
        }     
        return sessionDuration;
    }
    
    /**
     * Total play time, the stored earlier duration plus the current session, converted to minutes
     * and bucketed: one-minute ranges under 5, five-minute ranges under 40, then 40+ MIN. Example:
     * 600 stored seconds plus 300 this session give 15, so 15-20 MIN; 200 seconds in total give
     * 3-4 MIN.
     */
    public String getGameDuration() {
        final String gameDurationStr = "Not available";
        
        String lastUserDurationStr = userDataService.get(GAME_DURATION_TIME);
        
        if (lastUserDurationStr == null) {
            return gameDurationStr;
        }
        long lastUserDuration = Long.valueOf(lastUserDurationStr);
        
        String appStartTimeStr = userDataService.get(APP_START_TIME);
        
        if (appStartTimeStr == null) {
            return gameDurationStr;
        }
        long startTime = Long.valueOf(appStartTimeStr);
        long currentTime = System.currentTimeMillis() / 1000;
        
        long currentSessionDuration = currentTime - startTime;
        long userDuration = lastUserDuration + currentSessionDuration;
        
        userDuration = userDuration / 60;
        
        String durationStr = "";
        
        if ( userDuration < 5 ) {
            durationStr = String.valueOf(userDuration) + "-" + String.valueOf(userDuration + 1) + " MIN";
        } else if ( userDuration < 40 ) {
            int tmp = (int)userDuration;
            // Rounds down to a multiple of 5, so 23 becomes 20 and gives 20-25 MIN.
            userDuration = (userDuration - (tmp % 5));
            durationStr = String.valueOf(userDuration) + "-" + String.valueOf(userDuration + 5) + " MIN";
        } else {
            durationStr = "40+ MIN";
        }
            
        return durationStr;
    }
    
    /**
     * The weekday name in the default locale, then the hour of day from 0 to 23, for example
     * Monday_14.
     */
    public String getLocalTime() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        cal.setTimeZone(tz);
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE_H");
        return formatter.format(cal.getTime());
    }
    
    /**
     * Increments and stores NUM_OF_PURCHASES without saving. When the key has never been set it
     * returns Not available and leaves the key unset, so this method alone never starts the count.
     */
    public String updateUserPurchasesCounter() {
        String numOfPurchasesStr = userDataService.get(NUM_OF_PURCHASES);
        
        if (numOfPurchasesStr == null) {
             return "Not available";
        }
            
        String purchasesCountStr =
                String.valueOf((Integer.valueOf(numOfPurchasesStr) + 1));
            
        userDataService.put(NUM_OF_PURCHASES, purchasesCountStr);
        return purchasesCountStr;
    }
    
    /**
     * Expects the counter to be already incremented for this purchase. A count of 1 stores the
     * current time as the baseline. Higher counts report the minutes since the stored time in
     * five-minute buckets below 40, then reset the baseline. Example: 17 minutes gives 15-20 MIN,
     * and 45 gives 40+ MIN.
     */
    public String updateTimeBetweenPurchases() {
        String userPurchases = userDataService.get(NUM_OF_PURCHASES);
        
        if (userPurchases == null) {
            return "Not available";
        }
        
        String defaultTimeBetweenPurchases =  "Not available";
        int numberOfPurchases = Integer.valueOf(userPurchases);
        String timeBetweenPurchases = defaultTimeBetweenPurchases;
        long currentTime = System.currentTimeMillis() / 1000;
        if (0 == numberOfPurchases) {
            Log.d("InAppPurchasesServiceBase", "InAppPurchasesServiceBase::updateTimeBetweenPurchases call to updateUserPurchasesCounter before updateTimeBetweenPurchases !");
            return timeBetweenPurchases;
        }
        else if (1 == numberOfPurchases) {
            userDataService.put(TIME_DIFF_BETWEEN_PURCHASES, String.valueOf(currentTime));
            timeBetweenPurchases = defaultTimeBetweenPurchases;
        }
        else {
            String timeBetweenStr = userDataService.get(TIME_DIFF_BETWEEN_PURCHASES);
            if (timeBetweenStr == null) {
                return defaultTimeBetweenPurchases;
            }
            int timeDiffSeconds = (int)currentTime - (int)Long.parseLong(timeBetweenStr);
            int timeDiff = timeDiffSeconds / 60;
            userDataService.put(TIME_DIFF_BETWEEN_PURCHASES, String.valueOf(currentTime));
            
            String durationStr = "";
            if (timeDiff < 40) {
                int timeDiffTmp = timeDiff;
                timeDiff = (timeDiff - (timeDiffTmp % 5));
                durationStr = timeDiff + "-" + String.valueOf(timeDiff + 5) + " MIN";
            } else {
                durationStr = "40+ MIN";
            }
            timeBetweenPurchases = durationStr;
        }
        return timeBetweenPurchases;
    }
    
    /**
     * Seconds since SCENE_START_TIME: 300 or more gives 5+ MIN, anything less a one-minute range.
     * Example: 130 seconds gives 2-3 MIN.
     */
    public String getSceneDuration() {
        long sceneDuration = System.currentTimeMillis() / 1000;
        String sceneDurationStr = userDataService.get(SCENE_START_TIME);
        
        if (sceneDurationStr == null) {
            return "Not available";
        }
        
        sceneDuration = sceneDuration - Long.valueOf(sceneDurationStr);
        
        if (sceneDuration >= 300) {
            return "5+ MIN";
        } else {
            long tmp = sceneDuration / 60;
            return tmp + "-" + String.valueOf(tmp + 1) + " MIN";
        }
    }
    //--------------------------InappPurchaseCallback----------------------------------------    
 
    public void markInAppAsPurchased(String userId){
    
        // Hands the user id to the activity's markInAppAsPurchasedImpl; with no activity set the
        // call does nothing.
        BaseActivity mainActivity = mMainActivity;  
        if (null != mainActivity){
            mainActivity.markInAppAsPurchasedImpl(userId);
        }
    }
    
    
    /**
     * Stores the product's store id in mSku and applies it as a purchase. An unknown user id
     * becomes an empty store id, which setItemsState and notifyPlatform both ignore.
     */
    public void markInAppAsPurchasedImpl(String userId) {
        Log.v(TAG, "markInAppAsPurchasedImpl() productName=" + userId);
        mSku = getProductId(userId);
        onItemPurchased(mSku);
    }
        
    /**
     * Returns false because this class handles no activity results.
     */
    public boolean activityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
    
    /**
     * Searches the main, consumable and subscription catalogs in that order. An id found in none
     * gives an empty string rather than null.
     */
    public String getProductId(String userId) {
        String productID = (String) mStoreToUserDataBidiMap.getKey(userId);
        
        if(productID == null) {
            productID = (String) mConsumablesStoreToUserDataBidiMap.getKey(userId);
            if(productID == null) {
                productID = (String) mSubscriptionsStoreToUserDataBidiMap.getKey(userId);
            }
        }
        
        if (productID == null) {
            productID = "";
        }
        
        return productID;
    }
    
    /**
     * Reverse lookup in the same order, also returning an empty string when the id is unknown.
     */
    public String getProductName(String productId) {
        String productName = (String) mStoreToUserDataBidiMap.get(productId);
        
        if (productName == null) {
            productName = (String) mConsumablesStoreToUserDataBidiMap.get(productId);
            if (productName == null) {
                productName = (String) mSubscriptionsStoreToUserDataBidiMap.get(productId);
            }
        }
        
        if (productName == null) {
            productName = "";
        }
        
        return productName;
    }

    /**
     * False for null or empty ids, and when billing is unsupported outside debug mode. Otherwise
     * consumables are always available, while other products must be in the main or subscription
     * catalog and not already counted as purchased.
     */
    public boolean isAvailableForPurchase(String userId) {
        Log.v(TAG, "isAvailableForPurchase(" + userId + ")");
        
        if (userId == null || userId.compareTo("") == 0) {
            Log.v(TAG, "isAvailableForPurchase() return false (input product is null or empty");
            return false;
        }
        
        if (!isDebugMode() && !mIsBillingSupported) {
            Log.v(TAG, "isAvailableForPurchase() return false (not debug mode + billing unsupported");
            return false;
        }
        
        if (!isProductConsumable(userId)) {
            if (!mStoreToUserDataBidiMap.containsValue(userId) && !mSubscriptionsStoreToUserDataBidiMap.containsValue(userId)) {
                Log.v(TAG, "isAvailableForPurchase() return false (product id not found)");
                return false;
            }
            if (isPurchasedWithUserID(userId)) {
                Log.v(TAG, "isAvailableForPurchase() return false (non consumeable is )");
                return false;
            }
        }
        
        Log.v(TAG, "isAvailableForPurchase() return true");
        return true;
    }

    /**
     * Three routes: debug mode marks the product purchased at once, the amazon store setting
     * without billing support waits in purchaseAmazon, and every other case goes to
     * purchaseComplete. The stack trace is logged to record the caller.
     */
    public void purchase(String userId) {
        logMessage("purchase() ---> productId=" + userId);
        Log.v(TAG, Log.getStackTraceString(new Exception()));
        
        String store = configurationService.get("store");
        
        if (isDebugMode()){
            Log.v(TAG, "purchase() markInAppAsPurchased by isInAppPurchaseDebug");
            markInAppAsPurchased(userId);
        } else if (!mIsBillingSupported && (store.compareToIgnoreCase("amazon") == 0)) {
            Log.v(TAG, "purchase() purchaseAmazon");
            purchaseAmazon(userId);
        } else { // amazon supported or Google play
            Log.v(TAG, "purchase() purchaseComplete");
            purchaseComplete(userId);
        }
        Log.v(TAG, "purchase() <---");
    }
    
    /**
     * count is compared before it increments, so the checks see 0 through 11 and the one that sees
     * 11 stops, about 12 seconds in. purchaseComplete runs in either case and shows the
     * not-supported message if billing never arrived.
     */
    public void purchaseAmazon(final String inAppProductid) {
        // Polls once a second, up to 12 times, for billing support before completing the purchase.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                final Handler handler = new Handler();

                progressDialog.showProgressDialog(true);
                
                handler.postDelayed(new Runnable() {
                    private int count = 0;
                    @Override
                    public void run() {
                        if (mIsBillingSupported || count++ >= 11) {
                            progressDialog.hideProgressDialog();
                            Log.v(TAG, "purchaseAmazon() purchaseComplete count=" + count);
                            purchaseComplete(inAppProductid);
                            // Removing the callback and quitting the looper let Looper.loop
                            // return, so the thread ends.
                            handler.removeCallbacks(this);
                            //Stop the Looper running in this thread
                            Looper.myLooper().quit();
                        } else {
                            handler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);

                Looper.loop(); //Loop in the message queue
            }
        };
        
        thread.start(); 
    }
    
    /**
     * Without billing support the platform gets a refund signal and the user an explanation.
     * Otherwise mSku records the store id for setItemsState before the activity starts its
     * purchase flow.
     */
    public void purchaseComplete(String inAppProductid) {
        Log.v(TAG, "purchaseComplete() productId=" + inAppProductid + " mIsBillingSupported=" + mIsBillingSupported);
        if (!mIsBillingSupported) {
            ActionUtilsWrapperJni actionUtils = new ActionUtilsWrapperJni();
            actionUtils.inAppPurchaseRefund();
            mMainActivity.showInfoMessage(billing_not_supported_title, billing_not_supported_message, help_url);
        } else {
            mSku = getProductId(inAppProductid);
            mMainActivity.purchase();
        }
        Log.v(TAG, "purchaseComplete() <---");
    }

    /**
     * Message texts passed to showInfoMessage by purchaseComplete when billing is unavailable.
     */
    String billing_not_supported_title = "Can't make purchases";
    String billing_not_supported_message = "The billing service is not available at this time. You can continue to use this app but you won't be able to make purchases.";
    String help_url = "http://support.google.com/googleplay/bin/answer.py?hl=lang&answer=1050566&dl=region";
    String no_internet_title = "No Connection to Store";
    String no_internet_message = "Please check your Internet connection and try again.";
    String restoring_transactions = "Restoring Transactions";
    
    /**
     * Lifecycle hook that does nothing in this class.
     */
    public void stop() {
    }
    
    public void destroy() {
    }

    public void activityResumes() {
    }

    public void purchaseImpl() {
        Log.v(TAG, "purchaseImpl() empty");
    }
    
    /**
     * Membership is tested by user id among the consumable catalog's values.
     */
    public boolean isProductConsumable(String userId) {
        return mConsumablesStoreToUserDataBidiMap.containsValue(userId);
    }
    
    public boolean isProductSubscription(String userId) {
        return mSubscriptionsStoreToUserDataBidiMap.containsValue(userId);
    }

    /**
     * Consumables never count as owned. Owning every other main product makes any id purchased
     * before the per-product rules of shouldHaveProduct are consulted.
     */
    public boolean isPurchased(String userId) {
        if (isProductConsumable(userId)) {
            return false;
        }
        
        if (allProductsPurchased()) {
            Log.v(TAG, "isPurchased(productId) true by allProductsPurchased");
            return true;
        }
        
        return shouldHaveProductWithUserID(userId);
    }
    
    
    /**
     * Goes straight to the ownership rules, skipping the consumable and all-products checks of
     * isPurchased.
     */
    public boolean isPurchasedImpl(String userId) {
        return shouldHaveProductWithUserID(userId);
    }
    
    /**
     * Always false here after logging a warning. In this class the inventory therefore never
     * grants a product; only stored flags, configuration rules and in-memory state do.
     */
    public boolean isPurchasedInInventory(String storeId) {
        Log.w(TAG, "SHOULD NOT HAPPEN.isPurchasedInInventory " + storeId);
        return false;
    }   
    
    
    /**
     * Resets every stored key containing inAppProduct to 0 without saving, then sends the platform
     * a completion with an empty id and type -1. Native variables and the in-memory full-version
     * flag are not changed here.
     */
    public void clearData() {
        // Store Items
        for (String key : userDataService.getAll().keySet()) {
            if (key.contains("inAppProduct")) {
                userDataService.put(key, PURCHASED_ITEM_NO_STR);
            }
        }
        new ActionUtilsWrapperJni().inAppPurchaseComplete("", -1);
    }

    /**
     * Falls back to adsonly when the setting is missing or empty. Example: no setting gives
     * inAppProduct_adsonly, and a setting of vip gives inAppProduct_vip.
     */
    public void initRemoveAdsOnlyProductName() {
        String removeAdsProductIdTmp = configurationService.get("inAppAdsOnlyProductId");
        String removeAdsProductId = null;
        
        if (removeAdsProductIdTmp == null || removeAdsProductIdTmp.isEmpty()) {
            removeAdsProductId = "adsonly";
        } else {
            removeAdsProductId = removeAdsProductIdTmp;
        }
        
        mInAppAdsOnlyProductId = IN_APP_PRODUCT_PREFIX + "_" + removeAdsProductId;
    }
    
    public void updateParams() {
      
        checkAndUpdateState();

    }
    
    /**
     * Like checkAndUpdateState, but it only raises flags. Owned products are written as 1 and
     * their hierarchy is spread, while unowned ones keep their current values and no platform
     * notices are sent.
     */
    public void checkAndUpdateOnlyTrue() {
        ActionUtilsWrapperJni action = new ActionUtilsWrapperJni();
        Set<String> inAppProds = mStorePricesMap.keySet();
        
        for (String storeId: inAppProds) {
            String userId = (String) mStoreToUserDataBidiMap.get(storeId);
            if (shouldHaveProductWithUserID(userId)) {
                setPurchaseState(new ActionUtilsWrapperJni(), userId, true);
            }
        }
        
        inAppProds = mStorePricesMap.keySet();
        for (String storeId: inAppProds) {
            String userId = (String) mStoreToUserDataBidiMap.get(storeId);
            if (shouldHaveProductWithUserID(userId)) {
                setVarForSubProducts(userId, action);
                setVarForParentProducts(userId, action);
            }
        }
        setVar(action, ARE_IN_APP_PRODUCTS_AVAILABLE, 1);
    }
    
    /**
     * The first pass writes every main product's flag and notifies the platform of each as a
     * purchase or a refund. The second pass spreads ownership through sub and parent products only
     * after all direct flags are set, because setVarForParentProducts reads the sibling variables.
     */
    public void checkAndUpdateState() {
        ActionUtilsWrapperJni action = new ActionUtilsWrapperJni();
        Set<String> inAppProds = mStorePricesMap.keySet();
        
        for (String storeId: inAppProds) {
            String userId = (String) mStoreToUserDataBidiMap.get(storeId);
            boolean isPurchased = shouldHaveProductWithUserID(userId);
            setPurchaseState(action, userId, isPurchased);
            notifyPlatform(storeId, isPurchased, action);
        }
        
        inAppProds = mStorePricesMap.keySet();
        for (String storeId: inAppProds) {
            String userId = (String) mStoreToUserDataBidiMap.get(storeId);
            if (shouldHaveProductWithUserID(userId)) {
                setVarForSubProducts(userId, action);
                setVarForParentProducts(userId, action);
            }
        }
        setVar(action, ARE_IN_APP_PRODUCTS_AVAILABLE, 1);
    }

    /**
     * Builds the ads-only id on demand, because this can run from prepareProductKeys before start.
     * With saleModel nonInApp every product is owned. With inAppAdsOnly every product except
     * remove ads, full version and the ads-only product is owned, but only when the ads-only
     * product is in the main catalog; otherwise the missing product is logged.
     */
    private boolean shouldHaveBySaleModels(String productId) {
        if (mInAppAdsOnlyProductId == null || mInAppAdsOnlyProductId.isEmpty()) {
            initRemoveAdsOnlyProductName();
        }
        
        String saleModel = configurationService.get("saleModel");
        
        if (saleModel != null) {
            if (saleModel.compareToIgnoreCase("nonInApp") == 0) { // ads only 
                return true;
            } else if (saleModel.compareToIgnoreCase("inAppAdsOnly") == 0 ) {
                if (mStoreToUserDataBidiMap.getKey(mInAppAdsOnlyProductId) == null) { // No such product in store
                    logMessage("the product id: " + mInAppAdsOnlyProductId + ", is not configured at the file MKStoreKitConfigs.plist");
                } else {
                    if ((productId.compareTo(IN_APP_PRODUCT_REMOVE_ADS) != 0) &&
                        (productId.compareTo(IN_APP_PRODUCT_FULL_VERSION) != 0) &&
                        (productId.compareTo(mInAppAdsOnlyProductId) != 0))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Formats the stored numeric price divided by scaleFactor in the product's currency, using the
     * default locale's currency format. Example: 3.99 USD with scaleFactor 1 in a US locale gives
     * $3.99. The fixed 3.99$ applies only after start, without billing support, for the ads-only
     * product, and only if formatting produced an empty string.
     */
    public String getProductPriceAndCurrencyString(String userId, float scaleFactor ) {
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        String storeId = getProductId(userId);
        String code = mStoreCurrencyCodes.get(storeId);
        Float value = mStorePriceValues.get(storeId);
        Currency currency = Currency.getInstance(code);
        formatter.setCurrency(currency);
        String priceString = formatter.format(value/scaleFactor);
        if (mStarted && (priceString == null || priceString.isEmpty()) && !mIsBillingSupported && (userId.compareTo(mInAppAdsOnlyProductId) == 0)) {
            priceString = "3.99$";
        }
       
        return priceString;
    }

    /**
     * Returns the display string from whichever catalog holds the id; main and subscription
     * entries start empty and consumables start as Buy. An unknown id gives null unless the
     * ads-only fallback applies under the same conditions as the scaled overload.
     */
    public String getProductPriceAndCurrencyString(String userId ) {
        String priseStr = null;
        String id = null;
        
        id = (String) mStoreToUserDataBidiMap.getKey(userId);
        if (id != null) {
            priseStr = mStorePricesMap.get(id);
        } else {
            id = (String) mConsumablesStoreToUserDataBidiMap.getKey(userId);
            if (id != null) {
                priseStr = mConsumablesStorePricesMap.get(id);
            } else {
                id = (String) mSubscriptionsStoreToUserDataBidiMap.getKey(userId);
                priseStr = mSubscriptionsStorePricesMap.get(id);
            }
        }
        
        if (mStarted && (priseStr == null || priseStr.isEmpty()) && !mIsBillingSupported && (userId.compareTo(mInAppAdsOnlyProductId) == 0)) {
            priseStr = "3.99$";
        }
       
        return priseStr;
    }
    
    
    /**
     * Defaults to USD for unknown ids or empty codes.
     */
    public String getProductCurrencyCode (String userId) {
        String storeId = getProductId(userId);
        String code = mStoreCurrencyCodes.get(storeId);
        if (code == null || code.isEmpty()) {
            code = "USD";
        }
        
        return code;
    }

    /**
     * Falls back to $ when no symbol is available. Currency.getSymbol uses the default locale, so
     * USD may appear as US$ outside US locales.
     */
    public String getProductCurrencySymbol(String userId) {
        String storeId = getProductId(userId);
        String code = mStoreCurrencyCodes.get(storeId);
        Currency currency = Currency.getInstance(code);
        if (currency == null) {
            return "$";
        } 
        
        String symbol = currency.getSymbol();
        
        if (symbol == null || symbol.isEmpty()) {
            return "$";
        }
        
        return symbol;
    }
    
    /**
     * Returns -1.0 when no numeric price is stored for the id's store id; this includes unknown
     * ids, whose store id is empty.
     */
    public float getProductPrice(String userId) {
        String storeId = getProductId(userId);
        Float value = mStorePriceValues.get(storeId);
        
        if (value == null) {
            return -1.0f;
        }
        
        return value;
    }

    /**
     * One-shot read: later calls return an empty string until a new receipt is stored.
     */
    public String getPurchaseReceiptAndClear() {
        String retStr = purchaseReceipt;
        purchaseReceipt = "";
        return retStr;
    }
    
    /**
     * Logs locally and adds the message as a breadcrumb through the crash analytics bridge.
     */
    protected void logMessage(String message) {
        Log.v(TAG, message);
        DI.getRootInjector().getInstance(CrashAnalyticsToolServiceBridge.class).addBreadCrumb(TAG + " - " + message);
    }
    
    /**
     * Settings that grant every product: shortCircuitPurchases set to yes, a missing store setting
     * or one other than amazon or google, or saleModel exactly nonInApp. This last check is
     * case-sensitive, unlike the one in shouldHaveBySaleModels.
     */
    private boolean isShortCircuitPurchases() {
        String shortCircuit = configurationService.get("shortCircuitPurchases");
        if (shortCircuit != null && shortCircuit.compareToIgnoreCase("yes") == 0) {
            return true;
        }
        
        String store = configurationService.get("store");
        
        if (store == null || (store.compareToIgnoreCase("amazon") != 0 && (store.compareToIgnoreCase("google")) != 0)) {
            return true;
        }
        
        String saleModel = configurationService.get("saleModel");
        
        if (saleModel != null && saleModel.compareTo("nonInApp") == 0) {
            return true;
        }
        
        return false;
    }

    /**
     * Receives the connectivity state from start, from restarts and from connectivity broadcasts;
     * it does nothing in this class.
     */
    protected void registerObservers(boolean register)
    {
    }
}
