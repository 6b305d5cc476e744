/*
 * Paints the toolbar string as a row of equal keys. The skin's background colour fills the view,
 * then each char gets a padded cell holding the key background drawable, or a grey rectangle, with
 * its char drawn in the key text colour. The setters store and invalidate, so every change
 * repaints. The paint and the rect are reused across draws.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.skin.KeyStyle;
import com.ralnelia.gkbd.skin.SkinInfo;
import com.ralnelia.gkbd.skin.SkinStyle;

/**
 * The number toolbar as the keyboard shows it: one key per character of the string, drawn in
 * the skin's key style, or grey keys without a skin.
 */
public class TSNumPadToolbarPreview extends View {

	private SkinInfo skin;
	private String keys = "";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect keyRect = new Rect();

	public TSNumPadToolbarPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setSkin(SkinInfo skin) {
		this.skin = skin;
		invalidate();
	}

	public void setString(String keys) {
		// Null becomes empty so onDraw can always take the length.
		this.keys = (keys == null) ? "" : keys;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		SkinStyle style = (skin == null) ? null : skin.getStyle();
		KeyStyle key = (style == null) ? null : style.keyStyle;
		canvas.drawColor(style == null ? 0xff303030 : style.backgroundColor);
		int count = keys.length();
		if (count == 0) {
			return;
		}
		// Integer division: 305 px over 10 keys gives 30 px cells and leaves 5 px of bare
		// background at the right; with a pad of 2 the first key spans x 2 to 28.
		int w = getWidth() / count;
		int pad = 2;
		paint.setTextSize(getHeight() * 0.5f);
		for (int i = 0; i < count; i++) {
			keyRect.set(i * w + pad, pad, (i + 1) * w - pad, getHeight() - pad);
			Drawable bg = (key == null) ? null : key.background;
			if (bg != null) {
				bg.setBounds(keyRect);
				bg.draw(canvas);
			}
			else {
				paint.setColor(0xff606060);
				canvas.drawRect(keyRect, paint);
			}
			paint.setColor(key == null ? 0xffffffff : key.textColor);
			// ascent is negative, so this baseline puts the middle of the text's height on the
			// cell's centre.
			float y = keyRect.centerY() - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(keys.substring(i, i + 1), keyRect.centerX(), y, paint);
		}
	}
}
