/*
 * Draws text, icons and backgrounds into rectangles, and converts rectangles between view and
 * window coordinates. Paints come from a small shared pool through obtainPaint and go back through
 * recyclePaint. fitTextSize and ellipsize measure at a chosen size and then restore the paint, and
 * drawText lays out lines from flag bits. Temporary rectangles come from RectPool and are given
 * back right away.
 */
package com.ralnelia.gkbd.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import com.ralnelia.gkbd.util.pool.PooledRect;
import com.ralnelia.gkbd.util.pool.RectPool;

import java.util.ArrayList;

/**
 * Text, drawable and view-position helpers for the keyboard's drawing code.
 */
public class DrawUtil {
	/**
	 * drawText flags: 0x10 left, 0x20 centre, 0x40 right; 0x01 top, 0x02 middle, 0x04 bottom.
	 * So 34 (0x22) centres both ways and 36 (0x24) centres across on the bottom edge.
	 */
	private static final int ALIGN_LEFT = 0x10, ALIGN_RIGHT = 0x40;
	/**
	 * A flag with neither the left nor the right bit centres across, and one with neither the top
	 * nor the bottom bit centres vertically; the centre bits themselves are never tested.
	 */
	private static final int ALIGN_TOP = 0x01, ALIGN_BOTTOM = 0x04;

	/**
	 * At most four paints are kept; extra ones given back are dropped.
	 */
	private static final int PAINT_POOL_SIZE = 4;
	private static final ArrayList<Paint> paints = new ArrayList<Paint>();

	/**
	 * An anti-aliased paint with the given typeface (null for the default), taken from a small
	 * pool. Give it back with recyclePaint.
	 */
	public static Paint obtainPaint(Typeface typeface) {
		Paint p = null;
		synchronized (paints) {
			int n = paints.size();
			if (n > 0)
				p = paints.remove(n - 1);
		}
		if (p == null)
			p = new Paint();
		// reset clears whatever a previous user set, such as size, colour or alignment, before the
		// paint is handed out again.
		p.reset();
		p.setAntiAlias(true);
		p.setTypeface(typeface);
		return p;
	}

	public static void recyclePaint(Paint p) {
		if (p == null)
			return;
		synchronized (paints) {
			// The contains check stops a paint given back twice from being handed to two users.
			if (paints.size() < PAINT_POOL_SIZE && !paints.contains(p))
				paints.add(p);
		}
	}

	/**
	 * The largest text size at which every line of text fits in maxWidth x maxHeight. The paint's
	 * own text size is left as it was.
	 */
	public static float fitTextSize(Paint paint, String text, float maxWidth, float maxHeight) {
		final float probe = 100f;
		float old = paint.getTextSize();
		paint.setTextSize(probe);
		// The -1 limit keeps trailing empty lines, so "A\n" counts as two lines.
		String[] lines = text.split("\n", -1);
		float w = 0;
		for (String line : lines) {
			w = Math.max(w, paint.measureText(line));
		}
		float h = paint.getFontSpacing() * lines.length;
		paint.setTextSize(old);
		float scale = maxHeight / h;
		if (w > 0)
			scale = Math.min(scale, maxWidth / w);
		// Measures at size 100 and scales linearly. Take a widest line of 200 and 2 lines at
		// spacing 120 (h 240), in a 40 by 60 box. That gives min(60/240, 40/200) = 0.2 and a size
		// of 20. Text with no width is limited by height alone.
		return probe * scale;
	}

	/**
	 * The text cut so that it plus the ellipsis fits maxWidth at textSize; text that fits already
	 * comes back unchanged.
	 */
	public static String ellipsize(Paint paint, String text, float textSize, float maxWidth, String ellipsis) {
		if (text == null)
			return null;
		float old = paint.getTextSize();
		paint.setTextSize(textSize);
		String result = text;
		if (paint.measureText(text) > maxWidth) {
			float room = maxWidth - paint.measureText(ellipsis);
			// breakText counts how many leading characters fit in room; when the ellipsis alone
			// fills the width, only the ellipsis comes back.
			int keep = (room > 0) ? paint.breakText(text, true, room, null) : 0;
			result = text.substring(0, keep) + ellipsis;
		}
		paint.setTextSize(old);
		return result;
	}

	public static float getLineHeight(Paint paint) {
		return paint.getFontSpacing();
	}

	/**
	 * Draws text, one line per '\n', placed in r by the flags above.
	 */
	public static void drawText(Canvas canvas, Paint paint, Rect r, CharSequence text, int flags) {
		if (text == null || r == null)
			return;
		String[] lines = text.toString().split("\n", -1);
		float lh = paint.getFontSpacing();
		float total = lh * lines.length;
		float y;
		// Bottom alignment sets the block's top so its last line ends at r.bottom; with neither
		// bit the block is centred on r.
		if ((flags & ALIGN_TOP) != 0)
			y = r.top;
		else if ((flags & ALIGN_BOTTOM) != 0)
			y = r.bottom - total;
		else
			y = r.exactCenterY() - total / 2;
		// Subtracting the ascent, which is negative, moves from the block's top down to the first
		// baseline.
		y -= paint.getFontMetrics().ascent;
		Paint.Align align = paint.getTextAlign();
		// Alignment is set to left because x is worked out as each line's left edge; the caller's
		// alignment is put back at the end.
		paint.setTextAlign(Paint.Align.LEFT);
		for (String line : lines) {
			float w = paint.measureText(line);
			float x;
			if ((flags & ALIGN_LEFT) != 0)
				x = r.left;
			else if ((flags & ALIGN_RIGHT) != 0)
				x = r.right - w;
			else
				x = r.exactCenterX() - w / 2;
			canvas.drawText(line, x, y, paint);
			y += lh;
		}
		paint.setTextAlign(align);
	}

	/**
	 * Draws d centred in a box of percent % of r.
	 */
	public static void drawIcon(Canvas canvas, Drawable d, Rect r, int percent, boolean keepAspect) {
		// Integer arithmetic: a 100 by 80 rect at 50 percent gives a 50 by 40 box centred in r.
		if (r != null)
			drawFitted(canvas, d, r, r.width() * percent / 100, r.height() * percent / 100, Gravity.CENTER, keepAspect);
	}

	/**
	 * Draws d fitted into r and placed by the android Gravity value.
	 */
	public static void drawDrawable(Canvas canvas, Drawable d, Rect r, int gravity, boolean keepAspect) {
		if (r != null)
			drawFitted(canvas, d, r, r.width(), r.height(), gravity, keepAspect);
	}

	public static void drawBackground(Canvas canvas, Drawable d, int left, int top, int right, int bottom) {
		if (d == null)
			return;
		d.setBounds(left, top, right, bottom);
		d.draw(canvas);
	}

	/**
	 * With keepAspect the drawable is scaled by its intrinsic size to fit w x h; otherwise it
	 * fills w x h.
	 */
	private static void drawFitted(Canvas canvas, Drawable d, Rect r, int w, int h, int gravity, boolean keepAspect) {
		if (d == null)
			return;
		int iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
		if (keepAspect && iw > 0 && ih > 0) {
			// The smaller ratio keeps the whole drawable inside the box: a 20 by 10 drawable in a
			// 50 by 40 box scales by 2.5 to 50 by 25. A drawable without an intrinsic size fills
			// the box.
			float s = Math.min((float) w / iw, (float) h / ih);
			w = Math.round(iw * s);
			h = Math.round(ih * s);
		}
		RectPool pool = RectPool.getInstance();
		PooledRect out = pool.acquire();
		// Gravity.apply writes the placed bounds into the pooled rect, and setBounds copies them,
		// so releasing the rect after drawing is fine.
		Gravity.apply(gravity, w, h, r, out.rect);
		d.setBounds(out.rect);
		d.draw(canvas);
		pool.release(out);
	}

	/**
	 * The view's top-left corner in its window, as {x, y}.
	 */
	public static int[] getViewLocation(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		return xy;
	}

	/**
	 * Moves r, given in v's coordinates, into window coordinates. r itself is changed and returned.
	 */
	public static Rect toGlobalRect(View v, Rect r) {
		int[] xy = getViewLocation(v);
		// Offsets by the view's window position; toLocalRect applies the opposite offset, so each
		// undoes the other.
		r.offset(xy[0], xy[1]);
		return r;
	}

	/**
	 * Moves r, given in window coordinates, into v's coordinates. r itself is changed and returned.
	 */
	public static Rect toLocalRect(View v, Rect r) {
		int[] xy = getViewLocation(v);
		r.offset(-xy[0], -xy[1]);
		return r;
	}
}
