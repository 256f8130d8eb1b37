/*
 * Lets the user drag, pinch-scale and rotate an overlay image shown over the preview. Each touch
 * event is fed to three detectors. Each listener adds its part to shared state: a scale factor, a
 * translation offset or a rotation angle. It then calls updateOverlay, which rebuilds the
 * overlay's image matrix from those totals plus the base scale and base translation. The first
 * call to updateOverlay also logs a single analytics event, guarded by mDidManipulation.
 */
package com.privotec.mobile.services.imagepicker;

import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.privotec.mobile.services.gesturedetectors.MoveGestureDetector;
import com.privotec.mobile.services.gesturedetectors.RotateGestureDetector;

public class ImagePickerActivityWithOverlayManip extends ImagePickerActivityBase
{
	//*******************************************************************************************↓ ImagePickerActivityWithOverlayManip - onCreate ↓
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// All three detectors must be built before the touch listener is attached, since onTouch
		// uses each of them unchecked.
		addButtonInstructionsToLayout(relativeLayout);
		mScaleGestureDetector = new ScaleGestureDetector(this, mScaleGestureListener);
		mMoveGestureDetector = new MoveGestureDetector(this, mMoveGestureListener);
		mRotateGestureDetector = new RotateGestureDetector(this, mRotateGestureListener);
		
		mPreview.setOnTouchListener(mPreviewTouchListener);
		// Reset on every create, so each activity instance logs its manipulation event once.
		mDidManipulation = false;
	}
	//*******************************************************************************************↑ ImagePickerActivityWithOverlayManip - onCreate ↑
	
	private ScaleGestureDetector mScaleGestureDetector;
	private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() 
	{
		//*******************************************************************************************↓ ImagePickerActivityWithOverlayManip - onScale ↓
		public boolean onScale(ScaleGestureDetector detector) 
		{
			// The scale accumulates by multiplication. Factors 1.1 then 1.2 give 1.32 times the
			// earlier size, and there is no lower or upper limit.
			mScaleFactor *= mScaleGestureDetector.getScaleFactor();
			
			updateOverlay();
			return true;
		}
		//*******************************************************************************************↑ ImagePickerActivityWithOverlayManip - onScale ↑
		public boolean onScaleBegin(ScaleGestureDetector detector) { return true; }
		public void onScaleEnd(ScaleGestureDetector detector) { }
	};
	
	private MoveGestureDetector mMoveGestureDetector;
    private MoveGestureDetector.SimpleOnMoveGestureListener mMoveGestureListener = new MoveGestureDetector.SimpleOnMoveGestureListener() 
    {
    	//*******************************************************************************************↓ ImagePickerActivityWithOverlayManip - onMove ↓
        public boolean onMove(MoveGestureDetector detector) 
        {
            // Adds the per-event delta reported by the detector, so the offset holds the total
            // drag in view pixels, applied last in updateOverlay.
            mTranslationOffset.x += detector.getFocusDelta().x;
            mTranslationOffset.y += detector.getFocusDelta().y;
   
            updateOverlay();
            return true;
        }
        //*******************************************************************************************↑ ImagePickerActivityWithOverlayManip - onMove ↑
        public boolean onMoveBegin(MoveGestureDetector detector) { return true; }
        public void onMoveEnd(MoveGestureDetector detector) { }
    };
    
    private RotateGestureDetector mRotateGestureDetector;
	private RotateGestureDetector.SimpleOnRotateGestureListener mRotateGestureListener = new RotateGestureDetector.SimpleOnRotateGestureListener() 
	{
		//*******************************************************************************************↓ ImagePickerActivityWithOverlayManip - onRotate ↓
		public boolean onRotate(RotateGestureDetector detector) 
		{
			// The delta is subtracted, so the stored angle has the opposite sign to the detector's
			// reported rotation.
			mRotationAngle -= mRotateGestureDetector.getRotationDegreesDelta();
			
			updateOverlay();
			return true;
		}
		//*******************************************************************************************↑ ImagePickerActivityWithOverlayManip - onRotate ↑
		public boolean onRotateBegin(RotateGestureDetector detector) { return true; }
		public void onRotateEnd(RotateGestureDetector detector) { }
	};
	
	private View.OnTouchListener mPreviewTouchListener = new View.OnTouchListener() 
	{
		//*******************************************************************************************↓ ImagePickerActivityWithOverlayManip - onTouch ↓
		public boolean onTouch(View v, MotionEvent event) 
		{
			// The same event goes to all three detectors, so one two-finger gesture can scale,
			// move and rotate the overlay at the same time. Returning true keeps the later events
			// of the gesture coming.
			mScaleGestureDetector.onTouchEvent(event);
			mMoveGestureDetector.onTouchEvent(event);
			mRotateGestureDetector.onTouchEvent(event);
			
			return true;
		}
		//*******************************************************************************************↑ ImagePickerActivityWithOverlayManip - onTouch ↑
	};
	
	//*******************************************************************************************↓ ImagePickerActivityWithOverlayManip - onWindowFocusChanged ↓
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		// Applies the matrix on every focus change, not only after gestures. Because updateOverlay
		// sets mDidManipulation, this can also log the analytics event before any gesture.
		updateOverlay();
	}
	//*******************************************************************************************↑ ImagePickerActivityWithOverlayManip - onWindowFocusChanged ↑
	
	private boolean mDidManipulation;
	
	//*******************************************************************************************↓ ImagePickerActivityWithOverlayManip - updateOverlay ↓
	private void updateOverlay()
	{
		if (mOverlayImageView == null)
		{
			Log.d("ImagePickerActivity", "mOverlayImageView is null in updateOverlays, no need to update overlays");
			return;
		}
		
		// mDidManipulation limits the analytics call to the first update after onCreate.
		if (!mDidManipulation)
		{
			mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Manipulation", false);
			mDidManipulation = true;
		}
		
		// A new matrix is built on each update, so the accumulated fields are the only state.
		// Nothing from the previous matrix carries over.
		Matrix matrix = new Matrix();
		
		// Post-operations apply in call order. First it rotates about the overlay's own centre, in
		// unscaled image coordinates, then applies the base scale.
		matrix.postRotate(mRotationAngle, mOverlay.getWidth() / 2.0f, mOverlay.getHeight() / 2.0f);
		matrix.postScale(mBaseOverlayScale.x, mBaseOverlayScale.y);
		// The base translation is multiplied by the base scale, so it is expressed in unscaled
		// overlay units.
		matrix.postTranslate(mBaseOverlayScale.x * mBaseOverlayTranslation.x, mBaseOverlayScale.y * mBaseOverlayTranslation.y);
		// The user scale pivots on the centre of the base-scaled overlay. For a 400-pixel-wide
		// overlay at base scale 0.5, the pivot x is 400*0.5/2 = 100.
		matrix.postScale(mScaleFactor, mScaleFactor, mOverlay.getWidth() * mBaseOverlayScale.x / 2.0f, mOverlay.getHeight() * mBaseOverlayScale.y / 2.0f);
		// The drag offset is added last, in screen pixels, so dragging is not affected by the
		// scale or rotation.
		matrix.postTranslate(mTranslationOffset.x, mTranslationOffset.y);
		
		mOverlayImageView.setImageMatrix(matrix);
	}
	//*******************************************************************************************↑ ImagePickerActivityWithOverlayManip - updateOverlay ↑
}
