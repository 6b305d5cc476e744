/*
 * Builds a key record from the current Cursor row: column 0 is the key code, column 1 the flags,
 * column 2 the label.
 */
package com.ralnelia.gkbd.automata;

import android.database.Cursor;

public class AutomataRecord {

	public String label;
	public int keyCode;
	public int flags;

	public AutomataRecord(Cursor cursor) {
		keyCode = cursor.getInt(0);
		flags = cursor.getInt(1);
		label = cursor.getString(2);
	}
}
