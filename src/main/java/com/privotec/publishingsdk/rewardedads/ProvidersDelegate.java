/*
 * Holds one provider's enabled flag and the AdsProviderDelegate it reports readiness to.
 */
package com.privotec.publishingsdk.rewardedads;

public abstract class ProvidersDelegate {
    public boolean mEnabled=false;
    public AdsProviderDelegate mDelegate = null;
}
