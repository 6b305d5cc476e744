/*
 * Shows a single symbol in a non-touchable popup above a point on the anchor view. It is used, for
 * example, to show an arrow for a D-pad key code. showAt turns a point relative to the anchor into
 * screen coordinates, centres the view on it horizontally and lifts it two view heights above it.
 * Calling showAt with visible false dismisses the popup.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.skin.PreviewStyle;
import com.ralnelia.gkbd.util.DrawUtil;

public class SymbolPopup extends PopupWindow {
    private View anchor;
    private SymbolView symbolView;

    public SymbolPopup(Context context, View anchor) {
        super(context);

        this.anchor = anchor;
        symbolView = new SymbolView(context);

        setTouchable(false);
        setBackgroundDrawable(null);
        setContentView(symbolView);
    }

    public void setAnchor(View anchor){
        this.anchor = anchor;
    }

    public int getPopupHeight(){
        return symbolView.viewHeight;
    }

    /**
     * The four D-pad directions map to arrow glyphs; any other key code shows a space.
     */
    public void showArrowForKeyCode(int keyCode){
        switch(keyCode){
            case KeyEvent.KEYCODE_DPAD_DOWN:
                setSymbol('▼');
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                setSymbol('▲');
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                setSymbol('◀');
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                setSymbol('▶');
                break;

            default:
                setSymbol(' ');
                break;
        }
    }

    /**
     * requestLayout makes the view measure again for the new glyph before it is redrawn.
     */
    public void setSymbol(char ch){
        if(symbolView != null) {
            symbolView.setSymbol(ch);
            symbolView.requestLayout();
            symbolView.invalidate();
        }
    }

    public void setPreviewData(PreviewStyle data){
        if(symbolView != null)
            symbolView.setPreviewStyle(data);
    }

    /**
     * Example: x 200, y 500, view 60x40, anchor at screen (0, 1000). Then x = 200 - 30 = 170 and y
     * = 1500 - 80 = 1420.
     */
    public void showAt(int x, int y, boolean visible){
        if(visible){
            int pw = symbolView.viewWidth, ph = symbolView.viewHeight;

            x -= pw/2;

            int[] xy = DrawUtil.getViewLocation(anchor);

            x += xy[0];
            y += xy[1];

            y -= ph*2;

            if(isShowing())
                update(x, y, pw, ph);
            else{
                setWidth(pw);
                setHeight(ph);
                showAtLocation(anchor, Gravity.TOP|Gravity.LEFT, x, y);
            }

            symbolView.requestLayout();
            symbolView.invalidate();
        }else if(isShowing()){
            dismiss();
        }
    }
}
