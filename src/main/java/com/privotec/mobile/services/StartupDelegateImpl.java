/*
 * Receives startup and splash-screen callbacks from the publishing SDK and forwards each one to
 * native code through a new PSDKServicesWrapperJni per call. The constructor registers this object
 * as the splash delegate, so splash callbacks can only arrive once it has run. When the SDK
 * reports ready, the social game service is connected, if there is one, before native code is
 * told.
 */
package com.privotec.mobile.services;

import android.util.Log;

import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.services.ConsentFormType;
import com.privotec.publishingsdk.services.SocialGameService;
import com.privotec.publishingsdk.services.SplashDelegate;

public class StartupDelegateImpl implements StartupDelegate, SplashDelegate {

	private MainActivity mMainActivity;

	public StartupDelegateImpl(MainActivity mainActivity) {
		mMainActivity = mainActivity;
	  	// The returned instance is not used; only the call itself matters before the static setter
	  	// below.
	  	ServiceManager.instance();
	  	ServiceManager.setSplashDelegate(this);
	}

	@Override
	public void onRemoteConsentModeReady(ConsentFormType type) {
		//Not used
	}

	@Override
	public void onConfigurationReady() {
		// Runs before the native forward, so the activity's surface step always comes first.
		mMainActivity.waitForSurfaceCreation();
		PSDKServicesWrapperJni psdkServicesWrapperJni = new PSDKServicesWrapperJni();
		psdkServicesWrapperJni.onConfigurationReady();
	}

	@Override
	public void onPSDKReady() {
		Log.d("TT", "AppFlow: onPSDKready");

		//ACS SOCIAL GAME
		ServiceManager serviceManager = ServiceManager.instance();
		// The manager and its social game service are both checked for null; if either is missing,
		// connecting is skipped, but native code is still told the SDK is ready.
		if (serviceManager != null) {
			SocialGameService socialGameService = serviceManager.getSocialGameService();
			if (socialGameService!=null) {
				socialGameService.connect();
			}
		}

		PSDKServicesWrapperJni psdkServicesWrapperJni = new PSDKServicesWrapperJni();
		psdkServicesWrapperJni.onPSDKReady();
	}

	@Override
	public void onSplashAdded() {
		Log.d("TT", "AppFlow: splash screen added");

		PSDKServicesWrapperJni psdkServicesWrapperJni = new PSDKServicesWrapperJni();
		psdkServicesWrapperJni.onSplashScreenAdded();
	}

	@Override
	public void onSplashRemoved() {
		Log.d("TT", "AppFlow: splash screen removed");

		PSDKServicesWrapperJni psdkServicesWrapperJni = new PSDKServicesWrapperJni();
		psdkServicesWrapperJni.onSplashScreenDone();
	}
}
