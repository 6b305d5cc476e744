/*
 * Keeps, in one process-wide instance, the online skin list together with the free-only flag and
 * language it was fetched for. The setter and refresh are synchronized, so each one changes these
 * fields as a whole.
 */
package com.ralnelia.gkbd.settings;

import com.ralnelia.gkbd.skin.SkinItem;

import java.util.ArrayList;

/**
 * Process-wide runtime state of the keyboard that is not stored: the last online skin list.
 */
public class ImeSettings {
	private static ImeSettings instance;

	private ArrayList<SkinItem> skins;
	private boolean freeOnly;
	private String language;

	public static synchronized ImeSettings getInstance() {
		if (instance == null)
			instance = new ImeSettings();
		return instance;
	}

	/**
	 * Keeps the online skin list as the server last sent it for (freeOnly, language).
	 */
	public synchronized void setSkinList(ArrayList<SkinItem> skins, boolean freeOnly, String language) {
		this.skins = skins;
		this.freeOnly = freeOnly;
		this.language = language;
	}

	/**
	 * Drops what depends on the server mode (test or live), so it is fetched again.
	 */
	public synchronized void refresh() {
		// Only the list and its language are cleared; freeOnly keeps its last value.
		skins = null;
		language = null;
	}
}
