package com.ralnelia.gkbd.key;

import java.util.ArrayList;

/**
 * A keyboard: its code (kbd_<lang>_<layout>), its rows of keys, and the input machine that
 * drives it with that machine's query.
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
}
