/*
 * Keeps one static map from each reading to its {hanja, meaning} pairs, filled lazily from the raw
 * "hanja" resource through ConfigStore. find builds the map on first use, then matches endings of
 * the given text against it and wraps the first hit in a HanjaData.
 */
package com.ralnelia.gkbd.automata.hanja;

import com.ralnelia.gkbd.util.ConfigStore;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Looks Hangul up in the Hanja table of res/raw/hanja (reading, hanja and meaning, tab separated,
 * one a line), read once.
 */
public class TSKoreanHanja {
	/**
	 * Stays null until a full read succeeds.
	 */
	private static HashMap<String, ArrayList<String[]>> table;

	/** The Hanja of the longest ending of text that the table holds, or null. */
	public static HanjaData find(CharSequence text) {
		HashMap<String, ArrayList<String[]>> t = load();
		// The first attempt uses the whole text and each later one drops a leading character, so
		// the longest matching ending wins. For example, "ABC" tries "ABC", then "BC", then "C".
		// Empty text tries nothing and returns null.
		for (int start = 0; start < text.length(); start++) {
			String reading = text.subSequence(start, text.length()).toString();
			ArrayList<String[]> entries = t.get(reading);
			if (entries != null) {
				return new HanjaData(reading, entries);
			}
		}
		return null;
	}

	/**
	 * Synchronized, so concurrent first calls read the file only once.
	 */
	private static synchronized HashMap<String, ArrayList<String[]>> load() {
		if (table == null) {
			HashMap<String, ArrayList<String[]>> t = new HashMap<String, ArrayList<String[]>>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						ConfigStore.getInstance(TSGlobalIME.getInstance()).openRaw("hanja"), "UTF-8"));
				for (String line; (line = in.readLine()) != null;) {
					String[] f = line.split("\t");
					// Comment lines and lines with fewer than three tab-separated fields are
					// skipped; fields beyond the third are ignored.
					if (f.length < 3 || line.startsWith("#")) {
						continue;
					}
					// A reading that appears on several lines collects all of its pairs, in file
					// order.
					ArrayList<String[]> entries = t.get(f[0]);
					if (entries == null) {
						entries = new ArrayList<String[]>();
						t.put(f[0], entries);
					}
					entries.add(new String[] {f[1], f[2]});
				}
				in.close();
				// The cache is set only after the whole file has been read.
				table = t;
			} catch (Exception e) {
				e.printStackTrace();
				// After a failure the pairs read so far are returned for this call only. table
				// stays null, so the next call reads the file again.
				return t;
			}
		}
		return table;
	}
}
