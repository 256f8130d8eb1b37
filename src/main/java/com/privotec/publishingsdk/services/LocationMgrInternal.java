/*
 * Extends LocationMgr with internal hooks: a readiness check that skips SDK readiness, SDK ready
 * and not-ready notices, a rewarded-ad-shown notice, and promotion page web view handling.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

public interface LocationMgrInternal extends LocationMgr {
    public long isLocationReadyIgnorePsdkReadyness(String locationName);
    public void onPsdkReady();
    public void onPsdkNotReady();

    public void rewardedAdWasShown();
    // promotion page specific
    public void promotionPageWebViewParseResponse (String response);
    public LocationInternalDelegate promotionPageGetInternalDelegate ();
    public void promotionPageCloseWebView();
}
