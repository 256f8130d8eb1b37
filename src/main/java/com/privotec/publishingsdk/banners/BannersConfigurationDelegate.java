/*
 * Callback for listeners told when the banners configuration is updated.
 */
package com.privotec.publishingsdk.banners;

public interface BannersConfigurationDelegate {
    void onConfigurationUpdate();
}
