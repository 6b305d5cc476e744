/*
 * Four colours, filled in by SkinInfo.load from a skin's colours.
 */
package com.ralnelia.gkbd.theme;

/**
 * The colours an input machine draws its own key faces with.
 */
public class Theme {
	public int textColor;
	public int pressedTextColor;
	public int baseAccent;
	public int activeAccent;
}
