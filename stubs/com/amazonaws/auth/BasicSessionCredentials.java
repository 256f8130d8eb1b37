// Stand-in for the AWS Android SDK's com.amazonaws.auth.BasicSessionCredentials (temporary session credentials).
package com.amazonaws.auth;

public class BasicSessionCredentials implements AWSCredentials {
    private final String mAccessKey;
    private final String mSecretKey;
    private final String mSessionToken;

    public BasicSessionCredentials(String accessKey, String secretKey, String sessionToken) {
        mAccessKey = accessKey;
        mSecretKey = secretKey;
        mSessionToken = sessionToken;
    }
}
