/*
 * Draws one key in the current skin: a padded background and a label fitted to the key. drawInRect
 * draws both, and Drawable.draw draws them unpressed in the drawable's bounds. The style comes
 * from the running service's skin on every draw, so a skin change shows without rebuilding keys.
 * The preview size and offset methods return base defaults for subclasses to change.
 */
package com.ralnelia.gkbd.view.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.skin.KeyStyle;
import com.ralnelia.gkbd.skin.SkinInfo;
import com.ralnelia.gkbd.skin.SkinStyle;
import com.ralnelia.gkbd.util.DrawUtil;
import com.ralnelia.globalkeyboard.TSGlobalIME;

/**
 * Draws one key, its background and label, in the current skin. Subclasses draw keys of their
 * own kind and may size the key preview themselves.
 */
public class KeyRect extends Drawable {
	/**
	 * The key may be null; then nothing is drawn, since getStyle returns null.
	 */
	protected Context context;
	protected Key key;
	protected boolean forPreview;

	public KeyRect(Context context, Key key, boolean forPreview) {
		this.context = context;
		this.forPreview = forPreview;
		// Goes through setKey, so a subclass that overrides it also sees the first key.
		setKey(key);
	}

	public void setKey(Key key) {
		this.key = key;
	}

	/** The preview size this key asks for; 0 or less leaves it to the skin. */
	public int getPreviewWidth() {
		// 0 tells the caller to use the skin's preview size.
		return 0;
	}

	public int getPreviewHeight() {
		return 0;
	}

	/**
	 * Base keys have borders and no preview offset.
	 */
	public boolean isBorderless() {
		return false;
	}

	public boolean hasPreviewOffset() {
		return false;
	}

	public int getPreviewOffset() {
		return 0;
	}

	private KeyStyle getStyle(boolean pressed) {
		// The skin is read from the running service on every call, so a key drawn while the
		// service is gone fails here.
		SkinInfo skin = TSGlobalIME.getInstance().getSkinInfo();
		if (skin == null || key == null) {
			return null;
		}
		SkinStyle style = skin.getStyle();
		// Every pressed key shares one pressed style, while released keys get a style chosen per
		// key.
		return pressed ? style.pressedKeyStyle : style.getKeyStyle(key);
	}

	public void drawBackground(Canvas canvas, Rect rect, boolean pressed) {
		KeyStyle keyStyle = getStyle(pressed);
		if (keyStyle != null) {
			// A copy, so the inset does not shrink the caller's rect, which is often the key's own
			// bounds.
			Rect r = new Rect(rect);
			// inset takes the same amount from both sides, so a 100x60 rect with padding 4 and 6
			// becomes 92x48.
			r.inset(keyStyle.padding.left, keyStyle.padding.top);
			DrawUtil.drawBackground(canvas, keyStyle.background, r.left, r.top, r.right, r.bottom);
		}
	}

	/** Draws a label centred in rect, in the key style's text colour. */
	public void drawLabel(Canvas canvas, Rect rect, boolean pressed, CharSequence label) {
		KeyStyle keyStyle = getStyle(pressed);
		if (keyStyle != null && label != null && label.length() > 0) {
			Paint paint = DrawUtil.obtainPaint(null);
			paint.setColor(keyStyle.textColor);
			// A one-char label is sized as if it were "W", so every single-letter key gets the
			// same text size. The text must fit within 70% of the key's width and 45% of its
			// height.
			paint.setTextSize(DrawUtil.fitTextSize(paint, label.length() > 1 ? label.toString() : "W", rect.width() * 0.7f, rect.height() * 0.45f));
			DrawUtil.drawText(canvas, paint, rect, label, 34);
			// The paint goes back through recyclePaint, which pairs with obtainPaint above.
			DrawUtil.recyclePaint(paint);
		}
	}

	public void drawInRect(Canvas canvas, Rect rect, boolean pressed) {
		drawBackground(canvas, rect, pressed);
		drawLabel(canvas, rect, pressed, key == null ? null : key.label);
	}

	@Override
	public void draw(Canvas canvas) {
		// A plain Drawable draw shows the key unpressed in the drawable's bounds.
		drawInRect(canvas, getBounds(), false);
	}

	/**
	 * Alpha and colour filters are ignored.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		// Reported as translucent, so the framework never treats the key as covering its bounds.
		return PixelFormat.TRANSLUCENT;
	}
}
