/*
 * A fixed-size view that draws one char over the preview style's key background. The size comes
 * from the public fields that onMeasure reports. setSymbol and setPreviewStyle only store their
 * value and do not invalidate.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.ralnelia.gkbd.skin.PreviewStyle;
import com.ralnelia.gkbd.util.DrawUtil;

/**
 * Shows one symbol on the preview style's background.
 */
class SymbolView extends View {
	public int viewWidth;
	public int viewHeight;
	private char symbol = ' ';
	private PreviewStyle style;

	public SymbolView(Context c) {
		super(c);
		// 48 dp in pixels, e.g. 96 px at density 2.0.
		viewWidth = viewHeight = (int) (48 * c.getResources().getDisplayMetrics().density);
	}

	public void setSymbol(char ch) {
		symbol = ch;
	}

	public void setPreviewStyle(PreviewStyle style) {
		this.style = style;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect r = new Rect(0, 0, viewWidth, viewHeight);
		Paint paint = DrawUtil.obtainPaint(null);
		paint.setColor(0xff000000);
		if (style != null) {
			DrawUtil.drawBackground(canvas, style.keyStyle.background, 0, 0, viewWidth, viewHeight);
			paint.setColor(style.keyStyle.textColor);
		}
		// Text height is 60% of the view, 57.6 px for a 96 px view; without a style the text is
		// black on no background.
		paint.setTextSize(viewHeight * 0.6f);
		DrawUtil.drawText(canvas, paint, r, String.valueOf(symbol), 34);
		DrawUtil.recyclePaint(paint);
	}
}
