/*
 * Lets the user position a picture as the keyboard background. The picture is scaled to cover the
 * view, and dragging shifts it within the slack that the scaling leaves. saveImage renders the
 * same placement into a bitmap of the view's size and writes it as a PNG to the portrait or
 * landscape image path. placement clamps the stored offsets, so onDraw and saveImage always agree
 * on what is shown.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralnelia.gkbd.settings.SettingsStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows a picture filling the view, moved by dragging; saveImage writes what the view shows as
 * the keyboard's background picture.
 */
public class TSImageEditView extends View {

	private Bitmap bitmap;
	private boolean landscape;
	/**
	 * Drag displacement from the centred position, in view pixels; reset to 0 on every new bitmap.
	 */
	private float offsetX, offsetY;
	/**
	 * The last touch point, so each move adds only the change since the previous event.
	 */
	private float lastX, lastY;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public TSImageEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * bitmap may be null to clear; landscape picks the picture that saveImage writes.
	 */
	public void setBitmap(Bitmap bitmap, boolean landscape) {
		this.bitmap = bitmap;
		this.landscape = landscape;
		offsetX = offsetY = 0;
		invalidate();
	}

	/**
	 * Scales the picture to cover w x h and moves it by the drag, kept so that it still covers.
	 */
	private Matrix placement(int w, int h) {
		// For a 400x200 view and a 100x100 bitmap the scale is max(4, 2) = 4, giving a 400x400
		// picture: slackX is 0 and slackY is 100.
		float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		float slackX = (bitmap.getWidth() * scale - w) / 2;
		float slackY = (bitmap.getHeight() * scale - h) / 2;
		// The clamped values are written back, so dragging past an edge does not build up offset
		// that would first have to be dragged back.
		offsetX = Math.max(-slackX, Math.min(slackX, offsetX));
		offsetY = Math.max(-slackY, Math.min(slackY, offsetY));
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		// The translation is applied after scaling, in view pixels. With offsetY 0 the picture
		// moves up by slackY and sits centred; with offsetY 100 its top edge meets the view's top.
		m.postTranslate(offsetX - slackX, offsetY - slackY);
		return m;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until the view has a size.
		if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
			canvas.drawBitmap(bitmap, placement(getWidth(), getHeight()), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Adds the change since the last point and then falls through so the current point
			// becomes the new last point.
			offsetX += event.getX() - lastX;
			offsetY += event.getY() - lastY;
			invalidate();
			// fall through
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Writes the shown part as a PNG to SettingsStore.getImagePath; false when there is no
	 * picture or the file cannot be written.
	 */
	public boolean saveImage() {
		if (bitmap == null) {
			return false;
		}
		// Before layout the bitmap's own size is used, which gives scale 1 and no slack, so the
		// whole picture is saved unmoved.
		int w = getWidth() > 0 ? getWidth() : bitmap.getWidth();
		int h = getHeight() > 0 ? getHeight() : bitmap.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(bitmap, placement(w, h), paint);
		File file = new File(SettingsStore.getImagePath(getContext(), landscape));
		file.getParentFile().mkdirs();
		try {
			FileOutputStream stream = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value of 100 has no effect on the result.
				return out.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			finally {
				// The stream is closed even when compress throws.
				stream.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			// The temporary bitmap is recycled on every path, including after a successful return.
			out.recycle();
		}
	}
}
