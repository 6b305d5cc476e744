/*
 * Builds one language's description from a JSON object plus localized name strings read from
 * ConfigStore. The constructor reads the JSON fields, then loadNames derives the lower-case code,
 * the capitalized code, the names and a fallback keyboard. nativeAbbr is read last because its
 * default is the capitalized code.
 */
package com.ralnelia.gkbd.dictionary;

import android.content.Context;

import com.ralnelia.gkbd.util.ConfigStore;
import com.ralnelia.gkbd.util.JsonUtil;
import com.ralnelia.gkbd.util.StringUtil;

import org.json.JSONObject;

public class LanguageEntry {
	public String code;
	public String name;
	private String displayName = null;
	private String engName; 
	private String nativeAbbr;
	private String capitalizedCode;
	public Class<?> settingsClass;
	public String defaultKeyboard;
	public boolean useDic;
	public boolean privateDic;
	
	public String getCapitalizedCode(){
		return capitalizedCode;
	}
	
	public String getAbbr(){
		if(nativeAbbr == null){
			return getCapitalizedCode();
		}
		return nativeAbbr;
	}
	
	public LanguageEntry(Context context, JSONObject object){
		// A missing "iso" falls back to "xx", giving code "xx", capitalized code "Xx" and keyboard
		// "kbd_xx_qwerty".
		String code = JsonUtil.getString(object, "iso", "xx");
		String actStr = JsonUtil.getString(object, "settingactivity", null);
		settingsClass = null;
		if(actStr != null){
			// The setting activity name is relative to the app package. An unknown class leaves
			// settingsClass null.
			final String className = context.getPackageName() + "." + actStr;
			try {
				settingsClass = Class.forName(className);
			} catch (ClassNotFoundException e) {
				settingsClass = null;
			}
		}
		defaultKeyboard = JsonUtil.getString(object, "defaultkeyboard", null);
		useDic = JsonUtil.getBoolean(object, "usedic", true);
		privateDic = JsonUtil.getBoolean(object, "privatedic", false);
		loadNames(context, code);
		nativeAbbr = JsonUtil.getString(object, "nativeabbr", capitalizedCode);
	}

	private void loadNames(Context context, String code) {
		this.code = StringUtil.toLower(code);
		// Only the first character is upper-cased, so "zh" becomes "Zh". An empty code throws
		// StringIndexOutOfBoundsException here.
		capitalizedCode = StringUtil.toUpper(this.code.substring(0,1)) + this.code.substring(1);
		ConfigStore cfg = ConfigStore.getInstance(context);
		name = cfg.getString("@string/lang_name_" + this.code, "Unknown");
		engName = cfg.getString("@string/lang_engname_" + this.code, "");
		
		// defaultKeyboard was set from the JSON before loadNames runs, so this default applies
		// only when the JSON has none.
		if(defaultKeyboard == null){
			defaultKeyboard = "kbd_"+this.code+"_qwerty";
		}
	}

	public String getDisplayName(){
		// Built once and cached. For example, name "Deutsch" with engName "German" gives
		// "Deutsch(German)", with no space.
		if(displayName == null){
			displayName = name;
			if(engName != null && engName.length() > 0){
				displayName += "("+ engName +")";
			}
		}
		return displayName;
	}
	
	public static boolean isCjk(String lang) {
		if(lang == null){
			return false;
		}
		lang = StringUtil.toLower(lang);
		// This is a prefix match, so "ja", "zh" and region forms such as "zh_TW" all count as CJK.
		return lang.startsWith("ja") || lang.startsWith("zh");
	}
}
