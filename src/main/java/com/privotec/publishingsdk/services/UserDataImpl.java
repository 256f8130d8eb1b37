/*
 * Keeps the user id and a list of installed-app bundle names, loaded from the userData
 * configuration section. Both are reloaded whenever the shared configuration fetcher reports a
 * fetch. configure and both getters lock on this instance, so a reader sees either the old or the
 * new snapshot.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataImpl implements UserData, ConfigurationFetcherDelegate{
	
	protected ArrayList<String> installedApplications =  new ArrayList<String>();
	protected String userId;
	protected final ConfigurationFetcherHelper mConfig;

	
	public UserDataImpl(){		
		mConfig =  new ConfigurationFetcherHelper(new JSONObject(), "userData");
		configure();
		ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
	}
	
	@Override
	public void onConnectivityChanged() {
		
	}
	@Override
	public boolean isLocalApp(String bundleName) {
		synchronized (this) {
            // Exact, case-sensitive match against the configured bundle names.
            Boolean res = installedApplications.contains(bundleName);
            Log.v("isLocalApp", "isLocalApp, bundle is:"+bundleName+" is local: "+ (res ? "yes" : "no"));
			return res;
		}
	}
	
	@Override
	public String getUserId() {
		synchronized (this) {
			return userId;
		}
	}
	private void configure(){
		synchronized (this) {
			JSONArray installedApps = mConfig.getJSONArray("installedApps");
            if(installedApps != null)
                Log.v("isLocalApp","configure, json is:"+installedApps.toString());
            else
                Log.v("isLocalApp","configure, json is: null");

            // Each reload builds a fresh list, so apps dropped from the configuration stop
            // counting as local. Entries that cannot be read as strings are skipped.
            installedApplications = new ArrayList<String>();
            if(installedApps != null){
				for(int i=0;i< installedApps.length();++i){
					try {
						String app = installedApps.getString(i);
						installedApplications.add(app);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			userId = mConfig.getString("userId");
		}
	}
	
	@Override
	public void onConfigurationFetched(boolean sucess) {
		// Reloads whether or not the fetch succeeded.
		configure();
	}
	
	
	

}
