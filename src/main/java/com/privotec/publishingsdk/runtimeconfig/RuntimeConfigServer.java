/*
 * Offers queries for the latest bundle's info, location and version; each returns a fixed value:
 * false, null or an empty string.
 */
package com.privotec.publishingsdk.runtimeconfig;

public class RuntimeConfigServer {

    public boolean getLatestBundleInfo(String appVer, String tag, String server) {
        return false;
    }

    public String getBundleLocation() {
        return null;
    }

    public String getLatestBundleLocation(String appId, String appVer, String tag) { return "";}

    public String getServerVersion() {
        return null;
    }

}
