/*
 * Reports how far the line between the first two fingers turns between events. A gesture begins on
 * the first event with two or more pointers and reports wrapped degree deltas while they stay
 * down. It ends when fewer than two pointers remain or any finger lifts.
 */
package com.privotec.mobile.services.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector {
    public static class SimpleOnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) { return false; }
        public boolean onRotateBegin(RotateGestureDetector detector) { return true; }
        public void onRotateEnd(RotateGestureDetector detector) { }
    }

    private final SimpleOnRotateGestureListener mListener;
    /**
     * Angle from the previous event, boxed so that null marks that no rotation is in progress.
     */
    private Float mAngle;
    private float mDelta;

    public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Any POINTER_UP ends the gesture, even one that leaves two or more pointers down.
        if (event.getPointerCount() < 2 || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mAngle != null) mListener.onRotateEnd(this);
            mAngle = null;
            return true;
        }
        // atan2 gives the angle of the line from pointer 0 to pointer 1, in degrees from -180 to
        // 180.
        float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
        if (mAngle == null) {
            mListener.onRotateBegin(this);
        } else {
            // Previous minus current, so the sign is opposite to the change in the atan2 angle.
            mDelta = mAngle - angle;
            // This wraps the delta across the ±180 seam: going from 170 to -170 gives a raw delta
            // of 340, which becomes -20.
            if (mDelta > 180) mDelta -= 360;
            else if (mDelta < -180) mDelta += 360;
            mListener.onRotate(this);
        }
        mAngle = angle;
        return true;
    }

    public float getRotationDegreesDelta() {
        return mDelta;
    }
}
