/*
 * Single callback signalling that configuration has finished loading.
 */
package com.privotec.publishingsdk.services;

public interface ConfigurationDelegate {
    void onConfigurationLoaded();
}
