/*
 * Configuration source contract: register configuration types and delegates, then read string or
 * map values by key, plus a placement list.
 */
package com.privotec.publishingsdk.services;

import java.util.Map;

public interface ConfigurationFetcher {
    void addConfigurationType (String type);
    void addConfigurationFetcherDelegate (ConfigurationFetcherDelegate delegate);
    String[] getVunglePlacments();
    String getString (String key);
    Map<String,Object> getDictionary (String key);
}
