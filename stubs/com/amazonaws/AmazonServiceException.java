// Stand-in for the AWS Android SDK's com.amazonaws.AmazonServiceException (an error answered by the service).
package com.amazonaws;

public class AmazonServiceException extends AmazonClientException {
    /**
     * Message only here; the SDK's class also holds an error code.
     */
    public AmazonServiceException(String message) {
        super(message);
    }
}
