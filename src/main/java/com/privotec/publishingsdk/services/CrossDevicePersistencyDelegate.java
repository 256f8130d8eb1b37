package com.privotec.publishingsdk.services;

/**
 * interface with Cross Device persistency service
 */

public interface CrossDevicePersistencyDelegate {
    /**
     * Both callbacks receive the affected keys as an array.
     */
    void onUpdate(String[] keys);
    void onStoreChangeReasonKey(String[] keys, long reason);
}
