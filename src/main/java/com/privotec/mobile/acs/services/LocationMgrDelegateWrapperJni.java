/*
 * Native methods through which Java forwards location events to native code: the configuration
 * loaded, and a location loaded, failed, shown, closed or failed to show. Each location event is
 * keyed by its location id.
 */
package com.privotec.mobile.acs.services;

public class LocationMgrDelegateWrapperJni {
    public native void onConfigurationLoaded();
    public native void onLocationLoaded(String locationId, long attributes);
    public native void onLocationFailed(String locationId, String error);
    public native void onLocationShown(String locationId, long attributes);
    public native void onLocationClosed(String locationId, long attributes);
    public native void onLocationShowFailed(String locationId, long errorNumber);
}
