// Stand-in for the DeltaDNA SDK's NotInitialisedException (DDNA.instance() before DDNA.initialise()).
package com.deltadna.android.sdk.exceptions;

public class NotInitialisedException extends IllegalStateException {
    public NotInitialisedException(String message) {
        super(message);
    }
}
