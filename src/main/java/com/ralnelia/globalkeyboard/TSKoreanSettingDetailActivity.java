/*
 * Lets the user pick one keyboard layout for the language named by the "langcode" intent extra and
 * change a group of extra settings, all in one list. The first rows are layout codes from
 * KeyLayoutTable, drawn as radio cells with the code stored in KeyboardDatabase checked. The rows
 * after them are TSSettingItem entries built from "pref_korean_detail_settings" and kept in the
 * SettingsStore preference store. getCount, getItem, isItemEnabled, getView and onItemClick all
 * split the row index at detailValues.size(). loadDetailList runs in onCreate and again in
 * onResume, so the screen shows choices saved elsewhere while it was hidden.
 */
package com.ralnelia.globalkeyboard;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.framework.TSSettingItem;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.framework.TSPreferenceActivity;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.key.KeyLayoutTable;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.util.ConfigStore;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;

import java.util.ArrayList;

public class TSKoreanSettingDetailActivity extends TSActivity implements TSSettingListItemWithNone.SettingListener,
		TSSimpleListView.DataSource, TSSimpleListView.Delegate {

	TSSimpleListView listView;
	/**
	 * Starts empty, so the layout part of the list has zero rows until a load succeeds.
	 */
	ArrayList<String> detailValues = new ArrayList<String>();
	ArrayList<TSSettingItem> settingItems;
	TSPreferenceActivity.PreferenceStore preferences;
	/**
	 * Layout code saved for langCode; getView checks the radio of the row whose code equals it,
	 * and checks none when it is null.
	 */
	String selectedValue;
	String langCode;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language_setting_activity);
		listView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);
		this.preferences = SettingsStore.getInstance(this);

		String langcode = getIntent().getStringExtra("langcode");
		TSGlobalIME.setupActivity(this);

		loadDetailList(langcode);

		listView.setCallbacks(this, this);
	}

	/**
	 * Reads the layouts and the saved choice into locals and copies them to the fields only when
	 * nothing threw, so a failed lookup leaves the previous list on screen; a null or empty code
	 * returns before anything changes, settingItems included.
	 */
	public void loadDetailList(String langcode) {
		if (langcode == null || langcode.length() <= 0)
			return;

		ArrayList<String> detailValues = new ArrayList<String>();
		String selectedValue = null;

		KeyboardDatabase database = null;
		try {
			detailValues = KeyLayoutTable.getInstance().getLayouts(langcode);

			database = KeyboardDatabase.getDatabase(this);
			selectedValue = database.getKeyboard(langcode);
		} catch (Exception ex) {
			detailValues = null;
		}

		// Closed outside the try, so a database opened before a later exception is still closed.
		if (database != null)
			database.close();

		if (detailValues != null) {
			this.detailValues = detailValues;
			this.selectedValue = selectedValue;
			this.langCode = langcode;
		}

		// Setting rows are rebuilt on every load, even when the layout lookup failed.
		this.settingItems = TSSettingItem.createList(this, "pref_korean_detail_settings",
				this.preferences, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String langcode = getIntent().getStringExtra("langcode");
		loadDetailList(langcode);
		listView.reload();
	}

	@Override
	public void onItemClick(TSSimpleListView list, int index) {
		// Rows past the layouts are setting items: with 3 layouts, index 3 is settingItems.get(0).
		if (index >= detailValues.size()) {
			TSSettingItem item = (TSSettingItem) getItem(list, index);

			if (item.view instanceof TSSettingListItemWithNone) {
				TSSettingListItemWithNone settingItem = (TSSettingListItemWithNone) item.view;
				settingItem.performAction();
			}
		} else {
			try {
				// A layout row saves its code as the keyboard for langCode, then reload moves the
				// radio check to it.
				selectedValue = (String) getItem(list, index);
				KeyboardDatabase database = KeyboardDatabase.getDatabase(this);
				if (database != null) {
					database.updateLanguageKeyboard(langCode, selectedValue);
					database.close();
				}
				list.reload();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getCount(TSSimpleListView list) {
		// Each size is added in its own try, so a null list counts as zero without losing the
		// other; 3 layouts and 2 settings give 5 rows.
		int count = 0;
		try {
			count += detailValues.size();
		} catch (Exception e) {
		}
		try {
			count += settingItems.size();
		} catch (Exception e) {
		}
		return count;
	}

	@Override
	public Object getItem(TSSimpleListView list, int index) {
		try {
			int count = detailValues.size();
			if (index < count)
				return detailValues.get(index);

			// Rebases the index onto settingItems: with 3 layouts, index 4 becomes 1, and an index
			// past both lists returns null.
			index -= count;
			return settingItems.get(index);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public boolean isItemEnabled(TSSimpleListView list, int index) {
		try {
			int count = detailValues.size();
			if (index < count)
				return true;
			// Layout rows are always enabled; setting rows follow their own enabled flag, and any
			// failure reports disabled.
			TSSettingItem item = (TSSettingItem) getItem(list, index);
			return item.enabled;
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public View getView(TSSimpleListView list, int index, View convertView) {
		if (index >= detailValues.size()) {
			TSSettingItem item = (TSSettingItem) getItem(list, index);
			// Setting rows return their own prebuilt view, with the checked state re-read from
			// preferences when the item has a key.
			if (item.key != null)
				item.setChecked(getBoolean(item.key, false));
			return item.view;
		}

		// setting rows cannot be reused as radio rows
		LinearLayout view = (LinearLayout) (convertView instanceof TSSettingListItemWithNone ? null : convertView);

		try {
			// A recycled view without the radio button is dropped and a fresh cell is inflated.
			if (view != null) {
				RadioButton button = (RadioButton) view.findViewById(R.id.raido_button);
				if (button == null)
					view = null;
			}
			if (view == null)
				view = ((LinearLayout) ConfigStore.inflate(this,
						R.layout.language_setting_detail_list_cell));

			String value = (String) getItem(list, index);

			TextView textView = (TextView) view.findViewById(R.id.text_view);
			textView.setText(Keyboard.getKeyboardName(this, value));
			RadioButton radioButton = (RadioButton) view.findViewById(R.id.raido_button);
			radioButton.setChecked(value.equals(selectedValue));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return view;
	}

	@Override
	public int getColumnCount(TSSimpleListView list) {
		return 1;
	}

	@Override
	public void refreshItems(TSSimpleListView list, int index) {

	}

	@Override
	public int getDividerColor(TSSimpleListView list) {
		return 0xFF484848;
	}

	@Override
	public void onHandleMessage(int msg, Object data) {
	}

	@Override
	public void onSettingViewClick(String code, View view) {
	}

	@Override
	public void onValueChanged(String code) {
	}

	@Override
	public void putBoolean(String key, boolean value) {
		try {
			preferences.putBoolean(key, value);
			// Reloads so getView re-reads each setting row's checked state from the store.
			listView.reload();
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean getBoolean(String key, boolean default_value) {
		try {
			return preferences.getBoolean(key, default_value);
		} catch (Exception ex) {
		}
		// Any failure reading the store yields the caller's default; getString and getInt below
		// work the same way.
		return default_value;
	}

	@Override
	public void putString(String key, String value) {
		try {
			preferences.putString(key, value);
		} catch (Exception ex) {
		}
	}

	@Override
	public String getString(String key, String default_value) {
		try {
			return preferences.getString(key, default_value);
		} catch (Exception ex) {
		}
		return default_value;
	}

	@Override
	public int getInt(String key, int default_value) {
		try {
			return preferences.getInt(key, default_value);
		} catch (Exception ex) {
		}
		return default_value;
	}

	@Override
	public void putInt(String key, int intdata) {
		try {
			preferences.putInt(key, intdata);
		} catch (Exception ex) {
		}
	}
}
