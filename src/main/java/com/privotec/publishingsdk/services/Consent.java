/*
 * Consent contract: read or set the consent type, forget the user, show privacy settings and
 * report the privacy web view.
 */
package com.privotec.publishingsdk.services;

public interface Consent {
    void forgetUser();

    ConsentType getConsent();

    boolean isPrivacyWebViewDisplayed();

    void setConsent(ConsentType consentType);

    void showPrivacySettings();
}
