// Stand-in for Google Mobile Ads' RequestConfiguration (child-directed tag only).
package com.google.android.gms.ads;

public class RequestConfiguration {
    private final int mTagForChildDirectedTreatment;

    RequestConfiguration(int tagForChildDirectedTreatment) {
        mTagForChildDirectedTreatment = tagForChildDirectedTreatment;
    }

    public Builder toBuilder() {
        return new Builder().setTagForChildDirectedTreatment(mTagForChildDirectedTreatment);
    }

    public static class Builder {
        /**
         * Starts at 0, unlike Google's builder, which starts unspecified (-1).
         */
        private int mTag;

        public Builder setTagForChildDirectedTreatment(int tag) {
            mTag = tag;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(mTag);
        }
    }
}
