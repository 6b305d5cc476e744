/*
 * A setting row with a checkbox that adds a clickable detail text showing the keyboard layout
 * stored for the row's key. refresh reads the layout from the keyboard database and shows its name
 * with a mark after it. A tap on the detail is sent to the row's listener together with the detail
 * view.
 */
package com.ralnelia.gkbd.view.customview.listcells;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithCheckBox;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.key.Keyboard;

/**
 * A language row: the enable box, the language's name and, for a language with several layouts,
 * a button that names the chosen layout and opens the layout choice.
 */
public class TSLanguageSettingListItem extends TSSettingListItemWithCheckBox {

	/**
	 * Shows the layout stored for the row's language.
	 */
	public class DetailView extends TextView {
		/**
		 * An inner class, so refresh and the constructor can read the row's key field.
		 */
		public DetailView(Context context) {
			super(context);
		}

		public void refresh() {
			// A hidden detail, or a row without a key, skips the database entirely.
			if (getVisibility() != VISIBLE || key == null) {
				return;
			}
			KeyboardDatabase db = KeyboardDatabase.getDatabase(getContext());
			// The database is opened and closed for each refresh; nothing is kept open between
			// calls.
			String code = db.getKeyboard(key);
			db.close();
			// When no layout is stored the text is emptied.
			setText(code == null ? "" : Keyboard.getKeyboardName(getContext(), code) + " \u25B8");
		}
	}

	public DetailView detailView;

	public static TSLanguageSettingListItem create(Context context, TSSettingListItemWithNone.SettingListener listener) {
		return new TSLanguageSettingListItem(context, listener);
	}

	public TSLanguageSettingListItem(Context context, TSSettingListItemWithNone.SettingListener listener) {
		super(context, listener);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		detailView = new DetailView(context);
		detailView.setTextSize(16);
		detailView.setTextColor(0xff1a5fb4);
		detailView.setPadding(pad, pad, pad, pad);
		detailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The detail view is passed along so the listener can tell a tap here from a tap
				// on the row.
				TSLanguageSettingListItem.this.listener.onSettingViewClick(key, detailView);
			}
		});
		// Appended after the children that the parent constructor adds.
		addView(detailView);
	}
}
