/*
 * A Button subclass with the two usual constructors that adds no behaviour, giving the app's
 * screens their own type for text buttons.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A text button of the app's screens.
 */
public class TSTextButton extends Button {

	public TSTextButton(Context context) {
		super(context);
	}

	public TSTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
