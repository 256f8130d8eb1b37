/*
 * Defines the SDK's numeric error codes, each paired with a readable description. Codes are built
 * from a core base, then a base per subsystem, then a small offset from that subsystem's base.
 * Runtime config, dynamic app expansion, promotion page, chartboost, interstitial and LocationMgr
 * each get their own range. For example, PSDK_RUNTIME_CONFIG_DOWNLOADING_ERROR is 0x01000000 +
 * 0x0100 + 3, which is 0x01000103 (16777475). Callers read a constant's number with getCode() and
 * its text with getDescription().
 */
package com.privotec.publishingsdk.core;

public enum PublishingSDKErrors {
    /**
     * Zero is kept for success, so no failure code may use it.
     */
    PSDK_NO_ERROR (0,                                                                   "publishing sdk core, no error"),
    /**
     * Every other code is an offset from this value, so each one has 0x01000000 set.
     */
    PSDK_CORE_BASE_ERROR (0x01000000,                                                   "publishing sdk core, base error"),

    /**
     * Each subsystem base must be declared above the constants that read its getCode(), because
     * Java rejects a forward reference to a later enum constant in these arguments.
     */
    PSDK_RUNTIME_CONFIG_BASE_ERROR                          (PSDK_CORE_BASE_ERROR.getCode() + 0x0100,   "publishing sdk runtime config, base error"),
    PSDK_RUNTIME_CONFIG_UKNOWN_ERROR                        (PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 0, "unknown exception caught"),
    PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR               (PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 1, "RuntimeConfig class wasn't initialize"),
    PSDK_RUNTIME_CONFIG_DOWNLOADING_ERROR                   (PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 3, "RuntimeConfig call to runConfig() not allowed whilst in 'downloading' state"),
    PSDK_RUNTIME_CONFIG_INSTALLING_ERROR                    (PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 4, "RuntimeConfig call to runConfig() not allowed whilst in 'installing' state"),
    PSDK_RUNTIME_CONFIG_FAILED_TO_READ_LOCAL_VERSION_ERROR  (PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 5, "RuntimeConfig failed to read the current installed gld version"),
    PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_GLD_CONFIG_FILE_ERROR    (PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 6, "RuntimeConfig failed to download the configuration file gld.json"),
    PSDK_RUNTIME_CONFIG_FAILED_TO_PARSE_GLD_CONFIG_FILE_ERROR       (PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 7, "RuntimeConfig failed to parse the configuration file gld.json"),
    PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR           (PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 8, "RuntimeConfig the configuration file gld.json is missing key"),
    PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_BUNDLE_ERROR             (PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 9, "RuntimeConfig failed to download bundle zip file"),
    PSDK_RUNTIME_CONFIG_FAILED_TO_UNZIP_BUNDLE_ERROR                (PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 10, "RuntimeConfig failed to unzip bundle zip file"),

    /**
     * This range covers 0x01000140 to 0x0100015F. An offset of 0x20 or more from this base would
     * reach PSDK_PROMOTION_PAGE_BASE_ERROR's code.
     */
    PSDK_DYNAPPEX_BASE_ERROR                                (PSDK_CORE_BASE_ERROR.getCode() + 0x0140,   "publishing sdk dynamic app expansion, base error"),
    PSDK_ADYNAPPEX_UKNOWN_ERROR                             (PSDK_DYNAPPEX_BASE_ERROR.getCode() + 0, "unknown exception caught"),
    PSDK_DYNAPPEX_FAILED_TO_DOWNLOAD_ERROR                  (PSDK_DYNAPPEX_BASE_ERROR.getCode() + 1, "DynamicAppExpansion failed to download"),
    PSDK_DYNAPPEX_FAILED_TO_PARSE_MAIN_JSON_ERROR           (PSDK_DYNAPPEX_BASE_ERROR.getCode() + 2, "DynamicAppExpansion failed to parse expansion.json"),

    /**
     * No constant uses offset 0 of this base, so the base code itself stands only for the range.
     */
    PSDK_PROMOTION_PAGE_BASE_ERROR                              (PSDK_CORE_BASE_ERROR.getCode() + 0x0160,   "publishing sdk promotion page, base error"),
    PSDK_PROMOTION_PAGE_NO_INTERNET_CONNECTION_ERROR            (PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 1, "publishing promotion page not connected to the internet."),
    PSDK_PROMOTION_PAGE_MIN_AD_UNIT_ERROR                       (PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 2, "publishing promotion page failed to download minimum AdUnits for type"),
    PSDK_PROMOTION_PAGE_FAILED_TO_DOWNLOAD_CREATIVESET_ERROR    (PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 3, "publishing promotion page failed to download creative set"),
    PSDK_PROMOTION_PAGE_FAILED_TO_DOWNLOAD_JSON_ERROR           (PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 4, "publishing promotion page failed to download json"),
    PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR               (PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 5, "publishing promotion page invalid json"),
    PSDK_PROMOTION_PAGE_USED_ERROR                              (PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 6, "publishing promotion was used"),
    PSDK_PROMOTION_PAGE_OBSOLETE_ERROR                          (PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 7, "publishing promotion location is obsolete"),
    PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION             (PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 9, "publishing promotion reset session start location after new session"),


    /**
     * This base sits 0x20 above the promotion page base, which leaves room for offsets 0 to 0x1F
     * in the promotion page range.
     */
    PSDK_CHARTBOOST_SERVICE_CORE_ERROR                      (PSDK_CORE_BASE_ERROR.getCode() + 0x0180,   "publishing sdk chartboost, base error"),
    PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR                  (PSDK_CHARTBOOST_SERVICE_CORE_ERROR.getCode() + 1, "publishing chartboost obsolete"),
    PSDK_CHARTBOOST_SERVICE_USED_ERROR                      (PSDK_CHARTBOOST_SERVICE_CORE_ERROR.getCode() + 2, "publishing chartboost used"),
    PSDK_CHARTBOOST_SERVICE_NO_INTERNET_CONNECTION_ERROR    (PSDK_CHARTBOOST_SERVICE_CORE_ERROR.getCode() + 3, "publishing chartboost no internet"),

    /**
     * The interstitial base is 0x80 above the chartboost base, so chartboost offsets up to 0x7F
     * stay clear of it.
     */
    PSDK_INTERSTITIAL_SERVICE_CORE_ERROR                 (PSDK_CORE_BASE_ERROR.getCode() + 0x0200,   "publishing sdk interstitial, base error"),
    PSDK_INTERSTITIAL_SERVICE_OBSOLETE_ERROR             (PSDK_INTERSTITIAL_SERVICE_CORE_ERROR.getCode() + 1, "publishing interstitial obsolete"),

    /**
     * The two LocationMgr codes are written as direct offsets from the core base (0x01000220 and
     * 0x01000221), not from a LocationMgr base constant.
     */
    PSDK_LOCATIONMGR_SERVICE_IS_DISABLED_ERROR                      (PSDK_CORE_BASE_ERROR.getCode() + 0x0220, "LocationMgr - service is disabled"),
    PSDK_LOCATIONMGR_SERVICE_JAVASCRIPT_IS_MISSING                  (PSDK_CORE_BASE_ERROR.getCode() + 0x0221, "LocationMgr - javascript is missing"),;

    /**
     * The code is fixed per constant at construction. Uniqueness depends only on the offsets
     * chosen above.
     */
    private final int code;
    private final String description;

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    PublishingSDKErrors(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
