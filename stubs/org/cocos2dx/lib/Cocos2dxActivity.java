// Stand-in for the cocos2d-x engine's (forked) Cocos2dxActivity: holds the views and handler the game activity uses.
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.mobile.acs.services.BaseActivity;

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

    public void initAds() { }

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
        Log.d(TAG, "isPurchasedImpl " + inAppId);
        return false;
    }

    @Override
    public void markInAppAsPurchasedImpl(String inAppId) {
        Log.d(TAG, "markInAppAsPurchasedImpl " + inAppId);
    }

    @Override
    public void showMessageBox(String message, String title) {
        Log.d(TAG, "showMessageBox " + title + ": " + message);
    }

    @Override
    public void showInfoMessage(String message, String inAppKey, String className) {
        Log.d(TAG, "showInfoMessage " + message);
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
        Log.d(TAG, "purchase");
    }
}
