// Stand-in for Google Mobile Ads' AdError.
package com.google.android.gms.ads;

public class AdError {
    private final int mCode;

    public AdError(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
