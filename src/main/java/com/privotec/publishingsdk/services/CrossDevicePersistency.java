/*
 * Key-value store contract shared across devices: set and read objects by key, and take
 * store-change responses, with a local-or-remote choice for conflicts.
 */
package com.privotec.publishingsdk.services;

public interface CrossDevicePersistency {
    public enum ConflictResolutionResponse {
        LOCAL,
        REMOTE
    }

    boolean setObject(String key, Object value);
    Object objectForKey(String key);
    void onStoreChangeResponse(String response);
}
