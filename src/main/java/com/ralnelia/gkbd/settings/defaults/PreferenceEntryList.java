/*
 * Reads the defaults file once into a list of entries and hands them out by index. getInstance
 * fills the list on its first call, and nothing here changes it afterwards.
 */
package com.ralnelia.gkbd.settings.defaults;

import android.content.Context;

import com.ralnelia.gkbd.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The settings defaults from the raw resource "preference_defaults":
 * {"preferences":[{"type":"bool","key":"use_trace","default":true}, ...]}.
 */
public class PreferenceEntryList {
	private static PreferenceEntryList instance;
	private final ArrayList<PreferenceEntry> entries = new ArrayList<PreferenceEntry>();

	/**
	 * Read once. An unreadable file gives an empty list.
	 */
	public static synchronized PreferenceEntryList getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceEntryList();
			try {
				JSONArray list = JsonUtil.readJson(context, "preference_defaults").getJSONArray("preferences");
				for (int i = 0; i < list.length(); i++) {
					JSONObject o = list.getJSONObject(i);
					PreferenceEntry e = new PreferenceEntry();
					e.type = JsonUtil.getString(o, "type", null);
					e.key = JsonUtil.getString(o, "key", null);
					e.defaultValue = JsonUtil.getString(o, "default", null);
					// An entry missing its type, key or default is dropped, so indexes count only
					// complete entries.
					if (e.type != null && e.key != null && e.defaultValue != null)
						instance.entries.add(e);
				}
			} catch (Exception ex) {
				// A failure partway keeps the entries read before it, and since instance is
				// already set the file is not read again.
				ex.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * Null past the end.
	 */
	public PreferenceEntry get(int index) {
		return (index >= 0 && index < entries.size()) ? entries.get(index) : null;
	}
}
