// Stand-in for the DeltaDNA SDK's EngageListener (answer of an engagement request).
package com.deltadna.android.sdk.listeners;

import com.deltadna.android.sdk.Engagement;

public interface EngageListener<E extends Engagement> {
    void onCompleted(E engagement);
    void onError(Throwable t);
}
