/*
 * Activity that launches the system camera, saves the returned bitmap as a JPEG in the app's
 * external files directory, tells native code a picture was taken, and then finishes.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;

import java.io.File;
import java.io.FileOutputStream;

public class CameraActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on recreation so that a restored activity does not launch the camera a second
		// time.
		if (savedInstanceState == null)
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			Bitmap picture = (Bitmap) data.getExtras().get("data");
			File file = new File(getExternalFilesDir(null), "camera.jpg");
			try {
				FileOutputStream fOutput = new FileOutputStream(file);
				try {
					// Quality is 80 of 100; the finally block closes the stream even if
					// compression throws.
					picture.compress(Bitmap.CompressFormat.JPEG, 80, fOutput);
				} finally {
					fOutput.close();
				}
				// Reached only after the file was written and closed without an exception.
				new ActionUtilsWrapperJni().notifyCameraTookPicture();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs for every result, including a cancel, so the activity always finishes here.
		finish();
	}
}
