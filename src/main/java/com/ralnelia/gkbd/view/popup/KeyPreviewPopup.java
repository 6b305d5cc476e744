/*
 * Shows a non-touchable preview of the pressed key above the keyboard. showForKeyAt reads the
 * current skin style from the TSGlobalIME singleton and binds the key into KeyPreviewView, which
 * computes the preview size. It then converts the key bounds to screen coordinates and places the
 * popup centred over the key, with its bottom at the key's top plus a vertical offset, clamped to
 * the anchor's left and right edges. A repeated call for the same key while the popup is showing
 * only redraws it. KeyLabelProvider supplies the drawable, label and text size used both here and
 * by KeyPreviewView.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.skin.KeyStyle;
import com.ralnelia.gkbd.skin.SkinInfo;
import com.ralnelia.gkbd.skin.SkinStyle;
import com.ralnelia.gkbd.util.DrawUtil;
import com.ralnelia.gkbd.util.pool.PooledRect;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.view.keyboard.KeyRect;
import com.ralnelia.globalkeyboard.TSGlobalIME;

/**
 * 키보드 위에 보이는 선택된 키 미리보기.
 *
 *
 */
public class KeyPreviewPopup extends PopupWindow {

    public static interface KeyLabelProvider
    {
        Drawable getKeyDrawable(Key key);
        CharSequence getKeyLabel(Key key);
        float getKeyTextSize(Key key);
    }

    private View anchor;
    private KeyPreviewView previewView;
    private KeyLabelProvider provider;

    public KeyPreviewPopup(Context c, View anchor, KeyLabelProvider provider) {
        super(c);

        this.anchor = anchor;
        this.provider = provider;
        previewView = new KeyPreviewView(c, provider);

        setTouchable(false);
        setBackgroundDrawable(null);
        setContentView(previewView);
    }

    /**
     * The visible window was placed relative to the old anchor, so it is hidden before the anchor
     * is swapped.
     */
    public void setAnchor(View anchor){
        if(isShowing())
            hide();

        this.anchor = anchor;
    }

    public void refresh(){
        if(previewView != null)
            previewView.invalidate();
    }

    public void hide(){
        if(isShowing()) {
            // Clearing the key makes onDraw and onMeasure fall back to drawing nothing until the
            // next bindKey.
            previewView.key = null;
            dismiss();
        }
    }

    public void showForKey(Key key){
        showForKeyAt(key, null);
    }

    /**
     * keyView, when given, is the view whose coordinates key.getBounds() uses; otherwise anchor's
     * are used. A null key or a missing skin or style hides the popup.
     */
    public void showForKeyAt(Key key, View keyView){
        if(key == null && isShowing() == false)
            return;

        if(key == null) {
            hide();
            return;
        }

        /// SKIN 정보 로드.
        SkinInfo skininfo = TSGlobalIME.getInstance().getSkinInfo();
        if(skininfo == null) {
            hide();
            return;
        }

        /// SKIN 스타일정보 로드.
        SkinStyle style = skininfo.getStyle();
        if(style == null) {
            hide();
            return;
        }

        KeyStyle keyStyle = style.getKeyStyle(key);

        // Read before bindKey, because bindKey overwrites previewView.key.
        Key oldkey = previewView.key;
        previewView.bindKey(key, keyStyle, style);

        // Same key while showing: the view is redrawn but not moved or resized.
        if(previewView != null && oldkey == key && isShowing() == true) {
            /// 동일한 키가 선택된 경우.

            previewView.invalidate();
        } else {
            RectPool rpool = RectPool.getInstance();
            // The pooled rect is returned below, after the local rect has been computed from it.
            PooledRect pr = rpool.acquire(key.getBounds());

            Rect keyRect = pr.rect;
            keyRect.set(key.getBounds());

            if(keyView != null)
                keyRect = DrawUtil.toGlobalRect(keyView, keyRect);
            else
                keyRect = DrawUtil.toGlobalRect(anchor, keyRect);

            int pw = previewView.getPreviewWidth(), ph = previewView.getPreviewHeight();
            // The skin's default offset; a KeyRect background with its own preview offset replaces
            // it for keys with a custom background.
            int yo = (int)style.previewOffsetY;

            if(key.hasCustomBackground == true) {
                Drawable keyBg = provider.getKeyDrawable(key);

                if(keyBg != null && keyBg instanceof KeyRect && ((KeyRect)keyBg).hasPreviewOffset() == true) {
                    yo = ((KeyRect)keyBg).getPreviewOffset();
                }
            }

            Rect pRect = DrawUtil.toLocalRect(anchor, keyRect);
            // Example: key left 100, width 80, top 300, preview 120x150, yo 0. Then px = 100 +
            // (80-120)/2 = 80 and py = 300 - 150 = 150, before the anchor's screen position is
            // added.
            int py = pRect.top + yo - ph;
            int px = pRect.left + (pRect.width() - pw)/2;

            int[] xy = DrawUtil.getViewLocation(anchor);

            px += xy[0];
            py += xy[1];

            if(px < 0)
                px = 0;

            rpool.release(pr);

            // The right edge of the anchor; a preview that would extend past it is shifted left.
            int ax = xy[0] + anchor.getMeasuredWidth();
            if (px + pw > ax)
                px = ax - pw;

            /// 팝업 정보 설정.
            if(isShowing() == true) {
                update(px, py, pw, ph);
                refresh();
            } else {
                // The size is applied only when it changed or when a keyView is given.
                if(getWidth() != pw || getHeight() != ph || keyView != null) {
                    setWidth(pw);
                    setHeight(ph);
                }
                showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, px, py);
            }
        }
    }
}
