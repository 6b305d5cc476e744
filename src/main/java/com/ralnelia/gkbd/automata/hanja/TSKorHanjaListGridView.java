/*
 * A GridView that rewrites the id passed with each item click.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * The grid of Hanja in the Hanja popup. A click reports the time it happened as its id, which is
 * how HanjaPopup tells a fresh click.
 */
public class TSKorHanjaListGridView extends GridView {

	public TSKorHanjaListGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// Because the id is the current time in milliseconds, two clicks on the same cell reach
		// the listener with different ids.
		return super.performItemClick(view, position, System.currentTimeMillis());
	}
}
