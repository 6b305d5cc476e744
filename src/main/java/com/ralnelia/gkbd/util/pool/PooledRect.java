/*
 * A holder that RectPool lends and takes back; its Rect is fixed and is reused from one loan to
 * the next.
 */
package com.ralnelia.gkbd.util.pool;

import android.graphics.Rect;

/**
 * A Rect on loan from RectPool.
 */
public class PooledRect {
	public final Rect rect = new Rect();
}
