/*
 * Records where one language's dictionaries live: the pack app's package name and the resource ids
 * within it. The context is kept so resources can be reached while the pack exists, and release
 * clears both ids and the context.
 */
package com.ralnelia.gkbd.dictionary;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * One language's dictionary inside an installed language-pack app: the raw resource ids of its
 * word and case dictionaries in that app (0 when absent).
 */
public class LanguagePack {
	public String langCode;
	public String packageName;
	public int dicResId;
	public int caseDicResId;
	protected Context context;

	/**
	 * Only the package name is taken from appInfo; the ApplicationInfo itself is not kept.
	 */
	public LanguagePack(Context context, ApplicationInfo appInfo, String langCode, int dicResId, int caseDicResId) {
		this.context = context;
		this.packageName = appInfo.packageName;
		this.langCode = langCode;
		this.dicResId = dicResId;
		this.caseDicResId = caseDicResId;
	}

	/**
	 * Called when the pack's app goes away: the pack no longer offers its dictionaries.
	 */
	public void release() {
		// Zero is the same value that marks an absent dictionary, so a released pack looks like
		// one that offers none.
		dicResId = 0;
		caseDicResId = 0;
		context = null;
	}
}
