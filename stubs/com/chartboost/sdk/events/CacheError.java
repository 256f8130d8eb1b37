// Stand-in for the Chartboost SDK cache error (com.chartboost.sdk.events.CacheError).
package com.chartboost.sdk.events;

public class CacheError {
    /**
     * Chartboost's Code has more values than NO_AD_FOUND.
     */
    public enum Code {
        NO_AD_FOUND(6);
        private final int errorCode;
        Code(int errorCode) { this.errorCode = errorCode; }
        public int getErrorCode() { return errorCode; }
    }

    private final Code code;

    public CacheError(Code code) { this.code = code; }

    public Code getCode() { return code; }
}
