/*
 * Listener with three callbacks: configuration ready, SDK ready, and the remote consent form type.
 */
package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.services.ConsentFormType;

public interface StartupDelegate {
    void onConfigurationReady();
    void onPSDKReady();
    void onRemoteConsentModeReady(ConsentFormType consentFormType);
}
