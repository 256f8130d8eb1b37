/*
 * Opens the system picker for local images and turns the chosen image into a bitmap sized from the
 * extras of the launching intent. The file path from MediaStore is used to read the EXIF
 * orientation. UtilsService then decodes and rotates the stream, and the pixels go to native code
 * through the JNI wrappers. A JPEG copy is also written as camera.jpg in the app's external files
 * directory. Native cancel notifications are sent only when IS_OWNER is true.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.di.DIModule;
import com.privotec.mobile.services.imagepicker.ImagePickerWrapperJni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GalleryActivity extends Activity {

	/**
	 * Extra keys read from the launching intent. Missing values default to 0 for the sizes and
	 * false for IS_OWNER.
	 */
	public static final String TARGET_SIZE_X = "com.privotec.mpandroid.galleryActivity.targetSizeX";
	public static final String TARGET_SIZE_Y = "com.privotec.mpandroid.galleryActivity.targetSizeY";
	public static final String IS_OWNER = "com.privotec.mpandroid.galleryActivity.isOwner";
	
	@Inject
	private UtilsService mUtilsService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An injection failure is only logged. mUtilsService then stays null, and the call at
		// transformBitmapData throws inside its try, which leads to the cancel path.
		try {
			Injector injector = DI.createInjector(new DIModule(this.getApplicationContext()));
			injector.injectMembers(this);
		} catch (Exception e) {
			if (Cocos2dxActivity.LOG_ENABLE)
				System.out.println("ImagePickerActivity - Injector failed.");
		}

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		// The request code 0 is never checked in onActivityResult.
		startActivityForResult(photoPickerIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// These values come from the intent that started this activity, not from the picker's
		// result data.
		boolean isOwner = getIntent().getBooleanExtra(IS_OWNER, false);
		int targetSizeX = getIntent().getIntExtra(TARGET_SIZE_X, 0);
		int targetSizeY = getIntent().getIntExtra(TARGET_SIZE_Y, 0);

		if (resultCode == RESULT_OK) {
			Uri selectedImage = data.getData();

			// The DATA column gives a filesystem path, which ExifInterface needs; the content URI
			// is not used for it.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String filePath = cursor.getString(columnIndex);
			cursor.close();

			Point originalSize = new Point(targetSizeX, targetSizeY);
			Point checkedSize = new Point(originalSize);
			int rotation = 0;
			try {
				ExifInterface exif = new ExifInterface(filePath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				// For quarter turns the width and height are swapped, so a 300x200 target becomes
				// 200x300. A 180-degree turn keeps 300x200.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					checkedSize = new Point(originalSize.y, originalSize.x);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					checkedSize = new Point(originalSize.y, originalSize.x);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Bitmap scaledBitmap = null;
			try {
				InputStream inputStream = getContentResolver().openInputStream(selectedImage);
				scaledBitmap = mUtilsService.transformBitmapData(inputStream, checkedSize, false, rotation);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A failed decode counts as a cancellation, and native code is told only if this
			// activity is the owner.
			if (scaledBitmap == null) {
				if (isOwner)
					new ImagePickerWrapperJni().notifyPickingCancelled();
				setResult(RESULT_CANCELED, new Intent());
				finish();
				return;
			}
			
			int[] pixelData = mUtilsService.getBitmapPixels(scaledBitmap);
			
			// A fixed name, so each pick replaces the previous copy.
			File file = new File(getExternalFilesDir(null), "camera.jpg");
			if (file.exists())
				file.delete();
			
			try {
				FileOutputStream fOutput = new FileOutputStream(file);
				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOutput);
				fOutput.flush();
				fOutput.close();
				
				ActionUtilsWrapperJni utilsProxy = new ActionUtilsWrapperJni();
				utilsProxy.notifyCameraTookPicture();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			ImagePickerWrapperJni imagePicker = new ImagePickerWrapperJni();
			// Reports the requested size as given, not the swapped checkedSize.
			imagePicker.notifySuccessfulPick(pixelData, originalSize.x, originalSize.y, 1, 0, 0, 0, false);
		} else if (isOwner) {
			ImagePickerWrapperJni imagePicker = new ImagePickerWrapperJni();
			imagePicker.notifyPickingCancelled();
		}

		// Passes the picker's own result code back to the caller.
		setResult(resultCode, new Intent());
		finish();
	}
}
