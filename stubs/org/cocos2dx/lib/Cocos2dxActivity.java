// Stand-in for the cocos2d-x engine's (forked) Cocos2dxActivity: holds the views and handler the game activity uses.
package org.cocos2dx.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.mobile.acs.services.BaseActivity;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.di.DI;

public abstract class Cocos2dxActivity extends BaseActivity {
    private static final String TAG = "Cocos2dxActivity";
    public static boolean LOG_ENABLE = false;
    private static Context sContext;

    protected FrameLayout mFramelayout;
    protected RelativeLayout mRelativeLayout;
    protected Cocos2dxGLSurfaceView mGLSurfaceView;
    protected Handler mHandler;

    public static Context getContext() {
        return sContext;
    }

    /**
     * In this stub, onCreate only places a new Cocos2dxGLSurfaceView in a FrameLayout. The
     * cocos2d-x Cocos2dxActivity's onCreate also loads the game's native libraries and gives the
     * view its Cocos2dxRenderer, and this stub does neither.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mHandler = new Handler();
        mFramelayout = new FrameLayout(this);
        mGLSurfaceView = onCreateView();
        mFramelayout.addView(mGLSurfaceView);
        setContentView(mFramelayout);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void initAds() {
        InAppPurchaseServiceBase purchases = DI.getRootInjector().getInstance(InAppPurchaseServiceBase.class);
        InAppPurchaseServiceBase.setInstance(purchases);
        purchases.init(this);
        purchases.start(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (InAppPurchaseServiceBase.getInstance() != null) {
            InAppPurchaseServiceBase.getInstance().activityResumes();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (InAppPurchaseServiceBase.getInstance() == null || !InAppPurchaseServiceBase.getInstance().activityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (InAppPurchaseServiceBase.getInstance() != null) {
            InAppPurchaseServiceBase.getInstance().destroy();
        }
        super.onDestroy();
    }

    public void handleAds() { }

    public void setState(int state) {
        Log.d(TAG, "setState " + state);
    }

    protected boolean isAppInBackGround() {
        return false;
    }

    @Override
    public String getInAppKey() {
        return null;
    }

    @Override
    public boolean isPurchasedImpl(String inAppId) {
        return InAppPurchaseServiceBase.getInstance().isPurchasedImpl(inAppId);
    }

    @Override
    public void markInAppAsPurchasedImpl(String inAppId) {
        InAppPurchaseServiceBase.getInstance().markInAppAsPurchasedImpl(inAppId);
    }

    @Override
    public void showMessageBox(String message, String title) {
        runOnUiThread(() -> new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show());
    }

    @Override
    public void showInfoMessage(String title, String message, String helpUrl) {
        showMessageBox(message, title);
    }

    @Override
    public boolean isLogEnable() {
        return LOG_ENABLE;
    }

    @Override
    public void log(String message) {
        Log.d(TAG, message);
    }

    @Override
    public void purchase() {
        runOnUiThread(() -> InAppPurchaseServiceBase.getInstance().purchaseImpl());
    }
}
