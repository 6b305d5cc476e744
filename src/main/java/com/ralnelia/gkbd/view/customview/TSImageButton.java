/*
 * An ImageView that is clickable from the start. setDrawables builds a state list so the pressed
 * picture shows while the button is held.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that acts as a button, drawn with one picture normally and another while pressed.
 */
public class TSImageButton extends ImageView {

	public TSImageButton(Context context) {
		super(context);
		// An ImageView is not clickable by default, and without this it would get no pressed state
		// and no clicks.
		setClickable(true);
	}

	public TSImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setDrawables(Drawable normal, Drawable pressed) {
		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first entry whose states match. The empty state set matches
		// everything, so the pressed entry must come first.
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		states.addState(new int[0], normal);
		setImageDrawable(states);
	}
}
