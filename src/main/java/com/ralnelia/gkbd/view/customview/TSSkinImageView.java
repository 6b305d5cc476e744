/*
 * Draws a skin preview picture stretched over the whole view, plus a stroked frame inside the
 * edges while setApplying(true) is in effect. Both setters redraw at once.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A skin's preview picture, framed while it is the skin in use.
 */
public class TSSkinImageView extends View {
	private Drawable image;
	private boolean applying;
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TSSkinImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		framePaint.setStyle(Paint.Style.STROKE);
		// Three density-independent pixels converted to screen pixels for the stroke.
		framePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		framePaint.setColor(0xff43a047);
	}

	public void setImage(Drawable image) {
		this.image = image;
		invalidate();
	}

	public void setApplying(boolean applying) {
		this.applying = applying;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (image != null) {
			// The bounds are set on every draw, so the picture follows size changes.
			image.setBounds(0, 0, getWidth(), getHeight());
			image.draw(canvas);
		}
		if (applying) {
			// A stroke is centred on its path, so insetting by half its width keeps the whole
			// frame inside the view: at density 2 the stroke is 6px and the rect starts at 3.
			float half = framePaint.getStrokeWidth() / 2;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, framePaint);
		}
	}
}
