/*
 * Contract for named display locations: check configuration and readiness, show, enable, report,
 * and ask whether a view is visible or was closed by back.
 */
package com.privotec.publishingsdk.services;

public interface LocationMgr {
    public boolean isLocationConfigured(String locationName);
    public long isLocationReady(String locationName);
    public long show(String locationName);

    public void enable(boolean isEnabled);
    public void levelOfFirstPopupStatus(boolean status);
    public void reportLocation(String locationName);
    public boolean isClosedByBackButton ();
    public boolean isViewVisible();

}
