/*
 * Draws a strip of four buttons, three labelled radio buttons that choose a Hanja display mode and
 * a square close button at the right edge, and turns touches into callbacks. Layout and drawables
 * are built lazily on the first onDraw, when the view's size is known; until then buttonRects is
 * null and buttonAt yields -1. A touch down records the pressed index, moves update it, and
 * release reports onCloseRequested for the last button or onModeChanged for a radio button, then
 * clears it. A pressed button is drawn with priority over the selected one.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ralnelia.gkbd.util.DrawUtil;
import com.ralnelia.gkbd.util.ConfigStore;
import com.ralnelia.gkbd.util.HitTest;
import com.ralnelia.gkbd.util.pool.PooledRect;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.view.customview.TSSingleTouchView;

public class TSKorHanjaButtonSet extends TSSingleTouchView {

    public interface Listener {

        void onModeChanged (int mode);
        void onCloseRequested ();
    }

    /**
     * A label's index is the mode value it selects; index 3, past the labels, is the close button.
     */
    final static String [] labels = new String [] { "漢", "漢(한)", "한(漢)"};

    Listener callback;
    /**
     * radioIcons holds normal, pressed and selected; closeIcons holds normal and pressed.
     */
    Drawable [] radioIcons, closeIcons;
    Rect [] buttonRects;

    int mode;
    /**
     * -1 means no button is held.
     */
    int pressed = -1;
    /**
     * Set once in loadResources by fitting labels[2]; every label is drawn at this size.
     */
    float textSize;

    public TSKorHanjaButtonSet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the callback
     */
    public void setCallback(Listener toMe) {
        callback = toMe;
    }

    /**
     * Sets the mode which has to be highlighted
     * 
     * @param mode
     */
    public void setCurMode(int mode) {
        // Does not invalidate; the highlight changes on the next draw.
        this.mode = mode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // loadResources returns at once after its first run, so the layout stays at the size the
        // view had when first drawn.
        Paint p = DrawUtil.obtainPaint (null);
        loadResources (p);
        super.onDraw(canvas);

        int labelCount, buttonCount, textLeft;
        Drawable icon;
        Rect r;
        boolean isPressed, isSelected;
        buttonCount = buttonRects.length;
        labelCount = labels.length;
        RectPool pool = RectPool.getInstance ();
        // One pooled rect is reused for every button and returned to the pool after the loop.
        PooledRect pooled = pool.acquire ();
        r = pooled.rect;

        for (int j = 0; j < buttonCount; j++) {
            isPressed = (pressed == j);
            isSelected = (j == mode);
            icon = null;
            r.set (buttonRects [j]);
            if (j >= labelCount) {
                if (isPressed)
                    icon = closeIcons [1];
                else
                    icon = closeIcons [0];
            } else {
                if (isPressed)
                    icon = radioIcons [1];
                else
                    icon = radioIcons [0];
                // The selected icon shows only while the button is not held; pressing overrides
                // selection.
                if (!isPressed && isSelected)
                    icon = radioIcons [2];
                // The radio icon takes a square at the button's left edge, as wide as the button
                // is tall.
                r.right = r.left + r.height ();
            }

            if (icon != null) {
                if (j < labelCount)
                    DrawUtil.drawIcon (canvas, icon, r, 70, true);
                else
                    DrawUtil.drawIcon (canvas, icon, r, 60, true);
            }

            if (j < labelCount) {
                // The label area starts where the icon square ends and runs to the button's right
                // edge.
                textLeft = r.right;
                r.set (buttonRects [j]);
                r.left = textLeft;
                p.setTextSize (textSize);
                // Pressed and selected labels are enlarged by 10%; pressed is checked first, so a
                // held selected button shows light blue.
                if (isPressed) {
                    p.setColor (0xff64b9cf); // light blue
                    p.setTextSize (textSize * 1.1f);
                } else if (isSelected) {
                    p.setColor (0xffee8004); // orange
                    p.setTextSize (textSize * 1.1f);
                } else
                    p.setColor (0xffffffff); // white
                DrawUtil.drawText (canvas, p, r, labels[j], 34);
            }
        }
        pool.release (pooled);
        DrawUtil.recyclePaint (p);
    }

    /**
     * Loads the drawables and lays out the button rectangles once.
     */
    synchronized private void loadResources(Paint forSizing) {

        // radioIcons doubles as the loaded flag; synchronized keeps two callers from building the
        // layout twice.
        if (radioIcons!=null)
            return;

        int width = getWidth();
        int height = getHeight();
        RectPool pool = RectPool.getInstance ();

        radioIcons = new Drawable [3];
        ConfigStore config = ConfigStore.getInstance(getContext());
        radioIcons[0] = config.getDrawable("tskohanja_radio_normal", null);
        radioIcons[1] = config.getDrawable("tskohanja_radio_over", null);
        radioIcons[2] = config.getDrawable("tskohanja_radio_select", null);
        closeIcons = new Drawable [2];
        closeIcons[0] = config.getDrawable("tskohanja_close_normal", null);
        closeIcons[1] = config.getDrawable("tskohanja_close_over", null);

        // With width 400 and height 40, padding is 120 and spare is 0. With width 401, spare is 1,
        // and that spare pixel widens button 2.
        int padding = (width - height) / 3;
        // spare is the remainder of dividing by 3, so it ranges from 0 to 2.
        int spare = (width - height - 3 * padding);

        buttonRects = new Rect [4];
        final int len = buttonRects.length;
        // The close button is a square at the right edge: with width 400 and height 40 it spans
        // 360..400.
        buttonRects [len - 1] = new Rect (0, 0, width, height);
        buttonRects [len - 1].left = buttonRects [len - 1].right - height;

        // Buttons 2 and 1 are laid from right to left, each padding wide and ending where its
        // right neighbour starts; with 400x40 button 2 spans 240..360, button 1 spans 120..240 and
        // button 0 spans 0..120.
        for (int i = len - 2; i >= 1; i--) {
            buttonRects[i] = new Rect (0, 0, width, height);
            buttonRects[i].right = (i < len - 2) ? buttonRects [i + 1].left : buttonRects [len - 1].left;
            buttonRects[i].left = buttonRects[i].right - padding;
            if (spare > 0) {
                spare--;
                buttonRects [i].left--;
            }
        }
        // the first button takes the remaining space on the left
        buttonRects[0] = new Rect (0, 0, width, height);
        buttonRects[0].right = buttonRects [1].left;

        // A pooled copy is trimmed, so buttonRects[0] itself keeps its full bounds.
        PooledRect p = pool.acquire (buttonRects [0]);
        
        // leave room for the radio icon
        final Rect r = p.rect;
        r.left += buttonRects[0].height ();

        // The text must fit within 80% of the label area's width and height.
        textSize = DrawUtil.fitTextSize(forSizing, labels[2], r.width()*0.8F, r.height()*0.8F);
        pool.release (p);
    }

    @Override
    protected boolean onTouchDown(float x, float y) {
        pressed = buttonAt (x, y);
        if (pressed < 0)
            return false;
        invalidate ();
        return true;
    }

    /** Fires the callback if a key was pressed. */
    @Override
    protected void onTouchUp(float x, float y) {
        if ((pressed > -1) && (callback != null)) {
            if (pressed >= labels.length) {
                callback.onCloseRequested ();
            } else {
                // mode is updated here so the highlight moves at once, without waiting for
                // setCurMode.
                mode = pressed;
                callback.onModeChanged (pressed);
            }
        }
        pressed = -1;
        invalidate ();
    }

    @Override
    protected void onTouchMove(float x, float y) {
        // Sliding off every button sets pressed to -1, so a release there fires nothing.
        int p = buttonAt (x, y);
        if (pressed == p) // nothing changed;
            return;
        pressed = p;
        invalidate ();
    }

    private int buttonAt(float x, float y) {
        int ret = -1;
        try {
            final int len = buttonRects.length;
            for (int i = 0; i < len; i++) {
                if (HitTest.contains(buttonRects[i], (int) x, (int) y)) {
                    ret = i;
                    break;
                }
            }
        } catch (Exception ignore) {
        }

        return ret;
    }
}
