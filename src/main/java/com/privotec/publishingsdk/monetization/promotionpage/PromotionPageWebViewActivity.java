/*
 * Reads the location, page directory and URL from intent extras and renders the page in a
 * full-screen WebView. Links with the privotec scheme are the page's channel back: their response
 * parameter goes to the location manager first, then each listed action is handled here, either
 * playing a sound through the promotion page's WebViewDelegate or finishing on close, click or
 * iap. A finished load or a load error is reported to the promotion page delegate as shown or
 * show-failed for the location.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.LocationMgrInternal;
import com.privotec.publishingsdk.services.WebViewDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The promotion page on its own screen, started by PromotionPageWebView.startOnNewActivity when openOnNewActivity is set.
public class PromotionPageWebViewActivity extends Activity {
    private static final String TAG = PromotionPageWebViewActivity.class.getSimpleName();
    /**
     * Prefix for the intent extra names; ".location", ".promotionPageDir" and ".url" are appended
     * to it, and the starter must use the same keys.
     */
    private static final String EXTRA = PromotionPageWebViewActivity.class.getName();

    private LocationMgrInternal mLocationMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String location = getIntent().getStringExtra(EXTRA + ".location");
        final String promotionPageDir = getIntent().getStringExtra(EXTRA + ".promotionPageDir");
        // The location manager must be a LocationMgrInternal and its promotion page delegate a
        // PromotionPageImpl, or these casts throw.
        mLocationMgr = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
        final WebViewDelegate webViewDelegate = ((PromotionPageImpl) mLocationMgr.promotionPageGetInternalDelegate()).mWebViewDelegate;

        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // With caching off, each open loads the page fresh. File access is on so a page in the
        // local directory can load its own files, while universal access from file URLs stays off.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (!"privotec".equals(uri.getScheme())) {
                    return false;
                }
                String response = uri.getQueryParameter("response");
                if (response == null) {
                    Log.d(TAG, "not action parameter: " + url);
                    return true;
                }
                // The manager receives the raw response before the local handling below reacts to
                // the same JSON.
                mLocationMgr.promotionPageWebViewParseResponse(response);
                try {
                    JSONArray actions = new JSONObject(response).getJSONArray("actions");
                    for (int i = 0; i < actions.length(); i++) {
                        String type = actions.getJSONObject(i).optString("type");
                        // Sound paths are resolved against the page directory, so dir /cache/promo
                        // with fileName tap.mp3 gives /cache/promo/tap.mp3.
                        if (type.equals("playSound") && webViewDelegate != null) {
                            webViewDelegate.onPlaySound(promotionPageDir + "/" + actions.getJSONObject(i).optString("fileName"));
                        } else if (type.equals("close") || type.equals("click") || type.equals("iap")) {
                            // finish does not stop the loop, so later actions in the same response
                            // still run.
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing actions array skips only the local handling; the
                    // manager has already received the response.
                    Log.d(TAG, "failed to parse response: " + response);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reports shown with this activity as the source object.
                mLocationMgr.promotionPageGetInternalDelegate().onShown(location, PromotionPageWebViewActivity.this);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Reports the failure before the default handling runs.
                mLocationMgr.promotionPageGetInternalDelegate().onShowFailed(location, PromotionPageWebViewActivity.this);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA + ".url"));
    }

    @Override
    public void onBackPressed() {
        ((PromotionPageImpl) mLocationMgr.promotionPageGetInternalDelegate()).mWebView.mClosedByBackButton = true;
        // The back-button flag is set before promotionPageCloseWebView is called, so it is already
        // true during that call.
        mLocationMgr.promotionPageCloseWebView();
        finish();
    }
}
