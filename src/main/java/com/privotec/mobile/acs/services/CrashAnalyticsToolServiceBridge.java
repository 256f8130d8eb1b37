/*
 * Forwards breadcrumb calls to the crash monitoring service from ServiceManager; if the manager or
 * the service is missing, the calls do nothing.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.CrashTool;

@Singleton
public class CrashAnalyticsToolServiceBridge
{
    public void addBreadCrumb(String breadcrumb)
    {
        CrashTool crashMgrService = getCrashToolMgrService();
        if (null != crashMgrService)
            crashMgrService.addBreadCrumb(breadcrumb);
    }

    public void clearAllBreadCrumbs()
    {
        CrashTool crashMgrService = getCrashToolMgrService();
        if (null != crashMgrService)
            crashMgrService.clearAllBreadCrumbs();
    }

    /**
     * Looked up on every call instead of cached, so a service that becomes available later is
     * still used.
     */
    CrashTool getCrashToolMgrService()
    {
        ServiceManager serviceMgr = ServiceManager.instance();
        return (null != serviceMgr) ? serviceMgr.getCrashMonitoringToolService() : null;
    }

}
