/*
 * Contract that each rewarded-ad provider implements: init hands it the shared
 * AdsProviderDelegate, configuration and Activity, update toggles it, showAd and isAdReady drive
 * playback, and onResume/onPaused forward lifecycle events.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public interface AdsProviderBridge {
    void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper configurationFetcher, Activity activity);
    void update(boolean enabled, String providerId);
    boolean showAd();
    boolean isAdReady();
    String getName();
    String getAdNetwork();
    void onResume(AppLifeCycleResumeState previousState);
    void onPaused();
}
