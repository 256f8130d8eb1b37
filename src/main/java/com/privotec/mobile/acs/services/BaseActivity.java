/*
 * Base activity that declares the in-app purchase, messaging and logging hooks that subclasses
 * must supply. Its other hooks do nothing by default, and isForeground returns false;
 * AppRewardedAdsDelegate calls setOrientation after an ad closes.
 */
package com.privotec.mobile.acs.services;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {
    public abstract String getInAppKey();
    public abstract boolean isPurchasedImpl(String inAppId);
    public abstract void markInAppAsPurchasedImpl(String inAppId);
    public abstract void showMessageBox(final String message, final String title);
    public abstract void showInfoMessage(final String message, final String inAppKey, final String className);
    public abstract boolean isLogEnable();
    public abstract void log(String message);
    public abstract void purchase();
    public boolean isForeground() {
        return false;
    }
    public void onAppshelfClosed() { }
    public void handleNotification(Intent input, int retryCount) { }

    public void setOrientation() {}
}
