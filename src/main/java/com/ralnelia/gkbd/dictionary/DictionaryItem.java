/*
 * Plain data holder with public, mutable fields and no logic of its own.
 */
package com.ralnelia.gkbd.dictionary;

/**
 * One downloadable language pack from the server's dictionary list.
 */
public class DictionaryItem {
	public String langCode;
	public String version;
	public String packageName;
	public String downloadUrl;
}
