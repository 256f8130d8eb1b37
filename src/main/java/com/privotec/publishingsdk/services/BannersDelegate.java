/*
 * Callbacks for banner shown, hidden and failed, and configuration updates.
 */
package com.privotec.publishingsdk.services;

public interface BannersDelegate {
    void onBannerShown();
    void onBannerHidden();
    void onBannerFailed();
    void onBannerConfigurationUpdate();
}
