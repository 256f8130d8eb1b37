/*
 * Tracks the average position of all touching fingers and reports how far it moves between events.
 * onTouchEvent begins a move on the first event, reports a delta on later moves, and ends the move
 * on the last finger up or on cancel. Listeners read the delta through getFocusDelta during
 * onMove.
 */
package com.privotec.mobile.services.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class MoveGestureDetector {
    public static class SimpleOnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) { return false; }
        public boolean onMoveBegin(MoveGestureDetector detector) { return true; }
        public void onMoveEnd(MoveGestureDetector detector) { }
    }

    private final SimpleOnMoveGestureListener mListener;
    /**
     * This object is reused across events, so a listener must copy it to keep a value.
     */
    private final PointF mFocusDelta = new PointF();
    /**
     * Focus from the previous event; null means no move is in progress.
     */
    private PointF mFocus;

    public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mFocus != null) mListener.onMoveEnd(this);
            mFocus = null;
            return true;
        }
        PointF focus = new PointF();
        // On POINTER_UP the lifting finger is still in the event, so it is left out of the
        // average.
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        // Example: with three pointers and one lifting, count is 2 and each remaining coordinate
        // is divided by 2.
        int count = lifted == -1 ? event.getPointerCount() : event.getPointerCount() - 1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) focus.offset(event.getX(i) / count, event.getY(i) / count);
        }
        // When the pointer count changes, the focus jumps, so no delta is reported and the new
        // focus becomes the base for the next move.
        if (mFocus == null || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            if (mFocus == null) mListener.onMoveBegin(this);
        } else {
            mFocusDelta.set(focus.x - mFocus.x, focus.y - mFocus.y);
            mListener.onMove(this);
        }
        mFocus = focus;
        return true;
    }

    public PointF getFocusDelta() {
        return mFocusDelta;
    }
}
