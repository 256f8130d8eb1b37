/*
 * Singleton of Android helpers: immersive full-screen mode, decoding an image and then rotating,
 * mirroring and scaling it to a target size, and reading a bitmap's pixels. It also computes scale
 * factors from a 1024x768 design space to the screen and checks permissions through the injected
 * ApplicationService.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.InputStream;

@Singleton
public class UtilsService {
	@Inject private ApplicationService applicationService = null;
	private Activity mainActivity = null;

	public void setMainActivity(Activity activity) {
		this.mainActivity = activity;
	}

	public void hideSystemUI(Window window) {
		// Hides the status and navigation bars; IMMERSIVE_STICKY lets them reappear briefly on a
		// swipe and then hide again, while the LAYOUT flags keep content laid out as if the bars
		// were absent.
		window.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public Bitmap transformBitmapData(InputStream inputStream, Point targetSize, boolean mirror, int rotation) {
		// decodeStream returns null for undecodable data, and transformBitmap passes that null
		// through as its result.
		return transformBitmap(BitmapFactory.decodeStream(inputStream), targetSize, mirror, rotation);
	}

	public Bitmap transformBitmapData(byte[] data, Point targetSize, boolean mirror, int rotation) {
		// data must be non-null because its length is read here.
		return transformBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), targetSize, mirror, rotation);
	}

	private Bitmap transformBitmap(Bitmap bitmap, Point targetSize, boolean mirror, int rotation) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// Rotation is applied first and the horizontal flip second, so the mirror acts in the
		// already rotated frame.
		matrix.postRotate(rotation);
		if (mirror) {
			matrix.postScale(-1, 1);
		}
		// createBitmap with a matrix sizes the result to fit the transformed image, so width and
		// height swap for 90 or 270 degrees.
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		boolean turned = rotation % 180 != 0; // the given size is before the rotation
		// Example: a targetSize of 640x480 with rotation 90 gives a 480x640 result, while rotation
		// 180 keeps 640x480. Rotation -90 is also treated as turned, since -90 % 180 is -90.
		return Bitmap.createScaledBitmap(rotated, turned ? targetSize.y : targetSize.x, turned ? targetSize.x : targetSize.y, true);
	}

	public int[] getBitmapPixels(Bitmap bitmap) {
		// The array holds one int per pixel in row-major order; a stride equal to the width packs
		// the rows without gaps.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	public PointF getFactorFromCocosToAndroid(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		boolean landscape = metrics.widthPixels > metrics.heightPixels;
		// Example: a 2048x1536 landscape display gives factors 2.0 and 2.0, and in portrait the
		// 1024 and 768 divisors swap.
		return new PointF(metrics.widthPixels / (landscape ? 1024f : 768f), metrics.heightPixels / (landscape ? 768f : 1024f));
	}

	public boolean hasPermission(String permission) {
		// This relies on the injected ApplicationService; the field starts null until injection
		// fills it.
		return applicationService.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
