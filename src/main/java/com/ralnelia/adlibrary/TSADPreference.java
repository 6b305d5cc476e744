/*
 * Stores the quota configuration JSON under one key in a private SharedPreferences file.
 */
package com.ralnelia.adlibrary;

import android.content.Context;
import android.content.SharedPreferences;

public class TSADPreference {

	/**
	 * These fields are static and are filled once from the first context passed in, so later
	 * getInstance calls only replace mContext.
	 */
	private static SharedPreferences mPreference;
	private static SharedPreferences.Editor mEditor;
	private static Context mContext;
	public static TSADPreference mInstance = null;

	public static String PREFERENCE_NAME = "com.ralnelia.adlibrary";
	private final String KEY_CONFIG = "KEY_CONFIG";

	private TSADPreference() {
	}

	public static TSADPreference getInstance(Context context) {
		mContext = context;
		if (mInstance == null) {
			mInstance = new TSADPreference();
		}
		if (mPreference == null) {
			mPreference = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		if (mEditor == null) {
			mEditor = mPreference.edit();
		}
		return mInstance;
	}

	public String getConfig() {
		return mPreference.getString(KEY_CONFIG, null);
	}

	public boolean setConfig(String value) {
		mEditor.putString(KEY_CONFIG, value);
		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded.
		return mEditor.commit();
	}
}
