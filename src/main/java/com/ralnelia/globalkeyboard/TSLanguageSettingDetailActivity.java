/*
 * Shows the keyboard layouts KeyLayoutTable offers for the language in the "langcode" intent extra
 * as a radio list, and saves the tapped one in KeyboardDatabase as that language's keyboard.
 * loadDetailList runs in onCreate and again in onResume, so choices saved elsewhere appear when
 * the screen returns. onItemClick stores the choice and reloads, after which getView checks the
 * radio of the row whose code matches selectedCode.
 */
package com.ralnelia.globalkeyboard;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.key.KeyLayoutTable;
import com.ralnelia.gkbd.util.ConfigStore;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;

import java.util.ArrayList;

public class TSLanguageSettingDetailActivity extends TSActivity implements
		TSSimpleListView.DataSource, TSSimpleListView.Delegate {

	TSSimpleListView listView;
	ArrayList<String> layouts;
	String selectedCode;
	String langCode;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language_setting_activity);
		listView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);

		String langcode = getIntent().getStringExtra("langcode");
		TSGlobalIME.setupActivity(this);

		loadDetailList(langcode);

		listView.setCallbacks(this, this);
	}

	/**
	 * Reads into locals and copies to the fields only when nothing in the try throws, so a failure
	 * keeps the previous list; a null or empty code changes nothing.
	 */
	public void loadDetailList(String langcode) {
		if (langcode == null || langcode.length() <= 0)
			return;

		ArrayList<String> layouts = new ArrayList<String>();
		String selectedCode = null;

		KeyboardDatabase database = null;
		try {
			layouts = KeyLayoutTable.getInstance().getLayouts(langcode);

			database = KeyboardDatabase.getDatabase(this);
			selectedCode = database.getKeyboard(langcode);

		} catch (Exception ex) {
			layouts = null;
		}

		// Closed outside the try, so a database opened before a later exception is still closed.
		if (database != null)
			database.close();

		if (layouts != null) {
			this.layouts = layouts;
			this.selectedCode = selectedCode;
			this.langCode = langcode;
		}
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
		try {
			selectedCode = (String) getItem(list, index);
			KeyboardDatabase database = KeyboardDatabase.getDatabase(this);
			if (database != null) {
				database.updateLanguageKeyboard(langCode, selectedCode);
				database.close();
			}
			list.reload();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount(TSSimpleListView list) {
		try {
			// A null layouts, as before any successful load, counts as zero rows.
			return layouts.size();
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public Object getItem(TSSimpleListView list, int index) {
		try {
			return layouts.get(index);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public boolean isItemEnabled(TSSimpleListView list, int index) {
		return true;
	}

	@Override
	public View getView(TSSimpleListView list, int index, View convertView) {
		// Every row here is a radio cell, so a recycled view is reused as it is.
		LinearLayout view = (LinearLayout) convertView;

		try {
			if (view == null)
				view = ((LinearLayout) ConfigStore.inflate(this,
						R.layout.language_setting_detail_list_cell));
			String value = (String) getItem(list, index);

			TextView textView = (TextView) view.findViewById(R.id.text_view);
			textView.setText(Keyboard.getKeyboardName(this, value));
			RadioButton radioButton = (RadioButton) view
					.findViewById(R.id.raido_button);
			// Only the saved code is checked; with none saved, no row is.
			radioButton.setChecked(value.equals(selectedCode));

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
}
