/*
 * Adds pinch-to-zoom to the camera preview. Every touch on the preview goes to a
 * ScaleGestureDetector, and its onScale callback moves the camera's zoom index by one step per
 * event. The new index is written back through the camera parameters. onCreate must create the
 * detector before the touch listener can forward any event to it.
 */
package com.privotec.mobile.services.imagepicker;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ImagePickerActivity extends ImagePickerActivityBase
{
	//*******************************************************************************************↓ ImagePickerActivity - onCreate ↓
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The detector has to exist before the listener below is attached, because onTouch calls
		// it with no null check.
		mScaleDetector = new ScaleGestureDetector(getApplicationContext(), mScaleGestureListener);

		mPreview.setOnTouchListener(mPreviewTouchListener);
	}
	//*******************************************************************************************↑ ImagePickerActivity - onCreate ↑
	
	private ScaleGestureDetector mScaleDetector;
	private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener()
	{
		//*******************************************************************************************↓ ImagePickerActivity - onScale ↓
		public boolean onScale(ScaleGestureDetector scaleGestureDetector) 
		{
			Log.d("ImagePickerActivity", "onScale");
			
			// Returning false means the event is not handled, so the detector keeps accumulating
			// the scale factor until a camera is available.
			if (mCamera == null)
				return false;
			
			Camera.Parameters params = mCamera.getParameters();
			if (!params.isZoomSupported())
				return true;
			
			// Each event changes zoom by exactly one step, however large the factor. For example,
			// zoom 3 with factor 1.4 gives 4, and a factor of exactly 1 leaves it at 3.
			int curZoom = params.getZoom();
			if (scaleGestureDetector.getScaleFactor() > 1)
				curZoom++;
			else if (scaleGestureDetector.getScaleFactor() < 1)
				curZoom--;
			
			// Clamps the index to the valid range 0..getMaxZoom() before it is written back.
			if (curZoom < 0)
				curZoom = 0;
			
			if (curZoom > params.getMaxZoom())
				curZoom = params.getMaxZoom();
			
			Log.d("ImagePickerActivity", "Zoom = " + curZoom);
			
			params.setZoom(curZoom);
			mCamera.setParameters(params);
			
			return true;
	    }
		//*******************************************************************************************↑ ImagePickerActivity - onScale ↑
		public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) { return true; }
		public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) { }
	};
	
	private View.OnTouchListener mPreviewTouchListener = new View.OnTouchListener() 
	{
		//*******************************************************************************************↓ ImagePickerActivity - onTouch ↓
		public boolean onTouch(View v, MotionEvent event) 
		{
			mScaleDetector.onTouchEvent(event);
			
			// Returning true consumes the down event, so the preview keeps receiving the rest of
			// the gesture.
			return true;
		}
		//*******************************************************************************************↑ ImagePickerActivity - onTouch ↑
	};
}
