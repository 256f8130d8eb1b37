/*
 * Shows an HTML promotion page and turns what the page asks for into SDK actions. The page is
 * shown either in a WebView laid over the current activity's root view, or in a separate activity
 * started by intent, with device, session and price data appended to its URL as query parameters.
 * The page talks back by navigating to URLs with a custom scheme whose "response" parameter is
 * URL-encoded JSON, and parseResponse routes each action to the click, purchase, impression,
 * analytics, sound and close handlers. The web view, activity, delegate, location, mode and
 * purchase context are static, so every instance shares them and the latest constructor or openUrl
 * call wins. Closing runs on the UI thread: it removes the view, ends the duration event, and
 * notifies the delegate once.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.InAppDelegate;
import com.privotec.publishingsdk.services.InAppPurchase;
import com.privotec.publishingsdk.services.InAppPurchaseInternal;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionPageWebView {
    protected static final String TAG = PromotionPageWebView.class.getSimpleName();
    /**
     * Static, so a second page opened while one is shown replaces this reference; isDisplayed and
     * the close path only ever see the latest view.
     */
    protected static WebView mWebView;
    protected static Activity mActivity;
    /**
     * Cleared after the first close so onClosed and the close analytics fire once per
     * construction; handlers that call it afterwards would need a new instance.
     */
    protected static LocationInternalDelegate mDelegate;
    protected static String mLocation;
    protected static String mSceneName;
    /**
     * Read from the in-app delegate only for IAP campaigns; for other campaigns it keeps whatever
     * an earlier instance stored, and formatUrl treats -1 as no balance.
     */
    protected static int mCurrencyBalance;
    protected WebViewDelegate mWebViewDelegate;
    protected static ViewGroup mMainLayer;
    protected static PromotionPage mPromotionPage;
    protected String mStore;
    protected static String mMode;
    /**
     * Per instance and set only by the back-key listener, so it stays false when the page closes
     * itself.
     */
    protected boolean mClosedByBackButton;
    protected static InAppDelegate mInAppDelegate;
    /**
     * Directory part of the page URL; sound file names from the page are resolved against it.
     */
    protected String mPromotionPageDir;

    protected Intent mIntent;

    public PromotionPageWebView() {}

    /**
     * Overwrites the shared static delegate, page and in-app delegate. For an IAP campaign,
     * inAppDelegate must be non-null because scene name and "coins" balance are read from it here.
     */
    public PromotionPageWebView(LocationInternalDelegate delegate, WebViewDelegate webViewDelegate, PromotionPage promotionPage, InAppDelegate inAppDelegate) {
        mDelegate = delegate;
        mPromotionPage = promotionPage;
        this.mWebViewDelegate = webViewDelegate;
        this.mClosedByBackButton = false;

        mInAppDelegate = inAppDelegate;

        if(promotionPage != null && promotionPage.isIapCampaign()) {
            mSceneName = mInAppDelegate.getSceneName();
            mCurrencyBalance = mInAppDelegate.getCurrencyBalance("coins");
        }
    }

    /**
     * Stores the shared context before showing, because formatUrl and every action handler read
     * mLocation, mMode, mStore and mActivity. The duration event started at the end is ended in
     * closeWebViewOnUiThread.
     */
    public void openUrl(String url, Activity activity, String store, String location, boolean setIdfa, boolean startOnNewActivity, String mode, Map<String, String> prices) {
        mMode = mode;
        mStore = store;
        mLocation = location;
        mActivity = activity;
        mPromotionPageDir = url.substring(7, url.lastIndexOf("/"));

        if(startOnNewActivity) {
            startOnNewActivity(url, activity, setIdfa, location, prices);
        } else {
            start(url, activity, setIdfa, location, prices);
        }

        ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "TT Stand Usage / Duration", null, true, true);
    }

    /**
     * Builds the in-window WebView, wires URL interception, back key and load callbacks, then
     * loads the formatted URL.
     */
    protected void start(String url, final Activity activity, boolean setIdfa,  final String location, Map<String, String> prices) {
        mActivity = activity;

        mWebView = new WebView(activity);
        WebSettings settings = mWebView.getSettings();
        // No cache, so each show loads the page content again rather than reusing an earlier copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets the page start audio or video without a tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A page loaded from a file URL may read other file URLs, while universal cross-origin
            // access from file URLs stays off.
            mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        mWebView.getSettings().setAllowFileAccess(true);

        // The decor view's root covers the whole window, so the page sits above the activity's
        // content; if it is null nothing is added, wired or loaded.
        mMainLayer = ((ViewGroup)activity.getWindow().getDecorView().getRootView());
        if(mMainLayer != null) {

            mMainLayer.addView(mWebView);

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    final Uri uri = Uri.parse(url);

                    if (uri.getScheme().compareTo("privotec") == 0) {
                        String response = null;
                        String[] parts = url.split("\\?");
                        if (parts.length > 1) {
                            String body = parts[1];
                            String[] params = body.split("&");

                            for (String param : params) {
                                String[] keyValue = param.split("=");
                                String key;
                                try {
                                    key = URLDecoder.decode(keyValue[0], "UTF-8");
                                    if (keyValue.length > 1) {
                                        if (key.compareTo("response") == 0) {
                                            response = URLDecoder.decode(keyValue[1], "UTF-8");
                                            break;
                                        }
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    Log.d(TAG, "failed to encode response, exception: " + e.getMessage());
                                }

                            }
                        }

                        if (response == null) {
                            Log.d(TAG, "not action parameter: " + url);
                        }

                        // Returning true stops the WebView from navigating to the command URL; a
                        // null response makes parseResponse return without doing anything.
                        parseResponse(response, true);
                        return true;
                    } else {
                        // URLs with any other scheme load normally inside the web view.
                        return false;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if(mDelegate != null) {
                        // Passes the anonymous WebViewClient as the source, not the
                        // PromotionPageWebView.
                        mDelegate.onShown(mLocation, this);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if(mDelegate != null) {
                        // The failure is reported to the delegate before the default error
                        // handling runs.
                        mDelegate.onShowFailed(mLocation, this);
                    }

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });

            mWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key code is checked, so the first back event of either action
                    // closes the page; the close path removes this listener, so later events do
                    // not reach it.
                    if(KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                        mClosedByBackButton = true;
                        handleActionClose(null);
                        return true;
                    }

                    return false;
                }
            });

            // The parameters are appended only after the listeners are attached, so the first load
            // is already intercepted.
            url = formatUrl(url, activity, setIdfa, location, prices);
            mWebView.loadUrl(url);
            // Focus is needed for the key listener to receive the back key.
            mWebView.requestFocus();
        }
    }

    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }


    /**
     * Expects {"actions":[{"type":...}, ...]} and runs the actions in order. Unknown types and
     * entries without a type are skipped, and "close" stops the rest of the list. Click and
     * purchase handlers close the page themselves, but the loop goes on with later actions. A JSON
     * error ends the loop, and actions before it have already run. isPlaySoundIsActive gates only
     * "playSound".
     */
    protected void parseResponse(String response, boolean isPlaySoundIsActive) {
        if(response  == null) {
            return;
        }

        JSONObject methodParameter;
        try {
            methodParameter = new JSONObject(response);

            if(methodParameter.has("actions")) {
                JSONArray actions = methodParameter.getJSONArray("actions");


                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    if(!action.has("type")) {
                        Log.d(TAG, "response json contain action with no type");
                        continue;
                    }
                    String actionType = action.getString("type");

                    if(actionType.compareTo("click") == 0) {
                        handleActionClick(action);
                    }
                    else if(actionType.equals("iap")) {
                        handleInAppPurchase(action);
                    }
                    else if(actionType.compareTo("impressions") == 0) {
                        handleActionImpressions(action);
                    }
                    else if(actionType.compareTo("close") == 0) {
                        handleActionClose(action);
                        break;
                    }
                    else if(actionType.compareTo("analytics") == 0) {
                        handleActionAnalytics(action);
                    }
                    else if(actionType.compareTo("playSound") == 0 && isPlaySoundIsActive) {
                        handleActionPlaySound(action);
                    }
                }

            } else {
                Log.d(TAG, "response json do not contain the key 'actions'");
            }

        } catch (JSONException e) {
            Log.d(TAG, "failed to parse response: " + response);
        }
    }

    /**
     * Logs an event only when both "eventName" and a "params" object are present. Without "params"
     * the action is silently dropped.
     */
    protected void handleActionAnalytics(JSONObject action) {
        try {
            if(!action.has("eventName")) {
                Log.e(TAG, "failed to parse action 'analytics', 'eventName' is missing");
                return;
            }

            String eventName = action.getString("eventName");

            // The default target; only a provider value equal to "ddna" switches it, and any other
            // value keeps the default.
            long provider = Analytics.ANALYTICS_TARGET_TT_ANALYTICS;

            if(!action.has("provider")){
                Log.e(TAG, "No provider was specified, event will be logged to tt-analytics");
            }
            else {
                String providerJson = action.getString("provider");
                if (providerJson.equals("ddna")) {
                    provider = Analytics.ANALYTICS_TARGET_DELTA_DNA;
                }
            }

            if(action.has("params")) {
                JSONObject parameters = action.getJSONObject("params");

                // The page's params object is changed in place to carry the current mode, or "NA"
                // when the mode is null or empty.
                if (mMode != null && !mMode.isEmpty()) {
                    parameters.put("mode", mMode);
                } else {
                    parameters.put("mode", "NA");
                }

                ServiceManager.instance().getAnalytics().logEvent(provider, eventName, parameters, false, true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse action 'analytics', exception: " + e.getMessage());
        }
    }

    /**
     * An empty file name is ignored. Otherwise the delegate gets the page directory plus the name,
     * e.g. "/data/x" and "pop.mp3" give "/data/x/pop.mp3".
     */
    protected void handleActionPlaySound(JSONObject action) {
        try {
            if(!action.has("fileName")) {
                Log.e(TAG, "failed to parse action 'playSound', 'fileName' is missing");
                return;
            }

            String fileName = action.getString("fileName");

            if(fileName == null || fileName.length() == 0) {
                return;
            }

            if(mWebViewDelegate != null) {
                mWebViewDelegate.onPlaySound(mPromotionPageDir + "/" + fileName);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse action 'playSound', exception: " + e.getMessage());
        }
    }

    /**
     * Posts the teardown to the UI thread, so callers on any thread can use it. action may be
     * null, as from the click, purchase and back-key paths, in which case both analytics fields
     * stay "unknown".
     */
    protected void handleActionClose(final JSONObject action)
    {
        if(mActivity == null) {
            Log.e(TAG, "mActivity is null !");
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String scroll = "unknown";
                String skinType = "unknown";
                
                try {
                    if(action != null && action.has("scroll")) {
                        scroll = action.getString("scroll");
                    } else {
                        Log.e(TAG, "missing 'scroll' in action 'close'");
                    }
                    if(action != null && action.has("skinType")) {
                        skinType = action.getString("skinType");
                    } else {
                        Log.e(TAG, "missing 'skinType' in action 'close'");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse action 'playSound', exception: " + e.getMessage());
                }
                closeWebViewOnUiThread(scroll, skinType);
            }

        });

    }

    /**
     * Sends a request for each non-empty impression URL, then reports the listed ad units to the
     * page. When "adUnitIds" is missing, getJSONArray throws and the catch skips
     * updateAdUnitsImpressions, while impressions already sent stay sent.
     */
    protected void handleActionImpressions(JSONObject action) {
        try {
            if(!action.has("impressionUrls")) {
                Log.e(TAG, "an impressions action was sent without impressionUrls - will not send impression requests");
            }
            else {
                JSONArray impressionUrls = action.getJSONArray("impressionUrls");

                if(impressionUrls != null) {
                    for (int i = 0; i < impressionUrls.length(); i++) {
                        String impressionUrl = impressionUrls.getString(i);

                        if(impressionUrl != null && impressionUrl.length() > 0) {
                            ImpressionSender.getInstance().sendImpression(impressionUrl);
                        }

                    }
                }

            }

            if(!action.has("adUnitIds")) {
                Log.e(TAG, "failed to parse action 'impressions', 'adUnitIds' is missing");
            }

            JSONArray adUnitIds = action.getJSONArray("adUnitIds");
            List<String> adUnitsToUpdate = new ArrayList<>();

            for(int i = 0; i < adUnitIds.length(); i++) {
                adUnitsToUpdate.add(adUnitIds.getString(i));
            }

            mPromotionPage.updateAdUnitsImpressions(adUnitsToUpdate);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse action 'impressions', exception: " + e.getMessage());
        }
    }

    /**
     * Needs "adUnitId" plus either "productId" for a real-currency buy, or "itemId", "amount" and
     * "currencyId" for a virtual one. E.g.
     * {"adUnitId":"a","itemId":"sword","amount":50,"currencyId":"coins"} takes the virtual branch.
     * The page closes whether or not the data was complete.
     */
    protected void handleInAppPurchase(JSONObject action) {
        try {
            if(!action.has("adUnitId") || (!action.has("productId") && (!action.has("itemId") || !action.has("amount") || !action.has("currencyId")))) {
                Log.e(TAG, "action 'inAppPurchase' sent by skin had missing information. Will not execute.");
            }
            else {

                // A present "productId" takes priority, so an action carrying both sets of keys is
                // treated as real currency.
                boolean isRealCurrency = action.has("productId");

                JSONObject purchaseDetails = new JSONObject();
                purchaseDetails.put("Ad Unit Name", action.optString("adUnitName", "NA"));
                purchaseDetails.put("Promotion page impression ID", action.optString("promotionPageImpressionID", "NA"));
                purchaseDetails.put("purchaseCampaignID", mPromotionPage.getId() != null ? mPromotionPage.getId() : "NA");
                purchaseDetails.put("PSDK In app location", mLocation);
                purchaseDetails.put("sceneName", (mSceneName != null) ? mSceneName : "NA");
                purchaseDetails.put("currencyBalance", String.valueOf(mCurrencyBalance));
                purchaseDetails.put("purchaseType", isRealCurrency ? "RealCurrency" : "VirtualCurrency");
                purchaseDetails.put("productID", action.getString(isRealCurrency ? "productId" : "itemId"));
                if(!isRealCurrency) {
                    purchaseDetails.put("currencyID", action.optString("currencyId", "NA"));
                    // optInt gives -1 when "amount" is not a number; the same default is passed to
                    // the purchase call below.
                    purchaseDetails.put("currencyAmount", action.optInt("amount", -1));
                }

                // The cast requires the service manager's purchase service to implement
                // InAppPurchaseInternal. The details are handed over before the purchase call
                // starts.
                InAppPurchaseInternal internalInApp = (InAppPurchaseInternal)getInAppPurchase();
                internalInApp.preLoadPurchaseParams(purchaseDetails);

                if(isRealCurrency) {
                    mInAppDelegate.purchase(action.getString("productId"));
                } else {
                    mInAppDelegate.purchase(action.getString("itemId"), action.optInt("amount", -1), action.getString("currencyId"));
                }

                // The click is counted on the page model and reported to the delegate, using the
                // same ad unit id.
                mPromotionPage.onClicked(mLocation, action.getString("adUnitId"));
                mDelegate.onClicked(mLocation, action.getString("adUnitId"));
            }

            handleActionClose(null);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse action 'storeAppId', exception: " + e.getMessage());
        }
    }

    /**
     * "id", "link" and "adUnitId" are each optional. The store is opened when either an id or a
     * link is present, and the page closes in every case unless JSON parsing fails.
     */
    protected void handleActionClick(JSONObject action) {
        try {
            String storeAppId = null;
            String webUrl = null;
            String adUnitId = null;

            if(!action.has("id")) {
                Log.e(TAG, "missing 'id' in action 'click'");
            }
            else {
                storeAppId = action.getString("id");
            }

            if(!action.has("link")) {
                Log.e(TAG, "missing 'link' in action 'click'");
            }
            else {
                webUrl = action.getString("link");
            }

            if(!action.has("adUnitId")) {
                Log.e(TAG, "missing 'adUniId' in action 'click'");
            }
            else {
                adUnitId = action.getString("adUnitId");
            }

            if(webUrl != null || storeAppId != null) {
                Log.d(TAG, "onReceive appShelf link id: " + storeAppId + ", link: " + webUrl + ", adUnitId: " + adUnitId);
                AppLauncher appLauncher = new AppLauncher();
                // mStore and mActivity come from openUrl, so that call must come first.
                appLauncher.OpenAppImpl(mStore, storeAppId, webUrl, mActivity);
                mPromotionPage.onClicked(mLocation, adUnitId);
                mDelegate.onClicked(mLocation, adUnitId);
            }

            handleActionClose(null);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse action 'storeAppId', exception: " + e.getMessage());
        }
    }

    /**
     * Passes the formatted URL, location and page directory to the separate activity as extras,
     * with request code 100. SINGLE_TOP reuses that activity if it is already on top. The
     * listeners from start are not set up on this path.
     */
    protected void startOnNewActivity(String url, Activity activity, boolean setIdfa,  String location, Map<String, String> prices) {
        mIntent = new Intent(activity, PromotionPageWebViewActivity.class);

        String formattedUrl = formatUrl(url, activity, setIdfa, location, prices);

        mIntent.putExtra("com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.url", formattedUrl);
        mIntent.putExtra("com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.location", mLocation);

        // Same derivation as in openUrl, repeated here for the intent extra.
        mPromotionPageDir = url.substring(7, url.lastIndexOf("/"));
        mIntent.putExtra("com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.promotionPageDir", mPromotionPageDir);

        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(mIntent, 100);
    }

    /**
     * Appends parameters with "?", so the incoming URL must not already carry a query. Values are
     * not URL-encoded. Location is taken from mLocation, not the location argument.
     */
    protected String formatUrl(String url, Activity activity, boolean setIdfa, String location, Map<String, String> prices) {
        DisplayMetrics metrics = new DisplayMetrics();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Real metrics include system bars, so the size covers the full display on newer
            // platforms.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        StringBuilder strBuilder = new StringBuilder(url);
        strBuilder.append("?width=");
        // Pixels are converted to density-independent units, e.g. 1080 px at density 2.625 gives
        // 411.
        strBuilder.append((int)(metrics.widthPixels / metrics.density));
        strBuilder.append("&height=");
        strBuilder.append((int)(metrics.heightPixels / metrics.density));
        strBuilder.append("&");
        strBuilder.append(ServiceManager.PSDK_VERSION_KEY);
        strBuilder.append("=");
        strBuilder.append(ServiceManager.PSDK_VERSION_VALUE);
        strBuilder.append("&osVersion=");
        strBuilder.append(Build.VERSION.SDK_INT);
        strBuilder.append("&location=");
        strBuilder.append(mLocation);
        strBuilder.append("&sessionNumber=");
        strBuilder.append(ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
        strBuilder.append("&deviceModel=");
        strBuilder.append(Build.MODEL);
        strBuilder.append("&deviceLanguage=");
        strBuilder.append(Locale.getDefault().getDisplayLanguage());
        strBuilder.append("&psdkLanguage=");
        strBuilder.append(ServiceManager.instance().getLanguage());
        strBuilder.append("&gameTime=");
        // Total game time in milliseconds is turned into whole seconds, e.g. 125400 ms gives 125.
        strBuilder.append((int)(ServiceManager.instance().getPsdkTimeManager().getTotalGameTime() / 1000f));

        if(setIdfa) {
            strBuilder.append("&idfa=");
            strBuilder.append(Utils.getAdvertisingId());
        }

        String ttId = ServiceManager.instance().getUserData().getUserId();

        if(ttId != null) {
            strBuilder.append("&ttID=");
            strBuilder.append(ttId);
        } else {
            // A missing user id is sent as the literal "NA" so the page always gets the key.
            strBuilder.append("&ttID=NA");
        }

        // Each price becomes "price_<productId>=<price>". Scene name and balance are only sent
        // alongside prices, which limits them to purchase pages.
        if(prices != null && !prices.isEmpty()) {
            for (String productId : prices.keySet()) {
                strBuilder.append("&price_");
                strBuilder.append(productId);
                strBuilder.append("=");
                strBuilder.append(prices.get(productId));
            }
            if (mSceneName != null) {
                strBuilder.append("&sceneName=");
                strBuilder.append(mSceneName);
            }

            // -1 stands for no known balance and is left out.
            if (mCurrencyBalance != -1) {
                strBuilder.append("&currencyBalance=");
                strBuilder.append(mCurrencyBalance);
            }
        }


        return strBuilder.toString();
    }

    /**
     * Public close with no page data, so both analytics fields are "unknown".
     */
    public void closeWebView() {
        if(mActivity == null) {
            Log.e(TAG, "mActivity is null !");
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeWebViewOnUiThread("unknown", "unknown");
            }

        });
    }

    /**
     * Loads a blank page first to stop scripts and media, then clears cache and history, detaches
     * input, and removes the view. The delegate is notified and cleared only once, and the
     * duration and close events are logged only when a delegate was still set.
     */
    protected void closeWebViewOnUiThread(String scroll, String skinType)
    {
        if(mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.setOnKeyListener(null);
            mWebView.setFocusable(false);

            mMainLayer.removeView(mWebView);
            mWebView = null;
        }

        if(mDelegate != null) {
            mDelegate.onClosed(mLocation, this);
            mDelegate = null;

            ServiceManager.instance().getAnalytics().endLogEvent("TT Stand Usage / Duration",null);
            logAppShelfClose(scroll, skinType);
        }
    }

    /**
     * Logs the closing event with scroll and skin type; a JSON error only prints a stack trace.
     */
    protected void logAppShelfClose(String scroll, String skinType) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("Scroll", scroll);
            parameters.put("App Shelf Skin Type", skinType);
            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "AppShelf Closed", parameters, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The separate-activity path never assigns mWebView, so this only reflects a page shown in the
     * current window.
     */
    public boolean isDisplayed() {
        return mWebView != null;
    }

    public String getLocation() {
        return mLocation;
    }

    /**
     * Raw milliseconds, unlike the seconds sent in the URL.
     */
    protected long getGameTime() {
        return ServiceManager.instance().getPsdkTimeManager().getTotalGameTime();
    }

    protected InAppPurchase getInAppPurchase() {
        return ServiceManager.instance().getInAppPurchase();
    }

}
