/*
 * createList parses a named XML resource and turns each setting element into a TSSettingItem with
 * a row view built for it. Boolean rows get a TSSettingListItemWithCheckBox, and every other type
 * gets a TSSettingListItemWithNone set up with entries and values. Both kinds of row read and
 * write their values through the listener. Items keep the store to read boolean values, and
 * setEnabled and setChecked forward to the row view.
 */
package com.ralnelia.gkbd.framework;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.View;

import com.ralnelia.gkbd.framework.view.TSSettingListItemWithCheckBox;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * One row of a settings list, read from res/xml/<name>.xml: a <setting> element per row with
 * key, type ("bool", "int" or "string"), title, default, and for int and string rows the arrays
 * entries and values; parent names a boolean key the row depends on.
 */
public class TSSettingItem {

	public static final int TYPE_BOOL = 1;
	public static final int TYPE_INT = 2;
	public static final int TYPE_STRING = 3;

	public String key;
	public int type;
	public String parentKey;
	public boolean enabled = true;
	public View view;
	private TSPreferenceActivity.PreferenceStore store;
	private boolean defaultBoolean;

	/**
	 * The rows of the named definition, each with its view; empty when there is none.
	 */
	public static ArrayList<TSSettingItem> createList(Context context, String resName,
			TSPreferenceActivity.PreferenceStore store, TSSettingListItemWithNone.SettingListener listener) {
		ArrayList<TSSettingItem> list = new ArrayList<TSSettingItem>();
		Resources res = context.getResources();
		// The resource is looked up by name at run time; an unknown name gives id 0 and an empty
		// list.
		int id = res.getIdentifier(resName, "xml", context.getPackageName());
		if (id == 0) {
			return list;
		}
		XmlResourceParser p = res.getXml(id);
		try {
			// Only setting start tags are handled; all other elements and events are skipped.
			for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev != XmlPullParser.START_TAG || !p.getName().equals("setting")) {
					continue;
				}
				TSSettingItem item = new TSSettingItem();
				item.store = store;
				item.key = p.getAttributeValue(null, "key");
				item.parentKey = p.getAttributeValue(null, "parent");
				String type = p.getAttributeValue(null, "type");
				String def = p.getAttributeValue(null, "default");
				// A missing title gives resource id 0, and getString throws. The loop then stops,
				// and the list keeps only the rows read before that one.
				String title = res.getString(p.getAttributeResourceValue(null, "title", 0));
				if ("bool".equals(type)) {
					item.type = TYPE_BOOL;
					// Only the exact string "true" gives a true default; a missing or different
					// value gives false.
					item.defaultBoolean = "true".equals(def);
					TSSettingListItemWithCheckBox row = new TSSettingListItemWithCheckBox(context, listener);
					row.setKey(item.key, item.defaultBoolean);
					item.view = row;
				}
				else {
					// Any type other than "bool" or "int" is treated as a string row.
					item.type = "int".equals(type) ? TYPE_INT : TYPE_STRING;
					TSSettingListItemWithNone row = new TSSettingListItemWithNone(context, listener);
					// For int rows the default is later parsed as an integer, so it must be a
					// number.
					row.setChoices(item.key, res.getStringArray(p.getAttributeResourceValue(null, "entries", 0)),
							res.getStringArray(p.getAttributeResourceValue(null, "values", 0)),
							item.type == TYPE_INT, def);
					item.view = row;
				}
				((TSSettingListItemWithNone) item.view).setTitle(title);
				list.add(item);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The parser is closed on every path, including after an exception.
			p.close();
		}
		return list;
	}

	public boolean getBooleanValue() {
		// The fallback is the default from the XML, which for non-boolean rows is always false.
		return store.getBoolean(key, defaultBoolean);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// view is set only by createList, so items must come from there.
		view.setEnabled(enabled);
	}

	/**
	 * Shows the value on a boolean row's box.
	 */
	public void setChecked(boolean checked) {
		// Rows that are not boolean ignore this call.
		if (view instanceof TSSettingListItemWithCheckBox) {
			((TSSettingListItemWithCheckBox) view).checkBox.setChecked(checked);
		}
	}
}
