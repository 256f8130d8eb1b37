/*
 * Base class for ad sources, holding a per-session appearance counter, an enabled flag and a name,
 * and declaring the show, readiness, close and back-button operations that each subclass
 * implements. The public constructor registers a connectivity broadcast receiver on the app's
 * activity. That receiver records network availability and calls the connectionRestored or
 * connectionLost hook. The constructor also registers a lifecycle delegate that unregisters that
 * receiver on destroy. Location setters and getters do nothing by default.
 */
package com.privotec.publishingsdk.monetization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.Map;
import java.util.Set;

public abstract class Source extends AppLifeCycleDelegate{

	protected String mName;
	/**
	 * Single-element array holding the last network state seen by the receiver; it stays false
	 * until the receiver first runs.
	 */
	protected final boolean[] mConnectivity = {false};
	/**
	 * Set to true by the public constructor and left null by the protected one; ChartboostImpl
	 * clears it after its first configuration.
	 */
	protected Boolean mFirstConfigurationFetched;
	private PublishingSDKAppInfo mAppInfo;
	private BroadcastReceiver mConnectivityReceiver;
	
	/**
	 * One counter shared by all locations: the location arguments of the get, increment and reset
	 * methods below are ignored.
	 */
	public int mTotalNumOfAppearancesInSession;
	
	protected boolean mEnabled = true;
	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * Leaves mAppInfo null and registers no connectivity receiver or lifecycle delegate.
	 */
	protected Source() {
		
	}
	
	public Source(PublishingSDKAppInfo appInfo) {
		mAppInfo = appInfo;
		mTotalNumOfAppearancesInSession = 0;
		mFirstConfigurationFetched = true;
		initConnectivityManager();
	}
	
	private void initConnectivityManager() {
		
		// The receiver is kept in mConnectivityReceiver so the destroy delegate below can
		// unregister the same instance.
		mAppInfo.getActivity().registerReceiver(mConnectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mConnectivity[0] = Utils.isNetworkAvailable(mAppInfo.getActivity());

				if (mConnectivity[0]) {
					connectionRestored();
				} else {
					connectionLost();
				}
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// the receiver is released with the activity
		ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
			@Override
			public void onDestroy() {
				mAppInfo.getActivity().unregisterReceiver(mConnectivityReceiver);
			}
		});
	}
	
	/**
	 * Hooks called from the receiver; empty here, subclasses may override them.
	 */
	protected void connectionRestored() {
		
	}
	
	protected void connectionLost() {
		
	}	
	
	public int getTotalNumOfAppearancesInSession(String location){
		return mTotalNumOfAppearancesInSession;
	}
	
	public void incrementTotalNumOfAppearancesInSession(String location){
		mTotalNumOfAppearancesInSession++;
	}
	
	public void resetTotalNumOfAppearancesInSession(String location){
		mTotalNumOfAppearancesInSession = 0;
	}
	
	abstract public boolean show(String location);
	
	abstract public boolean isLocationReady(String location);
	
	abstract public boolean close();
	
	abstract public boolean isClosedByBackButton();
	
	/**
	 * Defaults to true for every location unless a subclass overrides it.
	 */
	public boolean isVideo(String location) {
		return true;
	}
	
	public void setLocations(Map<String, Set<String>> locations) {
		
	}
	
	public void clearLocations() {
		
	}
	
	/**
	 * Returns null by default, not an empty set, so callers must check for null.
	 */
	public Set<String> getLocations() {
		return null;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
}
