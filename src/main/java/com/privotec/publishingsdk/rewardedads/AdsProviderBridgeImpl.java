/*
 * Base for provider bridges that keeps an enabled flag mirrored into the ProvidersDelegate and
 * reports readiness to AdsProviderDelegate when that flag flips; subclasses supply credential
 * checks and raw readiness.
 */
package com.privotec.publishingsdk.rewardedads;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public abstract class AdsProviderBridgeImpl implements AdsProviderBridge {
    protected ProvidersDelegate mProviderDelegate;
    public String mName;
    public boolean mEnabled = false;

    abstract public boolean validateCredentials(ConfigurationFetcherHelper configurationFetcher);
    abstract public boolean internalIsAdReady();

    @Override
    public void update(boolean enable, String providerName) {

        // Acts only on a change of state, so repeated calls with the same flag send nothing;
        // mProviderDelegate and its mDelegate must be set before the first call.
        if (enable && !mEnabled){
            mProviderDelegate.mEnabled = true;
            if (internalIsAdReady()) {
                mProviderDelegate.mDelegate.adIsReady(providerName);
            }
            mEnabled = true;
        } else if (!enable && mEnabled){
            if (internalIsAdReady()) {
                mProviderDelegate.mDelegate.adIsNotReady(providerName);
            }
            mEnabled = false;
            mProviderDelegate.mEnabled = false;
        }
    }

    public String getAdNetwork() {
        return null;
    }
}
