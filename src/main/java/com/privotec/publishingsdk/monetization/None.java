/*
 * A Source that reports every location as not ready and returns false from show, close and the
 * back-button check, so it never displays or closes anything.
 */
package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

public class None extends Source {
	public None(PublishingSDKAppInfo appInfo) {
		super(appInfo);
	}	
	@Override
	public boolean show(String location) {
		return false;
	}
	@Override
	public boolean isLocationReady(String location) {
		return false;
	}
	@Override
	public boolean close() {
		return false;
	}
	@Override
	public boolean isClosedByBackButton() {
		return false;
	}
}
