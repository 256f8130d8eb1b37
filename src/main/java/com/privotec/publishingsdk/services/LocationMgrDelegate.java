package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

/**
 * onLocationFailed carries a PublishingSDKErrors value, while the other per-location callbacks
 * carry a long loadOption.
 */
public interface LocationMgrDelegate {

    public enum Action {
        IN_APP_PURCHASE,
    }

    void onConfigurationLoaded();

    // for both internal and external service
    // onShow → onClose - Campaign shown and closed after some playing time
    // onShow → onShowFailed - Campaign shown and closed immediately (error)
    // onLocationLoaded → onShowFailed – Campaign never shown (failed to show)


    // will be called after location is ready and waiting to be shown
    // option for load with error can happen for internal campaigns
    void onLocationLoaded(String location, long loadOption);

    // this is to be called when the campaign has shown successfully
    void onShown(String location, long loadOption);

    // this is to be called on failure with show.
    void onShowFailed(String location, long loadOption);

    // might happen due to config loading error, or
    // campaign load error
    void onLocationFailed(String location, PublishingSDKErrors error);

    // this is to be called on close event
    void onClosed(String location, long loadOption);
}
