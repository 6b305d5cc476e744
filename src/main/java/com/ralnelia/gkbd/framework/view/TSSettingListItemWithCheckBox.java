/*
 * Adds a CheckBox in front of the title and ties it to a boolean key. Both paths end in store,
 * which writes the value through the listener and reports onValueChanged. A tap on the box keeps
 * the box's own new state, while performAction flips the stored value and updates the box to
 * match.
 */
package com.ralnelia.gkbd.framework.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

/**
 * A settings row for a boolean: a tap on the row or on the box flips the stored value.
 */
public class TSSettingListItemWithCheckBox extends TSSettingListItemWithNone {

	public CheckBox checkBox;
	private boolean defaultValue;

	public TSSettingListItemWithCheckBox(Context context, SettingListener listener) {
		super(context, listener);
		checkBox = new CheckBox(context);
		// Without focus, the box does not take focus away from the row, so taps on the row itself
		// still reach the row.
		checkBox.setFocusable(false);
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box has already toggled itself when this runs, so its new state is the value
				// to store.
				store(checkBox.isChecked());
				TSSettingListItemWithCheckBox.this.listener.onSettingViewClick(key, checkBox);
			}
		});
		// Index 0 puts the box before the text column.
		addView(checkBox, 0);
	}

	/**
	 * Binds the row to a boolean key; the box shows the stored value, or defaultValue.
	 */
	public void setKey(String key, boolean defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
		// setKey must be called before the row is used, because store and performAction rely on
		// key.
		checkBox.setChecked(listener.getBoolean(key, defaultValue));
	}

	private void store(boolean checked) {
		listener.putBoolean(key, checked);
		listener.onValueChanged(key);
	}

	@Override
	public void performAction() {
		// The flip starts from the stored value, not the box, so the two cannot drift apart.
		boolean checked = !listener.getBoolean(key, defaultValue);
		checkBox.setChecked(checked);
		store(checked);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The parent constructor calls setEnabled before checkBox is assigned, so the field can
		// still be null here.
		if (checkBox != null) {
			checkBox.setEnabled(enabled);
		}
	}
}
