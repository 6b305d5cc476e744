/*
 * A point-in-rect test that also accepts a null rect, passing everything else to Rect.contains.
 */
package com.ralnelia.gkbd.util;

import android.graphics.Rect;

public class HitTest {
	/**
	 * A null rect contains nothing. The right and bottom edges are outside, as in Rect.contains.
	 */
	public static boolean contains(Rect r, int x, int y) {
		return r != null && r.contains(x, y);
	}
}
