/*
 * Native methods that tell native code about a rewarded ad's readiness, its showing and closing,
 * and whether to grant the reward.
 */
package com.privotec.mobile.acs.services;

public class RewardedAdsDelegateWrapperJni {
    public native void adIsReady();
    public native void adIsNotReady();
    public native void adWillShow();
    public native void adDidClose();
    public native void adShouldReward();
    public native void adShouldNotReward();
}
