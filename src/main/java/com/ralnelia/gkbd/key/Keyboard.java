/*
 * Holds a keyboard's rows of keys in the order addRow received them. It answers lookups by row and
 * column, by key code, and by widest row. The static helpers turn a keyboard code into a display
 * name through KeyLayoutTable, or into its language part.
 */
package com.ralnelia.gkbd.key;

import android.content.Context;

import java.util.ArrayList;

/**
 * A keyboard: its code (kbd_<lang>_<layout>), its rows of keys, and the input machine that
 * drives it with that machine's query. A keyboard code also stands for a name and a language,
 * which the static helpers give.
 */
public class Keyboard {
	public String code;
	public String name;
	public String automata;
	public String query;
	protected ArrayList<Key[]> rows = new ArrayList<Key[]>();

	public void addRow(Key[] keys) {
		rows.add(keys);
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getKeyCount(int row) {
		return rows.get(row).length;
	}

	public Key getKey(int row, int col) {
		Key[] keys = rows.get(row);
		// A column past the row's end gives null, but a row index out of range throws from
		// ArrayList.get.
		return col < keys.length ? keys[col] : null;
	}

	/** The first key with this code, or null. */
	public Key findKeyByCode(int keyCode) {
		for (Key[] keys : rows) {
			for (Key key : keys) {
				if (key.keyCode == keyCode) {
					return key;
				}
			}
		}
		return null;
	}

	/** The widest row, in key units. */
	public float getMaxRowWidth() {
		// Starting at 1 means the result is never below 1, even with no rows or only empty rows;
		// rows summing to 9.5 and 10 give 10.
		float max = 1;
		for (Key[] keys : rows) {
			float w = 0;
			for (Key key : keys) {
				w += key.width;
			}
			max = Math.max(max, w);
		}
		return max;
	}

	/** The display name of a keyboard code, or the code when it is not known. */
	public static String getKeyboardName(Context c, String kbCode) {
		Keyboard kbd = KeyLayoutTable.getInstance(c).getKeyboard(kbCode);
		return kbd == null ? kbCode : kbd.name;
	}

	/** "kbd_ko_qwerty" gives "ko"; a code of another form gives def. */
	public static String getLanguageCode(String kbCode, String def) {
		// A null code gives no parts and so def; "kbd_en_us_intl" has four parts and still gives
		// "en", while "kbd_ko" has two and gives def.
		String[] parts = kbCode == null ? new String[0] : kbCode.split("_");
		return parts.length >= 3 && parts[0].equals("kbd") ? parts[1] : def;
	}
}
