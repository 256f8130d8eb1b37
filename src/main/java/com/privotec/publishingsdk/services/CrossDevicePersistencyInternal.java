/*
 * Internal hook that receives an entry after sign-in to Google Play services.
 */
package com.privotec.publishingsdk.services;

public interface CrossDevicePersistencyInternal {
    public void onSignedInToGooglePlayServices (Object entry);
}
