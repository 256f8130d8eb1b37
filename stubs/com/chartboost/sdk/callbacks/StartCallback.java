// Stand-in for the Chartboost SDK start callback (com.chartboost.sdk.callbacks.StartCallback).
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.StartError;

public interface StartCallback {
    void onStartCompleted(StartError error);
}
