/*
 * Container for the PreferenceStore interface: a typed get-with-default and put contract over
 * string keys for ints, booleans and strings.
 */
package com.ralnelia.gkbd.framework;

public class TSPreferenceActivity {
	/**
	 * Typed access to the keyboard's stored settings (SettingsStore implements it).
	 */
	public interface PreferenceStore {
		int getInt(String key, int defval);

		void putInt(String key, int value);

		boolean getBoolean(String key, boolean defval);

		void putBoolean(String key, boolean value);

		String getString(String key, String defval);

		void putString(String key, String value);
	}
}
