/*
 * Native methods that forward configuration readiness, SDK readiness and splash-screen progress to
 * native code.
 */
package com.privotec.mobile.services;

public class PSDKServicesWrapperJni {
    public native void onConfigurationReady();
    public native void onPSDKReady();
    public native void onSplashScreenAdded();
    public native void onSplashScreenDone();
}
