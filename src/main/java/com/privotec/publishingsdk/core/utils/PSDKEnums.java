/*
 * Holds shared enums; DownloadStatus records whether a download succeeded, failed or already
 * existed.
 */
package com.privotec.publishingsdk.core.utils;

public class PSDKEnums {
    public enum DownloadStatus {
        SUCCEEDED, FAILED, ALREADY_EXISTS
    }
}
