/*
 * Callbacks reporting an ad request's completion or failure, and a banner tap.
 */
package com.privotec.publishingsdk.services;

public interface AdsProvidersDelegate {
    void requestCompleted();
    void requestFailed();
    void bannerTapped();
}
