/*
 * Turns touches into three overridable hooks for one finger. onTouchDown decides whether the touch
 * is claimed, and only a claimed touch reaches onTouchMove and onTouchUp. A cancel ends tracking
 * without calling onTouchUp.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that follows one finger: the first pointer's down, moves and up go to the hooks, and
 * the touch is followed only when onTouchDown claims it.
 */
public class TSSingleTouchView extends View {
	/**
	 * True from a claiming down until the up or cancel that ends the touch.
	 */
	private boolean tracking;

	public TSSingleTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false here tells the framework this view wants no further events for this
			// touch.
			tracking = onTouchDown(event.getX(), event.getY());
			return tracking;
		case MotionEvent.ACTION_MOVE:
			if (tracking) {
				// getX and getY read the first pointer, so a second finger only moves that point
				// if it is the first pointer.
				onTouchMove(event.getX(), event.getY());
			}
			return tracking;
		case MotionEvent.ACTION_UP:
			if (tracking) {
				tracking = false;
				onTouchUp(event.getX(), event.getY());
			}
			// An up is consumed even when no touch was tracked.
			return true;
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			return true;
		}
		// Other actions, such as a second pointer going down, are consumed only while a touch is
		// tracked.
		return tracking;
	}

	/** False leaves the touch unclaimed. */
	protected boolean onTouchDown(float x, float y) {
		return false;
	}

	protected void onTouchMove(float x, float y) {
	}

	protected void onTouchUp(float x, float y) {
	}
}
