/*
 * Collects analytics events whose parameters arrive in several forms: none, one pair, parallel
 * lists, comma-separated strings, a map or JSON text. It hands them to the Analytics object
 * obtained from ServiceManager.instance(). Map-based inputs all end in the four-argument map
 * overload, which wraps the map in a JSONObject, while the JSON-text and timed-event methods call
 * Analytics directly. If the manager or its Analytics is null, the event is dropped with no error.
 * Comma-string input aimed at Flurry is cut to ten pairs first. The public static strings supply
 * event names, parameter keys and values for callers.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AnalyticsService {

    @Inject
    ApplicationService applicationService;

    /**
     * The other TT_ event names are built from this prefix once, when the class initializes. These
     * fields are not final, so reassigning the prefix later leaves those names unchanged.
     */
    public static String ANALYTICS_EVENT_ACS_PREFIX = "TT_";
    public static String ANALYTICS_PARAM_AD_IMAGE_NAME = "Ad Image Name";
    public static String ANALYTICS_PARAM_PAGE_NUMBER = "Page Number";
    public static String ANALYTICS_PARAM_ZONE = "Zone";

    public static String ANALYTICS_EVENT_APPLICATION_SHELF_APP_STORE = ANALYTICS_EVENT_ACS_PREFIX + "Application Shelf - Open App Store";
    public static String ANALYTICS_EVENT_APPLICATION_SHELF_INSTALLED = ANALYTICS_EVENT_ACS_PREFIX + "Application Shelf - Open Installed App";
    public static String ANALYTICS_PARAM_APP_NUMBER = "App Number";
    public static String ANALYTICS_PARAM_APP_NAME = "App Name";

    public static String ANALYTICS_EVENT_TOTAL_INAPP_PURCHASE = ANALYTICS_EVENT_ACS_PREFIX + "Total In-App Purchase";
    public static String ANALYTICS_EVENT_MULTIPLE_PURCHASE = ANALYTICS_EVENT_ACS_PREFIX + "Multiple Purchase";
    public static String ANALYTICS_EVENT_INSTALLED_APPS_NUM = ANALYTICS_EVENT_ACS_PREFIX + "Number Of Installed Apps";
    public static String ANALYTICS_PARAM_INAPP_ACTION = "Action";
    public static String ANALYTICS_PARAM_NUM_SESSION_ACTIVATION = "Game Session Number";
    public static String ANALYTICS_PARAM_SESSION_DURATION = "Session duration";
    public static String ANALYTICS_PARAM_LOCAL_TIME = "Local Time";
    public static String ANALYTICS_PARAM_TIME_DIFF_PURCHASES = "Time Diff Between purchases";

    public static String ANALYTICS_EVENT_SCENE_DIALOG_PREFIX = ANALYTICS_EVENT_ACS_PREFIX + "Scene Name_Dialog Name";
    public static String ANALYTICS_EVENT_SCENE_DURATION = ANALYTICS_EVENT_ACS_PREFIX + "Scene Duration";
    public static String ANALYTICS_PARAM_GAME_DURATION = "Game duration";
    public static String ANALYTICS_PARAM_LEVEL_ID = "Level_ID";
    public static String LEVEL_SCORE_NAME = "LevelProgression";

    public static String ANALYTICS_VALUE_CANCELED_NO_INTERNET = "Canceled - no Internet connection";
    public static String ANALYTICS_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE = "Purchase completed successfully - after purchase request"; 
    public static String ANALYTICS_VALUE_PURCHASE_COMPLETED_SUCCESSFUL = "Purchase completed successfully"; 
    public static String ANALYTICS_VALUE_PURCHASE_COMPLETED_ALREADY_ENTITLED = "Purchase already entitled";  
    public static String ANALYTICS_VALUE_PURCHASE_INVALID_SKU = "Purchase failed due to invalid SKU";
    public static String ANALYTICS_VALUE_PURCHASE_FAILED = "Purchase failed";  
    public static String ANALYTICS_VALUE_BILLING_NOT_SUPPORTED = "Google Play billing not supported"; 

    public static String ANALYTICS_EVENT_BACK_PRESSED = ANALYTICS_EVENT_ACS_PREFIX + "Back Pressed";
    public static String ANALYTICS_PARAM_OPERATION_TYPE = "Operation Type";
    public static String ANALYTICS_VALUE_SHOW_EXIT_DIALOG = "show exit dialog";
    public static String ANALYTICS_VALUE_START_BOOKSHELF = "start bookshelf";
    public static String ANALYTICS_VALUE_HIDE_EXIT_DIALOG = "hide exit dialog";

    public static String ANALYTICS_EVENT_EXIT_DIALOG_YES = ANALYTICS_EVENT_ACS_PREFIX + "exit dialog - user pressed yes";
    public static String ANALYTICS_EVENT_EXIT_DIALOG_NO = ANALYTICS_EVENT_ACS_PREFIX + "exit dialog - user pressed no";
    public static String ANALYTICS_EVENT_EXIT_ON_SECOND_BACK = ANALYTICS_EVENT_ACS_PREFIX + "exit - user pressed back twice";

    public static String ANALYTICS_EVENT_SCREEN_RESOLUTION = ANALYTICS_EVENT_ACS_PREFIX + "Screen Resolution";
    public static String ANALYTICS_PARAM_SCREEN_WIDTH = "Screen width";
    public static String ANALYTICS_PARAM_SCREEN_HEIGHT = "Screen height";

    public static String ANALYTICS_EVENT_INAPP_CONSUMABLE_ITEM_PURCHASE_PREFIX = ANALYTICS_EVENT_ACS_PREFIX + "InAppConsumablePurchase";
    public static String ANALYTICS_PARAM_CONSUMABLE_COUNT = "Consume Count";
    public static String ANALYTICS_PARAM_CONSUMABLE_GAME_TIME_BETWEEN_PURCHASES = "Game Time Between Consume";

    public static String ANALYTICS_EVENT_DEVICE_INFO = ANALYTICS_EVENT_ACS_PREFIX + "Device Info";
    public static String ANALYTICS_PARAM_DEVICE_IDIOM = "Device Idiom";
    public static String ANALYTICS_PARAM_DEVICE_MODEL = "Device Model";
    public static String ANALYTICS_PARAM_DEVICE_SYSTEM_VERSION = "System Version";
    public static String ANALYTICS_VALUE_DEVICE_IDIOM_TABLET = "Tablet";
    public static String ANALYTICS_VALUE_DEVICE_IDIOM_MINI_TABLET = "Mini Tablet";
    public static String ANALYTICS_VALUE_DEVICE_IDIOM_PHONE = "Phone";
    
    public static String ANALYTICS_EVENT_MUTE_ALERT = ANALYTICS_EVENT_ACS_PREFIX + "Mute Pop-up Button Clicked";
    public static String ANALYTICS_PARAM_MUTE_ALERT_BUTTON = "Button Name";
    public static String ANALYTICS_VALUE_MUTE_ALERT_BUTTON_OK = "Ok";
    public static String ANALYTICS_VALUE_MUTE_ALERT_BUTTON_DONT_SHOW_AGAIN = "Don't Show Again";
 
    /**
     * This name spells out "TT_" rather than using the prefix field, so it does not follow a
     * change to that field.
     */
    public static String ANALYTICS_EVENT_INAPP_PURCHASE_730 = "TT_InAppPurchase_Info";
    
    public static String ANALYTICS_PARAM_NOT_AVAILABLE = "N/A";
    public static String ANALYTICS_PARAM_SESSION_DURATION_730 = "SessionDuration";
    public static String ANALYTICS_PARAM_LOCAL_TIME_730 = "LocalTime";
    public static String ANALYTICS_PARAM_GAME_SESSION_NUMBER_730 = "SessionNumber";
    public static String ANALYTICS_PARAM_GAME_DURATION_730 = "Game_Time";
    public static String ANALYTICS_PARAM_DEVICE_MODEL_730 = "DeviceModel";
    public static String ANALYTICS_PARAM_DEVICE_SYSTEM_VERSION_730 = "SystemVersion";
    public static String ANALYTICS_PARAM_SCENE_NAME_DIALOG_NAME_730 = "SceneName_DialogName";
    
    
    public static String GEMS_CURRENCY_NAME = "gems";
    public static String COINS_CURRENCY_NAME = "coins";
    public static String ANALYTICS_PARAM_BALANCE_COINS = "Balance_Coins";
    public static String ANALYTICS_PARAM_BALANCE_GEMS = "Balance_Gems";
    
    
    Activity mainActivity;


    public void setMainActivity(Activity mainActivity)
    {
        this.mainActivity = mainActivity;
    }

    /**
     * Sends the event with an empty parameter map to the default Flurry target.
     */
    public void logEvent(String eventName, boolean print) {
        Map<String, String> dictionary = new HashMap<String, String>();


        this.logEventWithParams(eventName, dictionary, print);
    }




    /**
     * Wraps a single key/value pair in a map and sends it to the Flurry target with no trimming.
     */
    public void logEventWithParam(String eventName, String key, String value, boolean print) {
        Map<String, String> dictionary = new HashMap<String, String>();


        dictionary.put(key, value);
        this.logEventWithParams(eventName, dictionary, print);
    }




    /**
     * Pairs keys and values by index. Values must be at least as long as keys, or get throws
     * IndexOutOfBoundsException; extra values are ignored, and a repeated key keeps its last
     * value. No ten-pair trimming is applied on this path.
     */
    public void logEventWithParamsDict(String eventName, List<String> keys, List<String> values, boolean print) {
        Map<String, String> dictionary = new HashMap<String, String>();


        for (int i = 0; i < keys.size(); i++) {
            dictionary.put(keys.get(i), values.get(i));
        }
        this.logEventWithParams(eventName, dictionary, print);
    }



    /**
     * Targets Flurry by default, so more than ten pairs get trimmed.
     */
    public void logEventWithParams(String eventName, String keys, String values, boolean print) {
        this.logEventWithParams(eventName, keys, values, print, Analytics.ANALYTICS_TARGET_FLURRY);
    }

    /**
     * Removes pairs from the end, in place, until ten keys remain; with 12 keys and 12 values,
     * index 11 and then index 10 go. A value is removed only if its index exists, so a shorter
     * values list does not throw.
     */
    private void flurryAdjustments(List<String> keys, List<String> values)
    {
        //flurry has a limit of 10 params only, so remove the last ones if we got more than 10 keys
        if (keys.size() > 10)
        {
            Log.e("logEventWithParams", "logEventWithParams : EXCEEDED 10 PARAMETERS!");


            while(keys.size() > 10){

                int i = keys.size() - 1;
                Log.e("logEventWithParams", "logEventWithParams removed key " + keys.get(i) + " and value" + (i < values.size() ? values.get(i) : null));
                keys.remove(i);
                if (i < values.size()) {
                    values.remove(i);
                }

            }
        }
    }

    /**
     * Other targets get no limit, so the lists pass through unchanged.
     */
    private void nonFlurryAdjustments(List<String> keys, List<String> values)
    {
    }

    public void logEventWithParams(String eventName, String keys, String values, boolean print, long flags) {
        Map<String, String> dictionary = new HashMap<String, String>();
        // Splitting on commas means no key or value can contain a comma, and String.split drops
        // trailing empty strings, so values "1,," yields one entry. For example, keys "a,b,c" with
        // values "1,2" log the size mismatch and produce {a=1, b=2}.
        List<String> _keys = new ArrayList<String>(Arrays.asList(keys.split(",")));
        List<String> _values = new ArrayList<String>(Arrays.asList(values.split(",")));


        if (_keys.size() != _values.size()) {
            Log.e("logEventWithParams", "keys size: " + _keys.size() + " does not match values size: " + _values.size());
        }

        // The flags are a bitmask; a set Flurry bit selects the trimming even when other target
        // bits are set too.
        if ((flags & Analytics.ANALYTICS_TARGET_FLURRY) > 0)
        {
            //making sure we abide by flurry limitations...
            flurryAdjustments(_keys, _values);
        }
        else
        {
            nonFlurryAdjustments(_keys, _values);
        }


        try {
            // Looping to the shorter size drops unmatched trailing keys or values instead of
            // throwing.
            for (int i = 0; i < Math.min(_keys.size(), _values.size()); i++) {
                dictionary.put(_keys.get(i), _values.get(i));
            }
        } catch (Exception e) {
            Log.e("logEventWithParams", "Exception - " + e.getMessage());
        }


        logEventWithParams(eventName, dictionary, print, flags);
    }

    public void logEventWithParams(String eventName, Map<String, String> params, boolean print) {
        this.logEventWithParams(eventName, params, print, Analytics.ANALYTICS_TARGET_FLURRY);
    }

    /**
     * Every map-based overload ends here. The map becomes a JSONObject and is sent with the given
     * flags and print choice.
     */
    public void logEventWithParams(String eventName, Map<String, String> params, boolean print, long flags) {

        ServiceManager manager = ServiceManager.instance();

        if (manager == null) return;

        Analytics analytics = manager.getAnalytics();
        if (analytics != null) {
            analytics.logEvent(flags, eventName, new JSONObject(params), print);
        }
    }



    /**
     * Ends the named timed event with an empty map; unlike the log methods, it takes no flags or
     * print argument.
     */
    public void endTimedEvent(String eventName) {
        HashMap<String, String> dictionary = new HashMap<String, String>();


        ServiceManager manager = ServiceManager.instance();

        if (manager == null) return;

        Analytics analytics = manager.getAnalytics();
        if (analytics != null) {
            analytics.endLogEvent(eventName, dictionary);
        }
    }

    /**
     * params must be JSON object text such as {"Zone":"A"}. Malformed text prints a stack trace
     * and sends nothing, and the manager is looked up only after parsing succeeds.
     */
    public void logEventWithJsonParams(String eventName, String params, boolean print, long flags) {
        JSONObject jsonParams = null;
        try {
            jsonParams = new JSONObject(params);
            

            ServiceManager manager = ServiceManager.instance();

            if (manager == null) return;

            Analytics analytics = manager.getAnalytics();
            if (analytics != null) {
                analytics.logEvent(flags, eventName, jsonParams, print);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Works like endTimedEvent but passes the parsed JSONObject; bad JSON prints a stack trace and
     * ends nothing.
     */
    public void endTimedEventJsonParams(String eventName, String params) {

        JSONObject jsonParams = null;
        try {
            jsonParams = new JSONObject(params);

            ServiceManager manager = ServiceManager.instance();

            if (manager == null) return;

            Analytics analytics = manager.getAnalytics();
            if (analytics != null) {
                analytics.endLogEvent(eventName, jsonParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
