/*
 * Bridges the Android lifecycle of a Unity player activity to three receivers: an
 * ActivityProxyObjectHelper built in onCreate, the ServiceManager's app lifecycle manager, and the
 * Unity side through string messages. Most overrides call the superclass first and then pass the
 * same arguments to the helper. Pause, stop and destroy tell the lifecycle manager before the
 * superclass runs. Resume, start and back press send a Unity message after the superclass and
 * before the helper.
 */
package com.privotec.publishing.ttunity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.privotec.publishingsdk.core.ServiceManager;
import com.unity3d.player.UnityPlayerActivity;

public class TTUnityPlayerNativeActivity extends UnityPlayerActivity {

    private String TAG = "TTUnityPlayerNativeActivity";

    /**
     * Created in onCreate; every later override in this class forwards its callback to it.
     */
    private  ActivityProxyObjectHelper _proxyHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Failures while building the helper are caught and logged at info level, so the Unity
        // activity itself still finishes creating.
        try{
            _proxyHelper = new ActivityProxyObjectHelper(this);
            _proxyHelper.onCreate(savedInstanceState);
        }
        catch (Exception e)
        {
            Log.i(TAG,"Failed to create proxyHelper: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper is called regardless, but the lifecycle manager is reached only when both the
        // service manager and its lifecycle manager exist.
        _proxyHelper.onActivityResult(requestCode, resultCode, data);
        if (ServiceManager.instance() != null && ServiceManager.instance().getAppLifeCycleMgr() != null) {
            ServiceManager.instance().getAppLifeCycleMgr().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // setIntent replaces the activity's stored intent, so later getIntent calls return this
        // intent rather than the launch intent.
        setIntent(newIntent);
        _proxyHelper.onNewIntent(newIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unity hears about the resume before the helper does; if the service manager is not yet
        // initialized the message is dropped.
        unitySendMessage("OnNativeAndroidResume","");
        _proxyHelper.invokeZeroParameterMethod("onResume");
    }

    @Override
    protected void onPause() {
        // The lifecycle manager learns of the pause before the superclass pauses, and the helper
        // only afterwards.
        if (ServiceManager.instance() != null) {
            ServiceManager.instance().getAppLifeCycleMgr().onPaused();
        }
        super.onPause();
        _proxyHelper.invokeZeroParameterMethod("onPause");
    }

    @Override
    protected void onStart() {
        super.onStart();
        unitySendMessage("OnNativeAndroidStart","");
        _proxyHelper.invokeZeroParameterMethod("onStart");
    }

    @Override
    protected void onDestroy() {
        // Teardown order is lifecycle manager, then superclass, then helper, matching onPause and
        // onStop.
        if (ServiceManager.instance() != null) {
            ServiceManager.instance().getAppLifeCycleMgr().onDestroy();
        }
        super.onDestroy();
        _proxyHelper.invokeZeroParameterMethod("onDestroy");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        _proxyHelper.invokeZeroParameterMethod("onRestart");
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        unitySendMessage("OnNativeAndroidBackPressed","");
        _proxyHelper.invokeZeroParameterMethod("onBackPressed");
    }

    @Override
    protected void onStop() {
        if (ServiceManager.instance() != null) {
            ServiceManager.instance().getAppLifeCycleMgr().onStop();
        }
        super.onStop();
        _proxyHelper.invokeZeroParameterMethod("onStop");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The helper writes into outState before the superclass does, while restore runs the other
        // way round, superclass first and helper second.
        this._proxyHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        this._proxyHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        this._proxyHelper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        this._proxyHelper.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any value the helper returns is ignored; only the superclass decides whether the key
        // event counts as handled.
        this._proxyHelper.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        this._proxyHelper.onKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onTrimMemory(int level){
        super.onTrimMemory(level);
        this._proxyHelper.onTrimMemory(level);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
     {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this._proxyHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Logs every message, then forwards it through ServiceManager.unitySyncMessage. With no
     * service manager instance nothing is queued and only an error is logged, so an
     * OnNativeAndroidStart sent before initialization is lost.
     */
    private void unitySendMessage(String message, String data) {
        Log.d(this.TAG, "unitySendMessage:" + message + ":" + data);
        if(ServiceManager.instance() != null) {
            ServiceManager.instance().unitySyncMessage(message, data);
        }
        else {
            Log.e(this.TAG,  "unitySendMessage will not work until the psdk service manager is initiated");
        }
    }
}
