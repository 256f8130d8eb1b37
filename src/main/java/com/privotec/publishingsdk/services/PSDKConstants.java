/*
 * Lowercase provider id strings, used as keys in ConsentInstructor's consent table, which
 * lowercases ids before lookup.
 */
package com.privotec.publishingsdk.services;

public class PSDKConstants {

    public class Providers {

        public static final String ADMOB_RV = "admob-rv";
        public static final String ADMOB = "admob";
        public static final String MOPUB_RV = "mopub-rv";
        public static final String MOPUB = "mopub";
        public static final String IRON_SOURCE = "ironsource";
        public static final String IRON_SOURCE_RV = "ironsource-rv";
        public static final String UNITYADS = "unity-ads";
        public static final String VUNGLE = "vungle";

        /**
         * These admob- ids have no entry in ConsentInstructor's table, so getAction returns BLOCK
         * for them.
         */
        public static final String ADMOB_MED_MOPUB = "admob-mopub";
        public static final String ADMOB_MED_IRONSOURCE = "admob-ironsource";
        public static final String ADMOB_MED_UNITYADS = "admob-unityads";
        public static final String ADMOB_MED_VUNGLE = "admob-vungle";
        public static final String ADMOB_MED_FACEBOOK = "admob-facebook";
    }
}
