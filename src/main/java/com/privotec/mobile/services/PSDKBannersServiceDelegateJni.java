/*
 * Native methods that forward banner shown, hidden, failed and configuration-update events to
 * native code.
 */
package com.privotec.mobile.services;

public class PSDKBannersServiceDelegateJni {
    public native void onBannerShown();
    public native void onBannerHidden();
    public native void onBannerFailed();
    public native void onBannerConfigurationUpdate();
}
