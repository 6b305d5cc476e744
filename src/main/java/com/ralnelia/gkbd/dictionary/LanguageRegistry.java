/*
 * Loads the supported-language list once from the "keylanguage_def" JSON into an array of
 * LanguageEntry, in file order, and answers lookups by code or index. The first getInstance call
 * builds the shared instance. getCurrent and the static getAbbr rely on that instance, and getAbbr
 * throws if none exists yet.
 */
package com.ralnelia.gkbd.dictionary;

import android.content.Context;

import com.ralnelia.gkbd.util.JsonUtil;
import com.ralnelia.gkbd.util.StringUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageRegistry {
	public static LanguageRegistry getInstance(Context context) throws Exception{
		// Later calls ignore the context and return the same registry.
		if(instance == null){
			JSONObject json = JsonUtil.readJson(context, "keylanguage_def");
			instance = new LanguageRegistry(context, json);
		}
		return instance;
	}
	
	public static LanguageRegistry getCurrent(){
		return instance;
	}
	
	protected static LanguageRegistry instance = null;

	LanguageEntry[] entries;

	private LanguageRegistry(Context context, JSONObject json) throws JSONException {
		// A missing "language" array or a bad element throws JSONException, and getInstance then
		// leaves instance null.
		JSONArray elist = json.getJSONArray("language");
		entries = new LanguageEntry[elist.length()];
		final int size = entries.length;
		for(int k=0; k<size; k++){
			entries[k] = new LanguageEntry(context, elist.getJSONObject(k));
		}
	}
	
	public static String getAbbr(String langCode){
		LanguageEntry entry = getCurrent().findEntry(langCode);
		if(entry != null){
			return entry.getAbbr();
		}
		return null;
	}
	
	public static boolean isRtl(String lang){
		// Only exact two-letter codes count, so "ar" is right-to-left but "ar_EG" is not.
		if(lang == null || lang.length() != 2){
			return false;
		}
		lang = StringUtil.toLower(lang);
		return lang.equals("ar") || lang.equals("fa") || lang.equals("ur") || lang.equals("he");
	}
	
	public String[] getLanguageCodes(){
		try{
			String[] codes = new String[entries.length];
			final int size = entries.length;
			for(int k=0; k<size; k++){
				codes[k] = entries[k].code;
			}
			return codes;
		}catch(Exception e){
			return null;
		}
	}
	
	public LanguageEntry getEntry(int index){
		try{
			return entries[index];
		}catch(Exception e){
			return null;
		}
	}
	
	public static String getSystemLanguage(){
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * The system language when the loaded registry has it, else "en".
	 */
	public static String getDefaultLanguage(){
		String lang = getSystemLanguage();
		// For example, system language "fr" with no "fr" entry gives "en".
		return (instance != null && instance.hasLanguage(lang)) ? lang : "en";
	}
	
	public boolean hasLanguage(CharSequence langCode){
		if(langCode == null){
			return false;
		}
		return findEntry(langCode) != null;
	}
	
	public int indexOfLanguage(String lang){
		try{
			final int size = entries.length;
			for(int k=0; k<size; k++){
				// The match ignores case, as in findEntry. The result is -1 when the code is
				// absent, or when an entry with a null code is reached first, because the caught
				// exception ends the search.
				if(entries[k].code.equalsIgnoreCase(lang)){
					return k;
				}
			}
		}catch(Exception e){}
		return -1;
	}
	
	public LanguageEntry findEntry(CharSequence langCode){
		if(langCode == null){
			return null;
		}
		final String compare = langCode.toString();
		// An empty code matches nothing.
		if(compare.length() < 1){
			return null;
		}
		final int size;
		try{
			size = entries.length;
		}catch(Exception e){
			return null;
		}
		for(int k=0; k<size; k++){
			// The catch for each entry lets one bad entry be skipped while the search goes on.
			try{
				if(entries[k] != null && entries[k].code != null && entries[k].code.equalsIgnoreCase(compare)){
					return entries[k];
				}
			}catch(Exception e){
			}
		}
		return null;
	}

	public int count() {
		try{
			return entries.length;
		}catch(Exception e){
			return 0;
		}
	}
}
