/*
 * Implements the external configuration interface by forwarding the popup flags and the experiment
 * group to the service held by the SDK's ServiceManager. The service is looked up again on every
 * call. The licence key getter answers locally without consulting it.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ExternalConfigurationService;

@Singleton
public class ExternalConfigurationMgrBridge implements ExternalConfigurationService {

    /*
    Simplifies access to the publishing SDK's external configuration service
   */
    private ExternalConfigurationService getExternalConfigurationMgrService() {
       ServiceManager serviceMgr = ServiceManager.instance();
       if (serviceMgr != null) {
    	   return serviceMgr.getExtConfiguration();
       } 
       else{
    	   return null;
       }
    }

	@Override
	public boolean isBuyMePopupEnabled() {
		// Resolving the service on each call means the answer reflects whatever ServiceManager
		// holds at that moment, not a value captured at construction.
		return getExternalConfigurationMgrService().isBuyMePopupEnabled();
	}

	@Override
	public boolean isRateMePopupEnabled() {
		return getExternalConfigurationMgrService().isRateMePopupEnabled();
	}

	@Override
	public String getExperimentGroup() {
		return getExternalConfigurationMgrService().getExperimentGroup();
	}

	@Override
	public String getGooglePlayLicenceKey() {
		return "";
	}
}
