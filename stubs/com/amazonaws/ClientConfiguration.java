// Stand-in for the AWS Android SDK's com.amazonaws.ClientConfiguration.
package com.amazonaws;

public class ClientConfiguration {
    private int mMaxErrorRetry;

    public ClientConfiguration withMaxErrorRetry(int maxErrorRetry) {
        mMaxErrorRetry = maxErrorRetry;
        return this;
    }
}
