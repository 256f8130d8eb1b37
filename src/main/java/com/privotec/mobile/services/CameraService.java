/*
 * Launches the app's camera, gallery and image picker activities from the main activity, and holds
 * a bitmap meant for the picker. setMainActivity must be called before any launch or camera check,
 * as each of them uses that activity. pickImage stores the bitmap in this singleton instead of the
 * intent, and getTransferedBitmap returns it afterwards until it is replaced.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.services.imagepicker.ImagePickerActivity;
import com.privotec.mobile.services.imagepicker.ImagePickerActivityBase;
import com.privotec.mobile.services.imagepicker.ImagePickerActivityWithOverlayManip;
import com.privotec.mpandroid.CameraActivity;
import com.privotec.mpandroid.GalleryActivity;

import java.io.IOException;

@Singleton
public class CameraService {

    @Inject
	private ApplicationService applicationService;
	/**
	 * Kept here, not in an intent extra; it stays referenced until setBitmapToTransfer is called
	 * again.
	 */
	private Bitmap mBitmapToTransfer;
	private Activity mMainActivity = null;
	@Inject private UtilsService mUtilsService;

	public Bitmap getTransferedBitmap()
	{
		return mBitmapToTransfer;
	}
	
	public void setBitmapToTransfer(Bitmap bitmap)
	{
		mBitmapToTransfer = bitmap;
	}
	
	public void setMainActivity(Activity activity) {
		mMainActivity = activity;
    }
    
	public void takePicture() throws IOException {
        Intent takePictureIntent = new Intent(mMainActivity, CameraActivity.class);
        mMainActivity.startActivity(takePictureIntent);
    }

	public void pickFromGallery(int targetSizeX, int targetSizeY) throws IOException {
		Intent openGalleryIntent = new Intent(mMainActivity, GalleryActivity.class);
		// Each value travels as an intent extra under GalleryActivity's own keys.
		openGalleryIntent.putExtra(GalleryActivity.IS_OWNER,true);
		openGalleryIntent.putExtra(GalleryActivity.TARGET_SIZE_X, targetSizeX);
		openGalleryIntent.putExtra(GalleryActivity.TARGET_SIZE_Y, targetSizeY);
		mMainActivity.startActivity(openGalleryIntent);
	}
	
  	/**
  	 * True if the device has either a back or a front camera, so a front-only device counts.
  	 */
  	public boolean isCameraSupported(){
           return mMainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
           		|| mMainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
  	
	public void pickImage(Bitmap bitmap, boolean useOverlayManip, boolean overlayFlipX, boolean overlayFlipY, int overlayOpacity, boolean frontCamera, boolean showGalleryButton, int targetSizeX, int targetSizeY)
	{
		setBitmapToTransfer(bitmap);
		// The overlay-manipulation picker is chosen when useOverlayManip is true, else the plain
		// picker; both get the same extras.
		Class<?> classToLaunch = useOverlayManip ? ImagePickerActivityWithOverlayManip.class : ImagePickerActivity.class;
		Intent i = new Intent(mMainActivity, classToLaunch);
		i.putExtra(ImagePickerActivityBase.EXTRA_OVERLAY_FLIP_X, overlayFlipX);
		i.putExtra(ImagePickerActivityBase.EXTRA_OVERLAY_FLIP_Y, overlayFlipY);
		i.putExtra(ImagePickerActivityBase.EXTRA_OVERLAY_OPACITY, overlayOpacity);
		i.putExtra(ImagePickerActivityBase.EXTRA_FRONT_CAMERA, frontCamera);
		i.putExtra(ImagePickerActivityBase.EXTRA_SHOW_GALLERY_BUTTON, showGalleryButton);
		i.putExtra(ImagePickerActivityBase.EXTRA_TARGET_SIZE_X, targetSizeX);
		i.putExtra(ImagePickerActivityBase.EXTRA_TARGET_SIZE_Y, targetSizeY);
		mMainActivity.startActivity(i);
		// Replaces the default transition with a fade; it must come right after startActivity to
		// apply to that launch.
		mMainActivity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

}
