/*
 * A list row for a phrase: a text that takes the free width and a delete button to its right. Taps
 * on either are passed to the Callback with the row's current item. setItem and setCallback can be
 * called after the row is built, because the click listeners read both fields when tapped.
 */
package com.ralnelia.gkbd.view.customview.listcells;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.gkbd.phrase.Candidate;
import com.ralnelia.gkbd.view.customview.TSTextButton;

/**
 * A phrase row: the phrase, which opens its editing when tapped, and a delete button.
 */
public class TSFQUSListItemSentence extends LinearLayout {

	public interface Callback {
		void onEditItem(Candidate item);

		void onDeleteItem(Candidate item);
	}

	private TextView textView;
	private Candidate item;
	/**
	 * May stay null, in which case taps do nothing.
	 */
	private Callback callback;

	public static TSFQUSListItemSentence create(Context context) {
		return new TSFQUSListItemSentence(context);
	}

	public TSFQUSListItemSentence(Context context) {
		super(context);
		// 12 density-independent pixels in screen pixels, used as padding on all four sides of the
		// text.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		setGravity(Gravity.CENTER_VERTICAL);
		textView = new TextView(context);
		textView.setTextSize(16);
		textView.setTextColor(0xff222222);
		textView.setPadding(pad, pad, pad, pad);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					// The item is passed as it is when tapped, and it may be null.
					callback.onEditItem(item);
				}
			}
		});
		// Width 0 with weight 1 gives the text all the width the delete button leaves.
		addView(textView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		TSTextButton delete = new TSTextButton(context);
		delete.setText("\u2715");
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onDeleteItem(item);
				}
			}
		});
		addView(delete, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setItem(Candidate item) {
		this.item = item;
		// A null item clears the text.
		textView.setText(item == null ? "" : item.value);
	}
}
