/*
 * Lazily created shared helper for Android runtime permissions: it checks one permission, requests
 * several, and interprets the grant results returned for a request.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionsManager {
	private static PermissionsManager instance = null;

	/**
	 * The method is synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PermissionsManager getInstance() {
		if (instance == null) {
			instance = new PermissionsManager();
		}
		return instance;
	}

	public boolean hasGranted(int[] grantResults) {
		// A null or empty result array counts as not granted.
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		// Every result must be PERMISSION_GRANTED; a single denial, as in {GRANTED, DENIED},
		// yields false.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public boolean hasSelfPermission(Context context, String permission, Activity activity) {
		// Only context is consulted for the check.
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public void requestAllPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	public String[] asArray(String... permissions) {
		return permissions;
	}
}
