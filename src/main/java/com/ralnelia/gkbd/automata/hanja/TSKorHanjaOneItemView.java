/*
 * Fills the two child TextViews of an inflated cell with a Hanja and its meaning.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One cell of the Hanja grid: the Hanja over its meaning, the two TextViews of the
 * tskorhanjaoneitem layout.
 */
public class TSKorHanjaOneItemView extends LinearLayout {

	public TSKorHanjaOneItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The layout's first two children must be TextViews in the order Hanja, then meaning, or the
	 * casts fail.
	 */
	public void setItem(CharSequence hanja, CharSequence meaning, int position, int index) {
		((TextView) getChildAt(0)).setText(hanja);
		((TextView) getChildAt(1)).setText(meaning);
	}
}
