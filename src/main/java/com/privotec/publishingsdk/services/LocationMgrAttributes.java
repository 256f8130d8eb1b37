/*
 * Long bit-flag values: zero for no source, bit 0 for an existing source, bit 1 for playing music.
 */
package com.privotec.publishingsdk.services;

public final class LocationMgrAttributes {
    public static final long LOCATION_MGR_ATTR_NO_SOURCE = 0;
    public static final long LOCATION_MGR_ATTR_SOURCE_EXIST = 1;
    public static final long LOCATION_MGR_ATTR_PLAYING_MUSIC = 1 << 1;
}
