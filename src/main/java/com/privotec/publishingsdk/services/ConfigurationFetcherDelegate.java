/*
 * Callbacks for when a configuration fetch finishes and when connectivity changes.
 */
package com.privotec.publishingsdk.services;

public interface ConfigurationFetcherDelegate {

    void onConfigurationFetched (boolean fetchComplete);
    void onConnectivityChanged ();
}
