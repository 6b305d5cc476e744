/*
 * Converts screen pixels to density-independent pixels, using the system display metrics instead
 * of a Context's.
 */
package com.ralnelia.gkbd.util;

import android.content.res.Resources;

public class ScreenUtil {
	/**
	 * Divides by the display density, so 48px at density 2.0 gives 24.
	 */
	public static float pixelToDip(float px) {
		return px / Resources.getSystem().getDisplayMetrics().density;
	}
}
