/*
 * Supplies localized labels and values for quick phrases, read lazily from ConfigStore strings by
 * 1-based index. getInstance keeps one instance per system language and builds a fresh one when
 * the language changes. That drops the cached arrays, so the strings are read again. There are 15
 * label keys but only 10 value keys, so indexes 11 to 15 have a label while getValue returns null.
 */
package com.ralnelia.gkbd.phrase;

import android.content.Context;

import com.ralnelia.gkbd.dictionary.LanguageRegistry;
import com.ralnelia.gkbd.util.ConfigStore;

public class PhraseStrings {
	protected Context context;
	protected static PhraseStrings instance = null;
	protected static String lastLanguage = "";
	protected static String[] labelKeys = new String[]{
		"fqus_label_hello", "fqus_label_drive", "fqus_label_contact", "fqus_label_call",
		"fqus_label_thanks", "fqus_label_conference", "fqus_label_welldone", "fqus_label_email",
		"fqus_label_appoint", "fqus_label_meetting", "fqus_label_email_addr", 
		"fqus_label_user_id", "fqus_label_address", "fqus_label_bank_account", "fqus_label_web_url" 
	};
	protected static String[] valueKeys = new String[]{
		"fqus_value_hello", "fqus_value_drive", "fqus_value_contact", "fqus_value_call",
		"fqus_value_thanks", "fqus_value_conference", "fqus_value_welldone", "fqus_value_email",
		"fqus_value_appoint", "fqus_value_meetting"
	};
	
	protected PhraseStrings(Context context){
		this.context = context;
	}

	private String[] labels;
	private String[] values;

	public String getValue(int index){
		try{
			loadValues();
			// Index 1 maps to values[0]. An index of 0 or one out of range throws, and the catch
			// returns null.
			return values[index-1];
		}catch(Exception e){
			return null;
		}
	}

	public String getLabel(int index){
		try{
			loadLabels();
			return labels[index-1];
		}catch(Exception e){
			return null;
		}
	}

	// key codes from 29 on map to 1-based phrase indexes
	public static int getGroupId(int ch){
		// With 15 labels, codes 29 to 43 give 1 to 15; for example, 31 gives 3. Any other code
		// gives 0.
		if(ch >= 29 && ch < labelKeys.length + 29){
			return ch - 29 + 1;
		}else{
			return 0;
		}
	}

	protected void loadLabels(){
		// Loaded once per instance; a missing string stays null.
		if(labels != null) return;
		labels = new String[labelKeys.length];
		ConfigStore config = ConfigStore.getInstance(context);
		final int size = labelKeys.length;
		for(int k=0; k<size; k++){
			labels[k] = config.getString("@string/" + labelKeys[k], null);
		}
	}

	protected void loadValues(){
		if(values != null) return;
		values = new String[valueKeys.length];
		ConfigStore config = ConfigStore.getInstance(context);
		final int size = valueKeys.length;
		for(int k=0; k<size; k++){
			values[k] = config.getString("@string/" + valueKeys[k], null);
		}
	}

	public static PhraseStrings getInstance(Context ctx){
		String lang = LanguageRegistry.getSystemLanguage();
		if(instance == null || !lang.equals(lastLanguage)){
			instance = new PhraseStrings(ctx);
			lastLanguage = lang;
		}
		return instance;
	}
}
