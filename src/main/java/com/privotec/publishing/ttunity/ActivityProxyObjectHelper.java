package com.privotec.publishing.ttunity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

// Forwards the activity's callbacks to the static methods of the classes that the manifest's meta-data names with the value "UnityPlayerActivityProxy".
public class ActivityProxyObjectHelper {

    private static final String TAG = "ActivityProxyObjectHelper";

    private final Activity _activity;
    private final List<Class<?>> _proxyClasses = new ArrayList<>();

    public ActivityProxyObjectHelper(Activity activity) {
        _activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        try {
            // Proxy classes are collected on every call and never cleared, so onCreate must run
            // once per helper or each proxy is called twice.
            Bundle metaData = _activity.getPackageManager().getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    // Matched on the value, ignoring case. The meta-data key must be the fully
                    // qualified class name.
                    if ("UnityPlayerActivityProxy".equalsIgnoreCase(String.valueOf(metaData.get(key)))) {
                        try {
                            _proxyClasses.add(Class.forName(key));
                        } catch (ClassNotFoundException e) {
                            // A missing class is logged and skipped. The other proxies still load.
                            Log.e(TAG, "onCreate: " + e.getMessage());
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // With no package info no proxies load, and the forwarded onCreate reaches none.
            Log.e(TAG, "onCreate: " + e.getMessage());
        }
        invoke("onCreate", new Class<?>[]{Bundle.class}, savedInstanceState);
    }

    /**
     * Only public static methods are found, by exact parameter types, so primitives must be given
     * as int.class or boolean.class. Calling an instance method with a null receiver throws, and
     * that is logged.
     */
    private void invoke(String methodName, Class<?>[] parameterTypes, Object... args) {
        for (Class<?> proxyClass : _proxyClasses) {
            try {
                proxyClass.getMethod(methodName, parameterTypes).invoke(null, args);
            } catch (NoSuchMethodException e) {
                // a proxy need not handle every callback
            } catch (Exception e) {
                // Exceptions thrown inside a proxy arrive wrapped in InvocationTargetException.
                Log.e(TAG, proxyClass.getName() + "." + methodName + ": " + e);
            }
        }
    }

    /**
     * The name must match the proxy's static method exactly, including case.
     */
    public void invokeZeroParameterMethod(String methodName) {
        invoke(methodName, new Class<?>[0]);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        invoke("onActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        invoke("onNewIntent", new Class<?>[]{Intent.class}, intent);
    }

    public void onSaveInstanceState(Bundle outState) {
        invoke("onSaveInstanceState", new Class<?>[]{Bundle.class}, outState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        invoke("onRestoreInstanceState", new Class<?>[]{Bundle.class}, savedInstanceState);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        invoke("onConfigurationChanged", new Class<?>[]{Configuration.class}, newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        invoke("onWindowFocusChanged", new Class<?>[]{boolean.class}, hasFocus);
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        invoke("onKeyDown", new Class<?>[]{int.class, KeyEvent.class}, keyCode, event);
    }

    public void onKeyUp(int keyCode, KeyEvent event) {
        invoke("onKeyUp", new Class<?>[]{int.class, KeyEvent.class}, keyCode, event);
    }

    public void onTrimMemory(int level) {
        invoke("onTrimMemory", new Class<?>[]{int.class}, level);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        invoke("onRequestPermissionsResult", new Class<?>[]{int.class, String[].class, int[].class}, requestCode, permissions, grantResults);
    }
}
