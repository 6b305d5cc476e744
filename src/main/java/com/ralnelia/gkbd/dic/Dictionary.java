/*
 * One shared, mutable candidate list, created on the first getInstance call and handed to every
 * later caller as the same object.
 */
package com.ralnelia.gkbd.dic;

import java.util.ArrayList;

/**
 * The candidate list that an input machine hands to the candidate bar.
 */
public class Dictionary extends ArrayList<String> {
	private static Dictionary instance;

	public static Dictionary getInstance() {
		if (instance == null) {
			instance = new Dictionary();
		}
		return instance;
	}
}
