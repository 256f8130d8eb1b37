/*
 * Native methods that let Java ask native code whether to override a URL load, report that the web
 * view closed, and read the design resolution.
 */
package com.privotec.mobile.acs.services;

public class WebViewJniBridge {
    public native boolean shouldOverrideUrlLoading(String scheme, String[] keys, String[] values);
    public native void onWebViewClosed(String soundFile, boolean flag);
    public native float getDesignResolutionWidth();
    public native float getDesignResolutionHeight();
}
