/*
 * Wraps one table lookup: the reading that matched, plus its {hanja, meaning} pairs, which are
 * read by index.
 */
package com.ralnelia.gkbd.automata.hanja;

import java.util.ArrayList;

/**
 * The Hanja found for one Hangul reading, each with its meaning.
 */
public class HanjaData {
	private final String reading;
	/**
	 * TSKoreanHanja passes in the table's own list, so this object shares it with the cached
	 * table.
	 */
	private final ArrayList<String[]> entries;

	/** entries holds {hanja, meaning} pairs. */
	public HanjaData(String reading, ArrayList<String[]> entries) {
		this.reading = reading;
		this.entries = entries;
	}

	public int getCount() {
		return entries.size();
	}

	public CharSequence getHanja(int index) {
		// index runs from 0 to getCount() - 1; each pair holds the Hanja at 0 and the meaning at
		// 1.
		return entries.get(index)[0];
	}

	public CharSequence getMeaning(int index) {
		return entries.get(index)[1];
	}

	/** The Hangul the Hanja replace: the text just before the cursor. */
	public CharSequence getReading() {
		return reading;
	}
}
