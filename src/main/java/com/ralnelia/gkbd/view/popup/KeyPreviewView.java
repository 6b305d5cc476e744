/*
 * Draws the key preview shown inside KeyPreviewPopup. bindKey computes the preview size and an
 * inner content rect from the key bounds, the skin style and any KeyRect background. onMeasure
 * reports that size, and onDraw paints the background plus either the label text or the key's
 * drawable. The key field is public and is cleared by the popup's hide, after which the view draws
 * and measures nothing. Touches are always declined.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import com.ralnelia.gkbd.KeyboardEnvironment;
import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.skin.KeyStyle;
import com.ralnelia.gkbd.skin.SkinStyle;
import com.ralnelia.gkbd.util.DrawUtil;
import com.ralnelia.gkbd.view.keyboard.KeyRect;

class KeyPreviewView extends View {
    /**
     * Inner rect for the label or drawable, inset by the key style's padding unless the background
     * is borderless.
     */
    private Rect bounds;
    private String label;
    private float textSize;
    private int previewWidth, previewHeight;
    private KeyStyle keyStyle;
    private KeyPreviewPopup.KeyLabelProvider labelProvider;
    public Key key;

    public KeyPreviewView(Context c, KeyPreviewPopup.KeyLabelProvider provider) {
        super(c);

        labelProvider = provider;
        bounds = new Rect();
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Text width plus the style's left and right padding. The result is 0 for a null or empty
     * label. The Paint comes from DrawUtil's pool and goes back to it afterwards.
     */
    private static float measureLabel(CharSequence label, KeyStyle key, float textSize) {
        float width = 0.0f;

        if (label != null) {
            int labelLength = label.length();
            if (labelLength >= 1) {
                Paint paint = DrawUtil.obtainPaint(null);

                paint.setTextSize(textSize);

                width = paint.measureText(label, 0, labelLength);
                if (key.padding != null) {
                    width += key.padding.left + key.padding.right;
                }

                DrawUtil.recyclePaint(paint);
            }
        }

        return width;
    }

    /**
     * The width starts as the key's width and the height as the skin's preview height. A KeyRect
     * background with a positive preview width or height overrides them. Only when neither is
     * overridden can a wider label widen the preview; for example, a 90 px key with a label of 100
     * px plus 10+10 padding gets 120. The skin's minimum width applies in every case.
     */
    public void bindKey(Key key, KeyStyle style, SkinStyle skinStyle) {
        boolean backgroundChanged = false;

        label = null;
        keyStyle = style;
        this.key = key;

        previewWidth = key.getBounds().width();
        previewHeight = (int) skinStyle.previewHeight;

        // Borderless KeyRect backgrounds get no padding inset, and onDraw also skips their
        // background.
        boolean hasPadding = true;

        Drawable keyBg = null;
        if (labelProvider != null) {
            keyBg = labelProvider.getKeyDrawable(key);

            if (keyBg != null && keyBg instanceof KeyRect) {
                KeyRect rect = (KeyRect) keyBg;
                int w = rect.getPreviewWidth(), h = rect.getPreviewHeight();

                if (h > 0) {
                    previewHeight = h;
                    backgroundChanged = true;
                }

                if (w > 0) {
                    previewWidth = w;
                    backgroundChanged = true;
                }

                hasPadding = rect.isBorderless() == false;
            }
        }

        CharSequence keyLabel = null;

        if (labelProvider == null)
            keyLabel = key.label;
        else
            keyLabel = labelProvider.getKeyLabel(key);

        // An empty label is treated as no label, so no measuring is done.
        if (keyLabel != null && keyLabel.length() <= 0)
            keyLabel = null;

        // Without a provider, half the key's height, as the keyboard draws its labels.
        textSize = labelProvider != null ? labelProvider.getKeyTextSize(this.key) : key.getBounds().height() * 0.5f;

        float labelWidth = 0f;

        if (keyLabel != null)
            labelWidth = measureLabel(keyLabel, style, textSize);

        // backgroundChanged is set by either dimension, so an override of the height alone also
        // stops the label from widening the preview.
        if (backgroundChanged == false && labelWidth > 0 && labelWidth > previewWidth)
            previewWidth = (int) labelWidth;

        if (previewWidth < skinStyle.previewMinWidth)
            previewWidth = (int) skinStyle.previewMinWidth;

        if (keyStyle != null) {
            bounds.set(0, 0, previewWidth, previewHeight);
            if (keyStyle.padding != null && hasPadding == true) {
                bounds.left += keyStyle.padding.left;
                bounds.top += keyStyle.padding.top;
                bounds.right -= keyStyle.padding.right;
                bounds.bottom -= keyStyle.padding.bottom;
            }
        }
    }

    /**
     * Without a bound key and style, nothing is drawn. When a drawable is available, label stays
     * null and the drawable is drawn instead of text. Otherwise the label is chosen in this order:
     * this.label, then the provider's label, then secondaryLabel or label depending on sub mode.
     */
    protected void onDraw(Canvas canvas) {
        if (keyStyle == null || key == null)
            return;

        Drawable keyBg = null;

        if (labelProvider != null)
            keyBg = labelProvider.getKeyDrawable(key);

        boolean hasPadding = true;

        if (keyBg != null && keyBg instanceof KeyRect) {
            KeyRect rect = (KeyRect) keyBg;
            if (rect.isBorderless() == true)
                hasPadding = false;
            else
                hasPadding = true;
        }

        {
            // In sub mode, a key with more than one label uses the multi-label background.
            boolean twinKey = KeyboardEnvironment.getInstance(getContext()).hasSubMode();
            if(hasPadding) {
                DrawUtil.drawBackground(canvas, (key.getLabelCount(twinKey) > 1) ? keyStyle.multiBackground : keyStyle.background, 0, 0, previewWidth, previewHeight);
            }

            Paint paint = DrawUtil.obtainPaint(null);
            paint.setColor(keyStyle.textColor);

            CharSequence label = null;

            if (keyBg == null) {
                if (this.label != null && this.label.length() > 0)
                    label = this.label;
                else {
                    label = (twinKey == true) ? key.secondaryLabel : key.label;

                    if (labelProvider != null)
                        label = labelProvider.getKeyLabel(key);
                }

                // "(+)" is drawn once at half alpha, and label is then cleared so the normal text
                // path below does not draw it again.
                if(label != null && label.equals("(+)")) {
                    int alpha = paint.getAlpha();
                    paint.setAlpha(alpha>>1);

                    paint.setTextSize(textSize);

                    paint.setColor(keyStyle.textColor);

                    DrawUtil.drawText(canvas, paint, bounds, "(+)", 34);


                    paint.setAlpha(alpha);
                    // drawn once, dimmed
                    label = null;
                }
            }

            if (label != null && label.length() > 0) {
                paint.setTextSize(textSize);
                paint.setColor(keyStyle.textColor);

                DrawUtil.drawText(canvas, paint, bounds, label, 34);
            } else if (keyBg != null) {
                try {
                    if (keyBg instanceof KeyRect) {
                        ((KeyRect) keyBg).drawInRect(canvas, bounds, false);
                    } else {
                        DrawUtil.drawDrawable(canvas, keyBg, bounds, Gravity.BOTTOM, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            DrawUtil.recyclePaint(paint);

        }
    }

    /**
     * A bound key reports the size from bindKey, adjusted by the measure specs; otherwise the
     * default measurement is used.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (keyStyle == null || key == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(resolveSize(previewWidth, widthMeasureSpec), resolveSize(previewHeight, heightMeasureSpec));
        }
    }

    /**
     * Returning false declines every touch, so the preview never takes input.
     */
    public boolean onTouchEvent(android.view.MotionEvent event) {
        return false;
    }
}
