package com.privotec.publishingsdk.monetization.appshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WebViewService extends BroadcastReceiver
{
    private static LocationInternalDelegate mDelegate;
    private static WebViewDelegate mWebViewDelegate;

    private static Activity mActivity;
    private WebView mWebView;
    private ViewGroup mMainLayer;
    /**
     * Non-null only while the shelf runs in its own activity, in which case closeWebView does
     * nothing.
     */
    private static Intent mIntent;

    /**
     * Directory of the shelf page, used to build sound file paths.
     */
    private static String mAppshelfDir;
    private static String mStore;

    /**
     * Set only by the back key in the overlay, and never reset for this instance.
     */
    private boolean mClosedByBackButton;

    private static final String TAG = WebViewService.class.getSimpleName();

    /**
     * Leaves the static state as set by the opening instance, so broadcasts are handled against
     * it.
     */
    public WebViewService(){
    }
    public WebViewService(LocationInternalDelegate delegate, WebViewDelegate webViewDelegate){
        mDelegate = delegate;
        mClosedByBackButton = false;
        mWebViewDelegate = webViewDelegate;
    }

    public void openWebViewWithUrl(final String url, final Activity activity, String store, boolean supportMultipleActivities)
    {
        mStore = store;
        mActivity = activity;

        mAppshelfDir = url.substring("file://".length() , url.lastIndexOf("/"));

        if(supportMultipleActivities)
        {
            startAppShelfOnNewActivity(url, activity);
        }
        else
        {
            startAppShelf(url, activity);
        }

        // The same event name is passed to endLogEvent when the shelf closes by link, close button
        // or back key.
        ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "Application Shelf Usage / Duration",null, true);
    }

    // New activity
    private void startAppShelfOnNewActivity(String url, Activity activity){
        // The activity receives the formatted URL and the shelf directory as extras, and its
        // events come back as broadcasts to onReceive.
        mIntent = new Intent (activity, WebViewActivity.class);
        StringBuilder formatedUrl = formatAppShelfUrl(url, activity);
        mIntent.putExtra("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.url", formatedUrl.toString());
        mAppshelfDir = url.substring("file://".length() , url.lastIndexOf("/"));
        mIntent.putExtra("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.appShelfDir", mAppshelfDir);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(mIntent, 100);
    }

    // Add a webview child to current activity
    private void startAppShelf(String url, Activity activity){
        mWebView = new WebView(activity);

        // Without the cache, each opening reloads the page files from disk.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            // Lets the local page reach sibling files and other origins. These setters exist only
            // from API 16.
            mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // The WebView is added to the decor root, so it covers the whole window, system decor
        // included.
        mMainLayer = ((ViewGroup)activity.getWindow().getDecorView().getRootView());

        if(mMainLayer == null)
        {
            return;
        }

        mMainLayer.addView(mWebView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returns true only for the "privotec" scheme, so those URLs act as commands and
                // never load. Any other URL loads normally.
                boolean pageLoaded = false;
                Uri uri = Uri.parse(url);

                if (uri.getScheme().compareTo("privotec") == 0)
                {
                    pageLoaded = true;

                    Map<String, String> params = new HashMap<String, String> ();
                    String [] pairs = url.split("\\?");
                    if (pairs.length > 1)
                    {
                        pairs = pairs[1].split("&");

                        for (String pair : pairs) {
                            String[] vals = pair.split("=");
                            try {

                                String key = URLDecoder.decode(vals[0], "UTF-8");
                                String value = "";
                                if(vals.length > 1)
                                    value = URLDecoder.decode(vals[1], "UTF-8");
                                params.put(key, value);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (url.startsWith("privotec://appshelf"))
                    {
                        closeByHtml(params);
                    }
                    else if(url.startsWith("privotec://playSound"))
                    {
                        String soundFile = params.get("soundFile");
                        if(soundFile != null && soundFile.length() != 0)
                        {
                            if(mWebViewDelegate != null)
                            {
                                // With the directory "/sdcard/shelf" and soundFile "tap.mp3", the
                                // delegate gets "/sdcard/shelf/tap.mp3".
                                mWebViewDelegate.onPlaySound(mAppshelfDir + "/" + soundFile);
                            }
                        }
                    }
                    else if(url.startsWith("privotec://startAnimationEnded"))
                    {
                        if(mWebViewDelegate != null)
                        {
                            mWebViewDelegate.onStartAnimationEnded();
                        }
                    }
                    else if (url.startsWith("privotec://analytics"))
                    {
                        String eventName = params.get("event_name");
                        if(eventName != null && eventName.length() != 0) {
                            // Removed so the remaining query pairs become the event's parameters.
                            params.remove("event_name");
                            JSONObject jsonParams = new JSONObject(params);
                            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, eventName, jsonParams, false);
                        }
                    }
                    else
                    {
                        Log.d(TAG, "unknown url: " + url);
                    }
                }
                return pageLoaded;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Passes this WebViewClient as the second argument. onShown can fire again for
                // later page loads, such as the blank page loaded on close.
                if(mDelegate != null)
                    mDelegate.onShown(null, this);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(mDelegate != null)
                    mDelegate.onShowFailed(null, null);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Back key events are consumed and close the shelf, and all other keys pass
                // through to the WebView.
                boolean isBackPressed = false;
                if(KeyEvent.KEYCODE_BACK == event.getKeyCode())
                {
                    isBackPressed = true;
                    closeByBackPress();
                }
                return isBackPressed;
            }
        });

        StringBuilder formatedUrl = formatAppShelfUrl(url, activity);
        mWebView.loadUrl(formatedUrl.toString());
        mWebView.requestFocus();
    }

    /**
     * Appends the screen size in dp and a fixed SDK version as a query string. For example,
     * 1080x1920 px at density 3.0 gives "?width=360&height=640&psdk_version=...". From API 17 real
     * metrics include system bar areas.
     */
    private StringBuilder formatAppShelfUrl(String url, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        }else{
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        StringBuilder paramUrl = new StringBuilder(url);
        paramUrl.append("?width=").append((int) (metrics.widthPixels / metrics.density))
                .append("&").append("height=").append((int) (metrics.heightPixels / metrics.density))
                .append("&").append("psdk_version").append("=").append("3.5.590");
        return paramUrl;
    }

   /**
    * A missing "close" parameter means an app was tapped: onClicked fires, the app opens and both
    * open and close are logged. With "close" present, only the close is logged. Clearing mIntent
    * first lets closeWebView run in activity mode too, where mWebView is null and only onClosed
    * fires.
    */
   private void closeByHtml(Map<String, String> params){
        String close = params.get("close");
        if(close == null)
        {
            mDelegate.onClicked(null,null);
        }
        mIntent = null;
        closeWebView();

        String scroll = params.get("scroll");
        String skinType = params.get("skinType");

        if(close != null)
        {
            ServiceManager.instance().getAnalytics().endLogEvent("Application Shelf Usage / Duration", null);

            logAppShelfClose(scroll, skinType);
        }
        else {
            String appId = params.get("id");
            String link = params.get("link");
            String appName = params.get("appName");
            String appNumber = params.get("appNumber");
            String totalappsCount = params.get("totalAppsCount");
            String promoType = params.get("promoBoxType");


            Log.d(TAG, "onReceive appShelf link id: " + appId + ", link: " + link + ", appName: "+ appName + ", appNumber: "+appNumber+", scroll: "+scroll);

            AppLauncher appLauncher = new AppLauncher();
            // Opens the tapped app through the store chosen when the shelf was opened, from the
            // opening activity.
            appLauncher.OpenAppImpl(mStore, appId, link, mActivity);

            ServiceManager.instance().getAnalytics().endLogEvent("Application Shelf Usage / Duration", null);

            logAppOpen(appName, appNumber, totalappsCount, promoType, skinType);
            logAppShelfClose(scroll, skinType);
        }
    }

    /**
     * Back-key closing has no scroll or skin data from the page, so "unknown" is logged for both.
     */
    private void closeByBackPress(){
        mClosedByBackButton = true;

        ServiceManager.instance().getAnalytics().endLogEvent("Application Shelf Usage / Duration", null);
        logAppShelfClose("unknown", "unknown");

        closeWebView();
    }

    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }

    /**
     * Skipped while mIntent is set, and otherwise posted to the UI thread because it changes
     * views.
     */
    public void closeWebView()
    {
        if(mIntent == null)
        {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeWebViewOnUiThread();
                }
            });
        }
    }

    private void closeWebViewOnUiThread()
    {
        if(mWebView != null) {
            // The blank page, cache clear and history clear leave nothing of the shelf in the
            // WebView before it is detached.
            mWebView.loadUrl("about:blank");
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.setOnKeyListener(null);
            mWebView.setFocusable(false);
            mMainLayer.removeView(mWebView);
            mWebView = null;
        }
        if(mDelegate != null)
        {
            mDelegate.onClosed(null, null);
            // Cleared after onClosed, so later page or broadcast callbacks reach no delegate until
            // a new instance sets one.
            mDelegate = null;
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so missing page parameters are left out of
     * the event.
     */
    private void logAppOpen(String appName, String appNumber, String totalappsCount, String promoType, String skinType) {
        try {
            JSONObject appParameters = new JSONObject();
            appParameters.put("App Name",appName);
            appParameters.put("App Number",appNumber);
            appParameters.put("Total Apps Count",totalappsCount);
            appParameters.put("Promo Box Type",promoType);
            appParameters.put("App Shelf Skin Type",skinType);

            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "Application Shelf - Open App", appParameters, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void logAppShelfClose(String scroll, String skinType) {

        try {
            JSONObject params = new JSONObject();

            params.put("Scroll",scroll);
            params.put("App Shelf Skin Type",skinType);

            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "AppShelf Closed", params, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only broadcasts whose "processId" extra equals this process id are handled. Any action other
     * than show, play-sound or animation-ended is treated as a close or click: its extras are
     * copied under the keys that closeByHtml reads.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        int targetProcessId = Integer.parseInt(extras.getString("processId"));

        int currentProcessId = android.os.Process.myPid();

        if(targetProcessId == currentProcessId)
        {
            if(intent.getAction().compareTo("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_SHOW") == 0)
            {
                mDelegate.onShown(null,null);
            }
            else if(intent.getAction().compareTo("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_PLAY_SOUND") == 0)
            {
                String soundFile = intent.getExtras().getString("soundFile");
                if(soundFile != null && soundFile.length() != 0)
                {
                    if(mWebViewDelegate != null)
                    {
                        mWebViewDelegate.onPlaySound(mAppshelfDir + "/" + soundFile);
                    }
                }
            }
            else if(intent.getAction().compareTo("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_START_ANIMATION_ENDED") == 0)
            {
                if(mWebViewDelegate != null)
                {
                    mWebViewDelegate.onStartAnimationEnded();
                }
            }
            else
            {
                Map<String, String> params = new HashMap<String, String> ();

                params.put("close", extras.getString("close"));
                params.put("skinType", extras.getString("skinType"));
                params.put("scroll", extras.getString("scroll"));
                params.put("id", extras.getString("id"));
                params.put("link", extras.getString("link"));
                params.put("appName", extras.getString("appName"));
                params.put("appNumber", extras.getString("appNumber"));
                params.put("totalAppsCount", extras.getString("totalAppsCount"));
                params.put("promoBoxType", extras.getString("promoBoxType"));

                closeByHtml(params);
            }
        }
    }
}
