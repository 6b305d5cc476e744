/*
 * Groups a skin's key styles, background colour and preview sizes, and picks the plain or function
 * style for each key.
 */
package com.ralnelia.gkbd.skin;

import android.view.KeyEvent;

import com.ralnelia.gkbd.key.Key;

/**
 * A skin's key styles and preview sizes.
 */
public class SkinStyle {
	public KeyStyle keyStyle;
	public KeyStyle functionKeyStyle;
	public KeyStyle pressedKeyStyle;
	public PreviewStyle previewStyle;
	public int backgroundColor;
	public float previewOffsetY;
	public float previewHeight;
	public float previewMinWidth;

	/** Letter and symbol keys get keyStyle; keys that edit or switch get functionKeyStyle. */
	public KeyStyle getKeyStyle(Key key) {
		int code = key.keyCode;
		// Negative codes are the keyboard's own keys from TSKeyCode. Those, plus shift, enter,
		// delete and code 127, take the function style; every other code, space included, takes
		// the plain one.
		boolean function = code < 0 || code == KeyEvent.KEYCODE_SHIFT_LEFT || code == KeyEvent.KEYCODE_ENTER
				|| code == KeyEvent.KEYCODE_DEL || code == 127;
		return function ? functionKeyStyle : keyStyle;
	}
}
