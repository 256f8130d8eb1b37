/*
 * Forwards location calls to the publishing SDK's LocationMgr and routes that SDK's delegate
 * callbacks to LocationMgrDelegateWrapperJni. Each outgoing call fetches the manager from
 * ServiceManager again and becomes a no-op, or returns 0 or false, when either one is unavailable.
 * Each incoming callback is logged, then handed to a newly created wrapper instance. Closing the
 * "moreApps" location also notifies the main activity.
 */
package com.privotec.mobile.acs.services;

import android.util.Log;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

@Singleton
public class LocationMgrServiceBridge implements LocationMgrDelegate, ConfigurationDelegate {

	/**
	 * At 23 characters the tag stays within the log tag length limit that older Android releases
	 * enforce.
	 */
	static final String TAG = "LocationMgrServiceBridg";
	private BaseActivity mainActivity;

	public void setMainActivity (BaseActivity activity)
	{
		mainActivity = activity;
	}
		
	/**
	 * The value is whatever the SDK reports, and 0 when no manager is available.
	 */
	public long isLocationReady(String locationId) {
		LocationMgr locationMgr = getLocationMgrService();
		return (locationMgr != null ? locationMgr.isLocationReady(locationId) : 0);
	}

	public boolean isLocationConfigured(String locationId) {
		LocationMgr locationMgr = getLocationMgrService();
		return locationMgr != null ? locationMgr.isLocationConfigured(locationId) : false;
	}

	public long show(String locationId) {
		LocationMgr locationMgr = getLocationMgrService();
		return locationMgr != null ? locationMgr.show(locationId) : 0;
	}
	
	public void reportLocation(String locationId) {
		LocationMgr locationMgr = getLocationMgrService();
		if (locationMgr !=null) {
			locationMgr.reportLocation(locationId);
		}
	}
	
	public void enable(boolean enable) {
		LocationMgr locationMgr = getLocationMgrService();
		if (locationMgr !=null) {
			locationMgr.enable(enable);
		}
	}
	
	/**
	 * There is no caching, so a manager that becomes available later is picked up on the next
	 * call.
	 */
	private LocationMgr getLocationMgrService() {
		ServiceManager serviceManager = ServiceManager.instance();
		return serviceManager != null ? serviceManager.getLocationMgr() : null;
	}
	
	public void setDoesLevelLimitPopups(boolean status) {
		LocationMgr locationMgr = getLocationMgrService();
		if (locationMgr != null)  {
			locationMgr.levelOfFirstPopupStatus(status);
		}
	}

	@Override
	public void onConfigurationLoaded() {
		Log.d(TAG, "onConfigurationLoaded");
		new LocationMgrDelegateWrapperJni().onConfigurationLoaded();
	}

	@Override
	public void onLocationLoaded(String locationId, long attributes) {
		Log.d(TAG, "onLocationLoaded: "+locationId+"attributes: "+attributes);
		new LocationMgrDelegateWrapperJni().onLocationLoaded(locationId, attributes);
	}

	@Override
	public void onLocationFailed(String locationId, PublishingSDKErrors error) {
		Log.d(TAG, "onLocationFailed: "+locationId+"error: "+error.toString());
		// The SDK error enum is passed on as its toString text.
		new LocationMgrDelegateWrapperJni().onLocationFailed(locationId, error.toString());
	}

	@Override
	public void onShown(String locationId, long attributes) {
		Log.d(TAG, "onShown: "+locationId+"attributes: "+attributes);
		new LocationMgrDelegateWrapperJni().onLocationShown(locationId, attributes);
	}

	@Override
	public void onClosed(String locationId, long attributes) {
		Log.d(TAG, "onClosed: "+locationId+"attributes: "+attributes);
		// The match ignores case, and the activity call is skipped when setMainActivity was never
		// called. The activity is notified before the wrapper.
		if (locationId.equalsIgnoreCase("moreApps") && mainActivity!=null) {
			mainActivity.onAppshelfClosed();
		}
		new LocationMgrDelegateWrapperJni().onLocationClosed(locationId, attributes);
	}


	@Override
	public void onShowFailed(String locationId, long errorNumber) {
		Log.d(TAG, "onShowFailed: "+locationId+"attributes: "+errorNumber);
		new LocationMgrDelegateWrapperJni().onLocationShowFailed(locationId, errorNumber);
	}
	
}
