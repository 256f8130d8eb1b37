/*
 * Shows a web page in a full-screen activity, placed and sized by screen percentages from the
 * launch intent, with an image close button placed the same way. onCreate builds the layout with
 * placeholder margins. The first gain of window focus, when the window size is known, sets the
 * real margins, installs the URL handler and loads the page. Links whose scheme is not web, data
 * or mail are passed with their query parameters to the native bridge, which decides whether to
 * close the view. The back key, the close button and a finish intent all finish the activity and
 * then notify native code with the intent's sound file.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.WebViewJniBridge;
import com.privotec.mobile.acs.services.WebViewService;
import com.privotec.mobile.acs.services.di.DI;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class WebViewActivity extends Activity {
    /**
     * Placeholder margin in pixels on each side of the web view, used until the real margins are
     * set on first focus.
     */
    public static final int WEB_VIEW_MARGIN = 20;

    @Inject
    UtilsService mUtilsService;
    @Inject
    WebViewService webViewService;

    /**
     * These views are static, so they are shared across instances: each onCreate replaces them
     * with views bound to the newest activity.
     */
    private static ImageButton imgButton;
    private static RelativeLayout relativeLayout;
    private static WebView contentWebView;

    /**
     * Guards the one-time layout and page load in onWindowFocusChanged; later focus gains return
     * early.
     */
    private boolean mWasInitialized = false;
    /**
     * Sound file name read from the intent on first focus and passed to native code on close; it
     * is empty until then.
     */
    private String mSoundFile = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("WebViewActivity", "onCreate: #" + hashCode());

        // The services are looked up from the root injector directly, since the platform, not the
        // injector, constructs activities.
        mUtilsService = DI.getRootInjector().getInstance(UtilsService.class);
        webViewService = DI.getRootInjector().getInstance(WebViewService.class);

        super.onCreate(savedInstanceState);

        // The layout must exist before the web view and button are added to it, and the button is
        // added last so it draws above the web view.
        initRelativeLayout();
        addWebViewToLayout();
        addImageButtonToLayout();

        setContentView(relativeLayout);
    }

    @Override
    protected void onStart() {
        Log.d("WebViewActivity", "onStart start: #" + hashCode());
        super.onStart();
        mUtilsService.hideSystemUI(getWindow());
        Log.d("WebViewActivity", "onStart end");
    }


    @Override
    protected void onResume() {
        Log.d("WebViewActivity", "onResume: #" + hashCode());
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("WebViewActivity", "onPause: #" + hashCode());
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d("WebViewActivity", "onStop: #" + hashCode());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("WebViewActivity", "onDestroy: #" + hashCode());
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("WebViewActivity", "onNewIntent: #" + hashCode());

        // Only an intent that carries finish=true has an effect; any other new intent is logged
        // and ignored, and the page stays shown.
        boolean shouldFinish = intent.getBooleanExtra("finish", false);
        if(shouldFinish) {
            Log.d("WebViewActivity", "onNewIntent: finish included: #" + hashCode());
            stopWebView();
        }
    }

    private void initRelativeLayout() {
        final RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(relativeLayoutParams);
    }

    private void addWebViewToLayout() {

        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentWebView = new WebView(this);

        // placeholder margins; the real margins are set once the window size is known
        webViewLayoutParams.bottomMargin = WEB_VIEW_MARGIN;
        webViewLayoutParams.topMargin = WEB_VIEW_MARGIN;
        webViewLayoutParams.leftMargin = WEB_VIEW_MARGIN;
        webViewLayoutParams.rightMargin = WEB_VIEW_MARGIN;

        // binding
        relativeLayout.addView(contentWebView, webViewLayoutParams);
    }

    private void addImageButtonToLayout() {

        // The button starts by filling the parent; on first focus its margins shrink it to exactly
        // the scaled bitmap size.
        RelativeLayout.LayoutParams imageButtonLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT);
        // by default, image button will be located in the bottom left of the screen. the real location will be set after resolve window size
        imageButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        imgButton = new ImageButton(this);

        // no background, so only the bitmap scaled with FIT_XY shows
        imgButton.setBackgroundDrawable(null);
        imgButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // A tap closes the view through the same path as the back key.
        imgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeActivity(v);
            }
        });

        // binding
        relativeLayout.addView(imgButton, imageButtonLayoutParams);
    }


    /**
     * Collects decoded, distinct query parameter names in order of first appearance. It splits the
     * raw query on '&' and each pair at its first '='. For example, a=1&b&a=2 yields a and b.
     * Opaque URIs such as mailto:x, and URIs with no query, give an empty set.
     */
    private Set<String> getQueryParameterNames(Uri uri) {
        if (uri.isOpaque()) {
            return Collections.emptySet();
        }

        String query = uri.getEncodedQuery();
        if (query == null) {
            return Collections.emptySet();
        }

        Set<String> names = new LinkedHashSet<>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;

            int separator = query.indexOf('=', start);
            // An '=' found past the current '&' belongs to a later pair, so a bare name such as b
            // in b&c=3 ends at the '&'.
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            names.add(Uri.decode(name));

            // Move past the next '&'.
            start = end + 1;
        } while (start < query.length());

        return Collections.unmodifiableSet(names);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d("WebViewActivity", "onWindowFocusChanged: #" + hashCode() + ", hasFocus=" + hasFocus + ", mWasInitialized=" + mWasInitialized);

        // Once the one-time setup is done, further focus gains do nothing; a focus loss fails all
        // three checks and also does nothing.
        if(hasFocus && mWasInitialized == true)
            return;

        if(hasFocus)
        {
            mUtilsService.hideSystemUI(getWindow());
        }

        if(hasFocus && mWasInitialized == false) {


            // web and data urls load in place; other schemes are handed to the native bridge
            contentWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    Log.d("WebViewActivity", "WVC url: " + url);

                    if(url.startsWith("data:")
                            || url.startsWith("https://") || url.startsWith("http://")) {

                        // Returning false lets the web view load the URL itself.
                        return false;

                    } else if(url.startsWith("mailto:")) {

                        // Mail links are consumed and nothing is opened.
                        return true;

                    } else {

                        Uri uri = Uri.parse(url);

                        Set<String> paramsNames = getQueryParameterNames(uri);

                        // These are parallel arrays, so keys[i] pairs with values[i].
                        // getQueryParameter returns only the first value of a repeated name, so
                        // a=1&a=2 sends key a with value 1.
                        String[] keys = new String[paramsNames.size()];
                        String[] values = new String[paramsNames.size()];

                        int i = 0;

                        for (String paramName : paramsNames) {
                            keys[i] = paramName;
                            values[i] = uri.getQueryParameter(keys[i]);
                            i++;
                        }

                        WebViewJniBridge webViewJniBridge = new WebViewJniBridge();
                        // The bridge decides from the scheme and the parameters whether this link
                        // closes the view; if it does not, the URL is loaded in place.
                        if (webViewJniBridge.shouldOverrideUrlLoading(uri.getScheme(), keys, values)) {

                            webViewService.removeIntent();

                            Log.d("WebViewActivity", "WVC shouldOverrideUrlLoading: " + uri.getScheme());

                            // The activity finishes before native code is told the view closed.
                            // The second argument is false only for the moreapps scheme, in any
                            // letter case, while the back key and the close button always pass
                            // true.
                            WebViewActivity.this.finish();

                            Log.d("WebViewActivity", "WVC finish");
                            webViewJniBridge.onWebViewClosed(mSoundFile, !uri.getScheme().equalsIgnoreCase("moreapps"));
                            Log.d("WebViewActivity", "WVC onWebViewClosed");

                        } else {

                            Log.d("WebViewActivity", "WVC loadUrl: " + url);
                            view.loadUrl(url);
                        }

                        // Both branches return true, so the web view never loads these URLs by
                        // itself.
                        return true;
                    }
                }
            });

            // resolve the window size to load the content in the webview and relative the position/size of other
            // ui elements
            float windowWidthInPixels = contentWebView.getRootView().getWidth();
            float windowHeightInPixels = contentWebView.getRootView().getHeight();

            WebViewJniBridge webViewJniBridge = new WebViewJniBridge();
            float designResolutionWidth = webViewJniBridge.getDesignResolutionWidth();
            float designResolutionHeight = webViewJniBridge.getDesignResolutionHeight();

            // These ratios scale design units to pixels and are used only to size the close
            // button; for example, a 1920x1080 window over a 960x540 design gives 2 on each axis.
            float widthRatio = windowWidthInPixels / designResolutionWidth;
            float heightRatio = windowHeightInPixels / designResolutionHeight;

            // Missing float extras read as 0; with all four web view values at 0, the margins
            // leave the web view no width or height.
            Bundle extras = getIntent().getExtras();
            String url = extras.getString("url");
            float webviewCenterXPerc = extras.getFloat("x");
            float webviewCenterYPerc = extras.getFloat("y");
            float webviewWidthPerc = extras.getFloat("width");
            float webviewHeightPerc = extras.getFloat("height");
            float closeBtnXPerc = extras.getFloat("closeBtnX");
            float closeBtnYPerc = extras.getFloat("closeBtnY");
            String closeBtnFilename = extras.getString("closeBtnFilename");
            mSoundFile  = extras.getString("closeBtnSoundFile");

            ViewGroup.MarginLayoutParams contentViewlayoutParams = (ViewGroup.MarginLayoutParams) contentWebView.getLayoutParams();

            // determine the marginLeft, marginBottom, marginRight and marginTop to load the webview with the content
            // in the center of the screen, width and height
            float marginLeftPerc = ((webviewCenterXPerc - webviewWidthPerc / 2));
            float marginBottomPerc = ((100 - webviewCenterYPerc - webviewHeightPerc / 2));
            float marginRightPerc = ((100 - webviewCenterXPerc - webviewWidthPerc / 2));
            float marginTopPerc = ((webviewCenterYPerc - webviewHeightPerc / 2));

            // setMargins takes left, top, right, bottom, so marginBottomPerc becomes the top
            // margin and marginTopPerc the bottom one, which makes y the centre's height above the
            // bottom edge. For example, x=50, y=70, width=80 and height=20 on 1920x1080 give left
            // 192, top 216, right 192 and bottom 648: a 1536x216 view centred 70% up.
            contentViewlayoutParams.setMargins(
                    (int) (marginLeftPerc * windowWidthInPixels / 100.0),
                    (int) (marginBottomPerc * windowHeightInPixels / 100.0),
                    (int) (marginRightPerc * windowWidthInPixels / 100.0),
                    (int) (marginTopPerc * windowHeightInPixels / 100.0));
            contentWebView.setLayoutParams(contentViewlayoutParams);

            RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
            // The file name is resolved to a path through the repository service; if decoding
            // fails, the button keeps its placeholder layout and shows no image.
            String closeBtnPath = repositoryService.resolveFilename(closeBtnFilename);
            Bitmap imgBitmap = BitmapFactory.decodeFile(closeBtnPath);
            imgButton.setImageBitmap(imgBitmap);
            if(imgBitmap == null) {
                Log.d("WebViewActivity", "closeBtn NULL: file=" + closeBtnFilename + ", path=" + closeBtnPath);
            } else {
                // determine the marginLeft, marginBottom, marginRight and marginTop to load the image button in the correct position of
                // the screen size
                ViewGroup.MarginLayoutParams buttonLayoutParams = (ViewGroup.MarginLayoutParams) imgButton.getLayoutParams();
                // The bitmap's pixel size is scaled by the design ratios, so the button keeps its
                // design size on any window.
                int closeBtnWidth = (int) (imgBitmap.getWidth() * widthRatio);
                int closeBtnHeight = (int) (imgBitmap.getHeight() * heightRatio);
                // The same left, top, right, bottom order applies: these margins leave an area
                // exactly the scaled bitmap size, centred closeBtnX% across and closeBtnY% up from
                // the bottom. For example, x=90 and y=90 with an 80x80 button on 1920x1080 give
                // left 1688, top 68, right 152 and bottom 932.
                buttonLayoutParams.setMargins(
                        (int) (closeBtnXPerc * windowWidthInPixels / 100.0 - closeBtnWidth / 2),
                        (int) ((100 - closeBtnYPerc) * windowHeightInPixels / 100.0 - closeBtnHeight / 2),
                        (int) ((100 - closeBtnXPerc) * windowWidthInPixels / 100.0 - closeBtnWidth / 2),
                        (int) (closeBtnYPerc * windowHeightInPixels / 100.0 - closeBtnHeight / 2));
                imgButton.setLayoutParams(buttonLayoutParams);
            }

            // Asks for a new layout pass so the changed margins take effect.
            contentWebView.getParent().requestLayout();

            Log.d("WebViewActivity", "loadUrl: " + url);
            contentWebView.loadUrl(url);

            mWasInitialized = true;
        }
    }

    @Override
    public void onBackPressed() {
        // The platform default is not called; the key closes through stopWebView so that native
        // code is notified.
        stopWebView();
    }


    public void closeActivity(View view) {
        stopWebView();
    }


    private void setWebViewOnLayout() {  }

    private void stopWebView() {
        // The activity finishes first and native code is notified second, with the sound file and
        // true; the page-driven close in the URL handler uses the same order.
        finish();
        WebViewJniBridge webViewJniBridge = new WebViewJniBridge();
        webViewJniBridge.onWebViewClosed(mSoundFile, true);

    }
}
