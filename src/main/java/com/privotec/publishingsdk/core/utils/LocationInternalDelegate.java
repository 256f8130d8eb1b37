/*
 * Callbacks by which a source reports load, load failure, show, show failure, close and click for
 * a named location, passing itself as source.
 */
package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface LocationInternalDelegate {
    void onLocationLoaded(String location, Object source);
    void onLocationFailed(String location, PublishingSDKErrors error, Object source);
    void onShown(String location, Object source);
    void onShowFailed(String location, Object source);
    void onClosed(String location, Object source);
    void onClicked(String location, Object source);
}
