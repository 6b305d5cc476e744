/*
 * Shows a popup laid exactly over an anchor view, listing the Hanja candidates for a reading in a
 * grid above a row of mode buttons. The constructor inflates the content and registers itself as
 * the button set's callback. show() must run before any item click, because onItemClick reads the
 * data stored there. The display mode is read from the "kor_hanja_mode" setting on each show and
 * written back whenever a mode button is pressed. A pick is passed to the listener with the data,
 * the position and the mode.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.KeyboardEnvironment;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.util.DrawUtil;
import com.ralnelia.gkbd.util.ConfigStore;

/**
 * The popup containing the list of Hanja entries.
 */

public class HanjaPopup extends PopupWindow
        implements AdapterView.OnItemClickListener, TSKorHanjaButtonSet.Listener {

    public interface OnHanjaSelectedListener {
    	
    	 /**
    	  * mode is the display mode chosen in the button set, or 0 when onItemClick forces it.
    	  */
    	 void onHanjaSelected (HanjaData data, int item, int mode);
    }

    private HanjaData data;
   	private Context context;
    private View anchor;
    private TSKorHanjaListGridView gridView;
    private TSKorHanjaButtonSet buttonSet;
    private OnHanjaSelectedListener listener;
    private int mode;

    public HanjaPopup (Context context, View view, OnHanjaSelectedListener listener) {
        super (context);
        this.context = context;
        this.listener = listener;
        this.anchor = view;

        ViewGroup mask = ConfigStore.inflate(context, "tskorhanjapoupcontent");
        // Only direct children are searched, and a TSKorHanjaButtonSet must be among them, since
        // setCallback below uses buttonSet without the null check that show() applies.
        final int len = mask.getChildCount();
        View child;
        for (int i = 0; i < len; i++) {
            child = mask.getChildAt(i);
            if (child instanceof TSKorHanjaListGridView)
                this.gridView = (TSKorHanjaListGridView)child;
            else if (child instanceof TSKorHanjaButtonSet)
                this.buttonSet = (TSKorHanjaButtonSet)child;
        }
        buttonSet.setCallback(this);
        setTouchable(true);
        setBackgroundDrawable(null);
        setContentView(mask);
    }

    /**
     * Dismisses the window.
     */
    public void dismissIfShowing() {
        if (isShowing())
            dismiss();
    }

    /**
     * The item id is taken as a time stamp; the selection is only reported
     * when it lies less than 100 ms in the past.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With a one-character reading such as "A", the mode sent is 0 whatever was chosen;
        // readings of two or more characters always keep the chosen mode.
        int selMode = mode;
        String input = data.getReading().toString();
        if (input.length() == 1) {
            char first = input.charAt(0);
            // a single character outside the Hangul syllables block
            if ((first < '\uac00') || (first > '\ud7a3'))
                selMode = 0;
        }
        // Elapsed milliseconds; an id 250 ms in the past gives 250 and the click is dropped.
        long units = System.currentTimeMillis() - id;
        if ((units > -1) && (units < 100))
            listener.onHanjaSelected (data, position, selMode);
    }

    /**
     * Shows the popup over the anchor view, using the data provided.
     * @param data
     */
    public void show(HanjaData data) {
        this.data = data;

        SettingsStore settings = SettingsStore.getInstance(context);
        HanjaListAdapter adapter =  new HanjaListAdapter(context, data);
        // Falls back to mode 0 when nothing has been saved yet.
        mode = settings.getInt ("kor_hanja_mode", 0);
        if (buttonSet!=null)
            buttonSet.setCurMode(mode);

        if (gridView!=null) {
            int columns, readingLength;
            KeyboardEnvironment kEnv = KeyboardEnvironment.getInstance(context);
            // Columns shrink for longer readings: landscape with a 3-character reading gives 8/3+1
            // = 3, portrait with 2 characters gives 5/2+1 = 3.
            columns = 5;
            if (kEnv.isLandscape()) {
                columns = 8;
            }

            readingLength = data.getReading().length();
            if (readingLength>1)
                columns = columns/readingLength + 1;
            if (columns<1)
                columns = 1;

            this.gridView.setNumColumns(columns);
            this.gridView.setAdapter(adapter);
            this.gridView.setOnItemClickListener(this);
            adapter.notifyDataSetChanged();
        }

        float wid, hei;
        wid = anchor.getWidth();
        hei = anchor.getHeight();

        float px, py;
        // The popup is placed at the anchor's own location with LEFT|TOP gravity and given the
        // anchor's size, so it covers the anchor exactly.
        int [] position = DrawUtil.getViewLocation(anchor);
        px = position[0];
        py = position[1];

        if (isShowing()) {
            // already visible: move and resize
            update((int)px, (int)py, (int)(wid + 0.99f), (int)(hei + 0.99f));
        } else {
            // Adding 0.99 before truncating rounds a fractional size up, so 120.5 becomes 121
            // while 120 stays 120.
            setWidth((int)(wid + 0.99f));
            setHeight((int)(hei + 0.99f));
            showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, (int)px, (int)py);
        }
        
        if (gridView!=null) {
            // Gives the grid focus so it receives key input right away.
            gridView.requestFocus();
        }
    }

    public void onDismiss() {
    }

    @Override
    public void onCloseRequested() {
        dismissIfShowing();
    }

    @Override
    public void onModeChanged(int newMode) {
        // Saved at once, so the next show() opens with this mode.
        mode = newMode;
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.putInt("kor_hanja_mode", mode);
    }
}
