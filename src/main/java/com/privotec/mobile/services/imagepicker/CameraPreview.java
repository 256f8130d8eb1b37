/*
 * SurfaceView that shows a camera's live preview. The preview starts only when a camera is set and
 * the surface exists, so SetCamera and surfaceCreated each try to start it, and whichever runs
 * second succeeds.
 */
package com.privotec.mobile.services.imagepicker;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";
	private Camera mCamera;
	/**
	 * Tracks the surface's lifetime; surfaceDestroyed clears it, so a later SetCamera waits for
	 * the next surfaceCreated.
	 */
	private boolean mSurfaceCreated = false;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void SetCamera(Camera camera) {
		mCamera = camera;
		startPreview();
	}

	public void reset() {
		// Only drops the reference; the preview is not stopped here.
		mCamera = null;
	}

	private void startPreview() {
		if (mCamera == null || !mSurfaceCreated) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			// Failures are logged at debug level and not rethrown.
			Log.d(TAG, "startPreview failed: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
	}
}
