/*
 * One default setting, held as three strings read from the defaults file.
 */
package com.ralnelia.gkbd.settings.defaults;

/**
 * One setting's default: type is "bool", "int" or "string"; defaultValue is its stored text.
 */
public class PreferenceEntry {
	public String type;
	public String key;
	public String defaultValue;
}
