/*
 * Adapts the publishing SDK's banner service to the app's banner interface. Each query fetches the
 * ServiceManager singleton and its banner service at call time and delegates to it. It returns
 * false or 0 when either one is missing, so these calls are harmless before the SDK is up.
 * getDensity instead reads the screen density through the activity set by init, which must run
 * first.
 */
package com.privotec.mobile.services;

import android.util.DisplayMetrics;

import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.publishingsdk.core.ServiceManager;

import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class PSDKBannersServiceWrapper implements IBannersServiceWrapper {
	/**
	 * Public and static, so one activity is shared by every instance and can be read or set from
	 * outside.
	 */
	public static Cocos2dxActivity mMainActivity = null;

	public void init(Cocos2dxActivity activity){
		mMainActivity = activity;

	}
	
	public boolean show(){
		ServiceManager sm = ServiceManager.instance();
		if (sm != null){
			com.privotec.publishingsdk.services.Banners banners = sm.getBanners();
			if (banners != null){
				return banners.show();
			}
		}

		// Reached when the SDK or its banner service isn't available yet; reports the banner as
		// not shown.
		return false;
	}
	
	public void hide(){
		ServiceManager sm = ServiceManager.instance();
		if (sm != null){
			com.privotec.publishingsdk.services.Banners banners = sm.getBanners();
			if (banners != null){
				banners.hide();
			}
		}
	}
	
	public boolean isBlockingViewNeeded(){
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			com.privotec.publishingsdk.services.Banners banners = sm.getBanners();
			if (banners != null){
				return banners.isBlockingViewNeeded();
			}
		}
		
		return false;
	}

	public float getAdHeight() {
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			com.privotec.publishingsdk.services.Banners banners = sm.getBanners();
			if (banners != null){
				return banners.getAdHeight();
			}
		}

		// With no banner service there is no banner space, so the height is 0.
		return 0;
	}

	public void setLanguage(String lang){
		ServiceManager sm = ServiceManager.instance();
		sm.setLanguage(lang);
	}
	
	public boolean isActive() {
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			com.privotec.publishingsdk.services.Banners banners = sm.getBanners();
			if (banners != null){
				return banners.isActive();
			}
		}

		return false;
	}

	public boolean isAlignedToTop() {
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			com.privotec.publishingsdk.services.Banners banners = sm.getBanners();
			if (banners != null){
				return banners.isAlignedToTop();
			}
		}

		return false;
	}

	public boolean shouldScaleScene()
	{
		ServiceManager sm = ServiceManager.instance();
		if (sm != null){
			com.privotec.publishingsdk.services.Banners banners = sm.getBanners();
			if (banners != null){
				return banners.shouldScaleScene();
			}
		}

		return false;
	}

	public float getDensity() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		// density is the pixels-per-dp factor; e.g. 2.0 on a screen where one dp spans two pixels.
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.density;
	}
	
}
