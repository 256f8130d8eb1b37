/*
 * Singleton that holds a reference to the main activity; the reference stays null until
 * setMainActivity is called.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;

@Singleton
public class AppLauncherService {
	private BaseActivity mainActivity = null;

	public void setMainActivity(BaseActivity activity) {
		this.mainActivity = activity;
	}
}
