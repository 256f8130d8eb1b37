// Stand-in for the AWS Android SDK's com.amazonaws.AmazonClientException.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String message) {
        super(message);
    }
}
