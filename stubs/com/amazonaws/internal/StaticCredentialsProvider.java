// Stand-in for the AWS Android SDK's com.amazonaws.internal.StaticCredentialsProvider.
package com.amazonaws.internal;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

/**
 * Has no getCredentials, unlike the AWS SDK.
 */
public class StaticCredentialsProvider implements AWSCredentialsProvider {
    private final AWSCredentials mCredentials;

    public StaticCredentialsProvider(AWSCredentials credentials) {
        mCredentials = credentials;
    }
}
