/*
 * Shows house ads: a local HTML page from the app cache directory, rendered in a WebView sized to
 * the banner size picked for the orientation. reloadConfiguration sets the mode, and loadAd
 * prepares the WebView and the page path. show attaches the WebView to the container on the UI
 * thread and loads the page, and hide detaches it and loads about:blank. The page talks back by
 * navigating to privotec-scheme URLs, which become view analytics, impression pings or store
 * launches. The in-background flag, set by onPaused and onResume, suppresses those navigations and
 * the analytics, and a pending houseAds_new.json is swapped in on show and on hide.
 */
package com.privotec.publishingsdk.banners;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.EcpmProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseAdsService extends AdsService {
    /**
     * Values of mHouseAdsMode, set by reloadConfiguration; loadAd and show refuse to work in the
     * disable mode, and the touch listener blocks taps in the non-clickable mode.
     */
    private static final int HOUSE_ADS_MODE_ENABLE               = 0;
    private static final int HOUSE_ADS_MODE_DISABLE            = 1;
    private static final int HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE = 2;

    /**
     * Retries show after 500 ms while the WebView does not exist yet; hide cancels it.
     */
    private Timer mTimer;
    private WebView mWebView;
    /**
     * Page URL built by loadAd, with the banner size as query parameters, and loaded by
     * showOnUiThread.
     */
    private String mHouseAdsLocalPath;
    private final String mOrientation;
    /**
     * True between onPaused and onResume; read by the WebView client and by logAnalytics.
     */
    private Boolean mInBackground;

    /**
     * -1 means not yet computed; getWidth and getHeight compute both values on first use.
     */
    private int mAdWidth;
    private int mAdHeight;

    private int mHouseAdsMode;
    private EcpmProvider mEcpmProvider;
    private String mAdvertisingId;

    private final String mStore;
    private final PublishingSDKFileUtils mFileUtils;

    public HouseAdsService(final String store, final String orientation, final EcpmProvider ecpmProvider, final PublishingSDKAppInfo appInfo) {
        super();

        mAppInfo   = appInfo;
        mAdWidth   = -1;
        mAdHeight  = -1;
        // House ads count as ready from construction, while RealAdsService starts not ready and
        // waits for a provider callback.
        mAdReady=true;
        mStore     = store;
        TAG        = HouseAdsService.class.getSimpleName();
        mFileUtils = new PublishingSDKFileUtils();
        mOrientation = orientation;
        mInBackground = false;
        mEcpmProvider = ecpmProvider;
    }

    /**
     * Maps the size class from Utils.calculateBannerSize to dp dimensions; anything other than
     * medium or large gets the 320 x 50 default.
     */
    private void calculateAdSize() {
        Utils.BannerSize banersSize = Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation);
        switch(banersSize) {
            default: // 320 x 50
                mAdWidth = 320;
                mAdHeight = 50;
                break;
            case BannerSizeMedium: // 468 x 60
                mAdWidth = 468;
                mAdHeight = 60;
                break;
            case BannerSizeLarge: // 728 x 90
                mAdWidth = 728;
                mAdHeight = 90;
                break;
        }
    }

    private int getWidth() {
        if(mAdWidth == -1) {
            calculateAdSize();
        }

        return mAdWidth;
    }

    private int getHeight() {
        if(mAdHeight == -1) {
            calculateAdSize();
        }

        return mAdHeight;
    }

    @Override
    public void reloadConfiguration() {
        super.initBannerAds();

        // Missing or unrecognized values leave the mode enabled; matching ignores case, so DISABLE
        // also disables.
        mHouseAdsMode = HOUSE_ADS_MODE_ENABLE;
        final String houseAdsMode = mConfig.getString("houseAdsMode");
        if (houseAdsMode != null) {
            if (0 == houseAdsMode.compareToIgnoreCase("disable")) {
                mHouseAdsMode = HOUSE_ADS_MODE_DISABLE;
            }
            else if (0 == houseAdsMode.compareToIgnoreCase("enableNonClickable")) {
                mHouseAdsMode = HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE;
            }
        }
    }

    @Override
    public void requestNewAd() {

    }

    @Override
    public boolean loadAd() {
        Log.v(TAG, "banners: " + getClass().getSimpleName() + ".loadAd");

        // Disabled mode stops here without creating the WebView.
        if (HOUSE_ADS_MODE_DISABLE == mHouseAdsMode) {
            Log.v(TAG, "banners: " + getClass().getSimpleName() + ".loadAd return false (disable)");
            return false;
        }

        // The WebView is created once and reused; the settings and client below are reapplied on
        // every call.
        if (null == mWebView) {
            mWebView = new WebView(mAppInfo.getActivity());
        }

        // The page runs from a file URL, so JavaScript and file access from file URLs are enabled
        // while universal access stays off; caching is off, so an updated local page is read on
        // each load.
        mWebView.getSettings().setJavaScriptEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mWebView.getSettings().setBuiltInZoomControls(false);

        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Returning true consumes the touch, so in the non-clickable mode taps never reach
                // the page; otherwise the WebView handles them.
                return HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE == mHouseAdsMode;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);

                Log.v(TAG, "banners: HouseAdsService onBannerShown url: " + url);

                // The about:blank load done on hide, or after a failed attach, must not be
                // reported as a ready banner.
                if (0 != url.compareTo("about:blank")) {
                    mDelegate.onBannerReady(HouseAdsService.this);
                }
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                Log.v(TAG, "banners: HouseAdsService onBannerShown");
                // Any reported load error is passed to the delegate as a failed banner.
                mDelegate.onBannerFailed(HouseAdsService.this);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                final Uri uri = Uri.parse(url);

                // Returning true cancels the navigation, so while paused the page can neither
                // count views nor open the store.
                if (true == HouseAdsService.this.mInBackground) { // Ignore while in background
                    return true;
                }
                // Only privotec-scheme URLs are handled here; any other URL returns false, and the
                // WebView loads it itself.
                if (0 == uri.getScheme().compareTo("privotec")) {
                    Map<String, String> params = new HashMap<String, String>();
                    String[] matchs = url.split("\\?");

                    if (matchs.length > 1) {
                        String[] keys = matchs[1].split("&");
                        for (String key : keys) {
                            String[] temp = key.split("=");
                            try {
                                String keyParam = URLDecoder.decode(temp[0], "UTF-8");
                                String valueParam = "";
                                if (temp.length > 1) {
                                    valueParam = URLDecoder.decode(temp[1], "UTF-8");
                                }
                                params.put(keyParam, valueParam);
                            }
                            catch(UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    final String adId = params.get("id");
                    final String applicationLink = params.get("link");
                    final String viewParam = params.get("view");
                    final String impressionUrl = params.get("impressionUrl");

                    // A non-empty view parameter marks an impression: it logs the shown event and,
                    // if an impression URL is given, pings it, and it never opens the store.
                    if(viewParam != null && !viewParam.isEmpty()) {
                        try {
                            final JSONObject complexEventPayload = new JSONObject();
                            complexEventPayload.put("platform", "ANDROID");
                            complexEventPayload.put("adProvider", "houseads");
                            complexEventPayload.put("adProviderVersion", "NA");
                            complexEventPayload.put("adType", "BANNERS");
                            complexEventPayload.put("adStatus", "SHOWN");
                            complexEventPayload.put("rvShown", 0);
                            complexEventPayload.put("interShown",0);
                            complexEventPayload.put("bannerShown",0);
                            complexEventPayload.put("location", "NA");
                            complexEventPayload.put("psdkVersion", ServiceManager.PSDK_VERSION_VALUE);
                            complexEventPayload.put("ecpm", 0);

                            if (null != ServiceManager.instance().getAnalytics())
                                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adShow", complexEventPayload, false, true);
                        }
                        catch (final JSONException e)
                        {
                            Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" +  e.toString());
                        }

                        logAnalytics("House ads View", adId);

                        if (impressionUrl != null) {
                            // The impression ping runs on a new thread, so this callback returns
                            // without waiting for startDownload.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    sendAppsFlyerImpression(impressionUrl);
                                }
                            }).start();
                        }
                        return true;
                    }

                    // Without a view parameter the URL is a tap: it logs the click and opens the
                    // ad's app or store page using the id and link.
                    logAnalytics("House ads", adId);

                    final AppLauncher launcher = new AppLauncher();
                    launcher.OpenAppImpl(mStore, adId, applicationLink, mAppInfo.getActivity());

                    return true;
                }
                Log.v(TAG, "banners: " + getClass().getSimpleName() + ".loadAd return true");

                return false;
            }
        });

        mHouseAdsLocalPath = String.format("file://%sindex.html?height=%d&width=%d",
                                           String.format("%s/ttpsdk/houseAds/", mAppInfo.getCacheDir()),
                                           getHeight(), getWidth());

        return true;
    }

    private void sendAppsFlyerImpression(String impressionUrl) {
        Log.d(TAG, "sendAppsFlyerImpression url: " + impressionUrl);
        HttpConnector connector = new HttpConnector();
        String reply = connector.startDownload(impressionUrl);
        Log.d(TAG, "sendAppsFlyerImpression " + reply);
    }

    @Override
    public boolean show() {
        final String houseAdsPath = String.format("%s/ttpsdk/houseAds/",mAppInfo.getCacheDir());
        // Swaps in a downloaded houseAds_new.json by deleting the current file and renaming the
        // new one, before the page is loaded.
        if(mFileUtils.isFileExist(houseAdsPath+"houseAds_new.json")){
            mFileUtils.removeFile(houseAdsPath+"houseAds.json");
            mFileUtils.rename(houseAdsPath+"houseAds_new.json", houseAdsPath+"houseAds.json");
        }

        // When already shown, returns true without reattaching or reloading.
        if (true == mShown) {
            Log.v(TAG, "banners: " + getClass().getSimpleName() + ".show already shown");

            return true;
        }

        if (HOUSE_ADS_MODE_DISABLE == mHouseAdsMode) {
            Log.v(TAG, "banners: " + getClass().getSimpleName() + ".show return false (disable)");

            return false;
        }
        // loadAd has not created the WebView yet, so this retries in 500 ms on the UI thread,
        // replacing any pending retry, and reports true for now.
        if (null == mWebView) {
            if (null != mTimer) {
                mTimer.cancel();
            }

            Log.v(TAG, "banners: " + getClass().getSimpleName() + "show reschedule 500 mili");

            mTimer = new Timer();

            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show();
                        }
                    });
                }
            }, 500);

            return true;
        }

        // Attaching views needs the UI thread; when the work is posted, the return below gives
        // mShown as it was before the posted work runs.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            showOnUiThread();
        }
        else {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOnUiThread();
                }
            });
        }

        return mShown;
    }

    private void showOnUiThread() {
        // adAdViewToLayout decides success; on failure the WebView loads about:blank, which
        // onPageFinished ignores, so no ready callback fires.
        mShown = adAdViewToLayout(mWebView, getWidth(), getHeight());

        Log.v(TAG, "banners: " + getClass().getSimpleName() + ".show return: " + mShown);
        if (mShown) {
            mWebView.loadUrl(mHouseAdsLocalPath);
        }
        else {
            mWebView.loadUrl("about:blank");
        }
    }

    private void logAnalytics(final String key, final String value) {
        // No analytics are sent while in the background.
        if (true == mInBackground) {
            return;
        }

        try {
            JSONObject res = new JSONObject();
            res.put(key, value);

            // The event name is always House ads View; the key argument tells views and taps
            // apart.
            if (null != ServiceManager.instance().getAnalytics())
                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "House ads View", res, false, true);
        }
        catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hide() {
        // Cancels a pending show retry so it cannot reattach the banner after hiding.
        if (null != mTimer) {
            mTimer.cancel();
        }

        // Layout changes run on the UI thread whatever thread hide is called from.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideOnUiThread();
            }
        });
    }

    private void hideOnUiThread() {
        Log.v(TAG, "banners: " + getClass().getSimpleName() + ".hide");

        if (null != mWebView) {
            Log.v(TAG, "banners: " + getClass().getSimpleName() + ".hide mWebView != null");
            // Clearing cache and history and loading about:blank leaves the WebView empty; the
            // next show reloads the page.
            mWebView.clearCache(true);
            mWebView.clearHistory();

            if (null != mAdContainerLayout) {
                mAdContainerLayout.removeView(mWebView);

                // The blocking view is removed only if it belongs to this container.
                if (mBlockingView.getParent() == mAdContainerLayout ) {
                    Log.v(TAG, "banners: " + getClass().getSimpleName() + ".hide remove mBlockingView from layout");
                    mAdContainerLayout.removeView(mBlockingView);
                }
            }

            mWebView.loadUrl("about:blank");
        }

        // Cleared even when there is no WebView, so the next show tries to attach again.
        mShown = false;

        // The same file swap as in show, done on a background thread; failures are only printed.
        new Thread() { // replace new house ads json
            @Override
            public void run() {
                try {
                    final  String houseAdsPath = String.format("%s/ttpsdk/houseAds/",mAppInfo.getCacheDir());
                    if(mFileUtils.isFileExist(houseAdsPath+"houseAds_new.json")){
                        Log.d(TAG, "Replacing house ads json");
                        mFileUtils.removeFile(houseAdsPath+"houseAds.json");
                        mFileUtils.rename(houseAdsPath+"houseAds_new.json", houseAdsPath+"houseAds.json");
                    }
                }catch (final Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Called from outside when the app pauses; see mInBackground.
     */
    public void onPaused() {
        mInBackground = true;
    }

    public void onResume() {
        mInBackground = false;
    }
}
