/*
 * Holds advertising-id info for one activity: the first getAdvertisingIdInfo call stores what the
 * client returns and registers a delegate that later replaces it. getId yields null until some
 * info has arrived.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.app.Activity;

import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;

public class AdInfoWrapper {

    private final Activity mActivity;
    private AdvertisingIdClient.AdInfo mAdInfo;

    public AdInfoWrapper(Activity activity) {
        mActivity = activity;
    }

    public void getAdvertisingIdInfo() {
        if (mAdInfo == null) {
            // Only fetches while nothing is held, so repeated calls don't register more delegates
            // once info exists.
            mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity, new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
                @Override
                public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo) {
                    mAdInfo = adInfo;
                }
            });
        }

    }

    public String getId() {
        String id = null;
        if (mAdInfo != null)
            id = mAdInfo.getId();
        return id;
    }
}
