/*
 * Wraps the KeyStyle used to draw the preview bubble and the symbol popup.
 */
package com.ralnelia.gkbd.skin;

/**
 * The look of the key preview bubble and the symbol popup.
 */
public class PreviewStyle {
	public KeyStyle keyStyle;

	public PreviewStyle(KeyStyle keyStyle) {
		this.keyStyle = keyStyle;
	}
}
