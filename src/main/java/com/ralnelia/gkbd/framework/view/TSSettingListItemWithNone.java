/*
 * Builds a horizontal row whose vertical text column holds a title and, for rows with choices, a
 * summary. setChoices turns the row into a picker: refresh looks up the stored value among values
 * and shows the matching entry, and performAction opens a single-choice dialog that writes the
 * picked value. Rows without entries only report taps through onSettingViewClick. All reads and
 * writes go through the listener, so the row itself stores nothing.
 */
package com.ralnelia.gkbd.framework.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.gkbd.framework.TSPreferenceActivity;

/**
 * A settings row with a title and, for a row with choices, the chosen value below it. Values are
 * read and written through the listener.
 */
public class TSSettingListItemWithNone extends LinearLayout {

	/**
	 * The screen that owns the rows: it stores the values and hears taps and changes.
	 */
	public interface SettingListener extends TSPreferenceActivity.PreferenceStore {
		void onSettingViewClick(String key, View clicked);

		void onValueChanged(String key);
	}

	public String key;
	protected SettingListener listener;
	protected LinearLayout textBox;
	protected TextView titleView;
	protected TextView summaryView;
	private String[] entries;
	private String[] values;
	private boolean intValue;
	private String defaultValue;

	public TSSettingListItemWithNone(Context context, SettingListener listener) {
		super(context);
		this.listener = listener;
		// Padding is 12 dp in pixels; for example, at density 2 it is 24 pixels on every side.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(pad, pad, pad, pad);
		textBox = new LinearLayout(context);
		textBox.setOrientation(VERTICAL);
		titleView = new TextView(context);
		titleView.setTextSize(18);
		textBox.addView(titleView);
		summaryView = new TextView(context);
		summaryView.setTextSize(14);
		summaryView.setVisibility(GONE);
		textBox.addView(summaryView);
		// A width of 0 with weight 1 makes the text column take all the width the other children
		// leave.
		addView(textBox, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		// Called here so both text colours are set from the start.
		setEnabled(true);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * Makes this a row whose tap offers the entries; the value stored is the matching one of
	 * values, as an int when intValue is set.
	 */
	public void setChoices(String key, String[] entries, String[] values, boolean intValue, String defaultValue) {
		this.key = key;
		this.entries = entries;
		this.values = values;
		this.intValue = intValue;
		this.defaultValue = defaultValue;
		// The summary stays hidden for rows that never receive choices.
		summaryView.setVisibility(VISIBLE);
		refresh();
	}

	private int indexOfValue() {
		// Int values are compared as decimal strings. For example, with values {"0","1"} and a
		// stored 1, the string "1" matches index 1.
		String v = intValue ? String.valueOf(listener.getInt(key, Integer.parseInt(defaultValue)))
				: listener.getString(key, defaultValue);
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(v)) {
				return i;
			}
		}
		// -1 means no match: the summary goes blank and the dialog starts with nothing checked.
		return -1;
	}

	/**
	 * Shows the stored value's entry.
	 */
	public void refresh() {
		if (entries != null) {
			int i = indexOfValue();
			summaryView.setText(i < 0 ? "" : entries[i]);
		}
	}

	/**
	 * What a tap on the row does: offer the choices, or else report the tap.
	 */
	public void performAction() {
		// Without entries, the tap goes to the listener along with this row.
		if (entries == null) {
			listener.onSettingViewClick(key, this);
			return;
		}
		new AlertDialog.Builder(getContext())
				.setTitle(titleView.getText())
				.setSingleChoiceItems(entries, indexOfValue(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (intValue) {
							listener.putInt(key, Integer.parseInt(values[which]));
						}
						else {
							listener.putString(key, values[which]);
						}
						// The summary is updated before listeners hear of the change, so they see
						// the new value on screen.
						refresh();
						listener.onValueChanged(key);
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Disabled rows draw both lines in the same light grey.
		titleView.setTextColor(enabled ? 0xff222222 : 0xffa0a0a0);
		summaryView.setTextColor(enabled ? 0xff555555 : 0xffa0a0a0);
	}
}
