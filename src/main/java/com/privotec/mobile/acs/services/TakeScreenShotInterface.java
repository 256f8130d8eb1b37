/*
 * Contract for capturing a rectangular screen region as a Bitmap, either returned directly or
 * passed to a delegate, plus access to GL10 and the screen size.
 */
package com.privotec.mobile.acs.services;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

public interface TakeScreenShotInterface {
	public interface ScreenshotDelegate {
		void onCapturedScreenShot(Bitmap screenshotBitmap);
	}

	Bitmap takeScreenShot(float x, float y, float width, float height);
	void takeScreenShot(float x, float y, float width, float height, ScreenshotDelegate delegate);
	GL10 getGL();
	int getScreenWidth();
	int getScreenHeight();
}
