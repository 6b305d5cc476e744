/*
 * Builds a key's look from three numbers: a rounded solid background, a text colour and equal
 * padding on all sides.
 */
package com.ralnelia.gkbd.skin;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * How one kind of key is drawn: its background (plain and with a second label), text colour and
 * the padding inside the key.
 */
public class KeyStyle {
	public Drawable background;
	public Drawable multiBackground;
	public int textColor;
	public Rect padding;

	public KeyStyle(int backgroundColor, int textColor, int pad) {
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(backgroundColor);
		// The same pad value gives both the corner radius and the inner padding.
		bg.setCornerRadius(pad);
		background = bg;
		// Both backgrounds are one drawable object, so a change to one shows in the other.
		multiBackground = bg;
		this.textColor = textColor;
		padding = new Rect(pad, pad, pad, pad);
	}
}
