package com.privotec.publishingsdk.services;

/**
 * This is an interface to be implemented by external modules, allowing data flow
 * to and from the external module
 */
public interface ExternalConfigurationService {
    // Gets experiment group assaigned from the external confid service
    // for example: "One", "Two", "Three", or null if not supported/not found
    String getExperimentGroup();

    // Gets the Google PLay application licence Key, or null if not supported/not found
    String getGooglePlayLicenceKey();

    // gets from the external config service "buy me popup" enabled / disabled
    // use true if enabled, false if disabled or not found or service unsupported
    boolean isBuyMePopupEnabled();

    // gets from the external config service "rate me popup" enabled / disabled
    // use true if enabled, false if disabled or not found or service unsupported
    boolean isRateMePopupEnabled();
}
