/*
 * Loads the raw "keyboards" resource once into an ordered map from keyboard code to the lines that
 * define it. getKeyboard builds a new Keyboard from those lines on every call, and getLayouts
 * filters the codes by language. getInstance(Context) must run first, since the no-argument
 * getInstance only returns what it stored.
 */
package com.ralnelia.gkbd.key;

import android.content.Context;

import com.ralnelia.gkbd.util.ConfigStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The keyboards of res/raw/keyboards, read once. A line "keyboard <code> <name> <automata>
 * [query]" starts a keyboard and each "row" line adds a row of keys written
 * label:code[:output[:alt]][*width]; "_" in a label stands for a space.
 */
public class KeyLayoutTable {
	private static KeyLayoutTable instance;
	/**
	 * A LinkedHashMap, so getLayouts returns codes in the order of the file.
	 */
	private LinkedHashMap<String, ArrayList<String>> definitions = new LinkedHashMap<String, ArrayList<String>>();

	/** The table loaded by getInstance(Context), or null before that. */
	public static KeyLayoutTable getInstance() {
		return instance;
	}

	/**
	 * Synchronized, so the file is read once even with concurrent first calls.
	 */
	public static synchronized KeyLayoutTable getInstance(Context c) {
		if (instance == null) {
			KeyLayoutTable table = new KeyLayoutTable();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(ConfigStore.getInstance(c).openRaw("keyboards"), "UTF-8"));
				ArrayList<String> current = null;
				for (String line; (line = in.readLine()) != null;) {
					line = line.trim();
					if (line.startsWith("keyboard ")) {
						current = new ArrayList<String>();
						// The second word is the code; a code that appears again replaces the
						// earlier keyboard's lines.
						table.definitions.put(line.split(" ")[1], current);
					}
					// The keyboard line itself is stored too, for getKeyboard to read. Lines
					// before the first keyboard, blank lines and # lines are dropped.
					if (current != null && line.length() > 0 && !line.startsWith("#")) {
						current.add(line);
					}
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The instance is stored even after a read error, so a failed read is not retried and
			// later calls see the keyboards read so far.
			instance = table;
		}
		return instance;
	}

	/** The codes of the keyboards of one language, in file order. */
	public ArrayList<String> getLayouts(String lang) {
		ArrayList<String> result = new ArrayList<String>();
		for (String code : definitions.keySet()) {
			if (lang.equals(Keyboard.getLanguageCode(code, null))) {
				result.add(code);
			}
		}
		return result;
	}

	public int getLayoutCount(String lang) {
		return getLayouts(lang).size();
	}

	/** A new keyboard built from its definition, or null for an unknown code. */
	public Keyboard getKeyboard(String code) {
		ArrayList<String> lines = definitions.get(code);
		if (lines == null) {
			return null;
		}
		Keyboard kbd = new Keyboard();
		for (String line : lines) {
			// Words are split on runs of spaces, so extra spaces between keys do not create empty
			// keys.
			String[] words = line.split(" +");
			if (words[0].equals("keyboard")) {
				kbd.code = words[1];
				kbd.name = words[2].replace('_', ' ');
				kbd.automata = words[3];
				kbd.query = words.length > 4 ? words[4] : null;
				continue;
			}
			// The line's first word only marks the row and becomes no key.
			Key[] keys = new Key[words.length - 1];
			for (int i = 1; i < words.length; i++) {
				String word = words[i];
				float width = 1f;
				int star = word.lastIndexOf('*');
				// Requiring an index above 0 means a label that is just "*" is never read as a
				// width. For example, "q:113*1.5" gives width 1.5 and the word "q:113".
				if (star > 0) {
					width = Float.parseFloat(word.substring(star + 1));
					word = word.substring(0, star);
				}
				// The limit of -1 keeps empty fields. For example, "a:97::x" has an empty output,
				// which becomes null, and alt "x"; "_:32*5" becomes a space key with code 32 and
				// width 5.
				String[] f = word.replace('_', ' ').split(":", -1);
				keys[i - 1] = new Key(Integer.parseInt(f[1]), f[0], f.length > 2 && f[2].length() > 0 ? f[2] : null,
						f.length > 3 ? f[3] : null, width);
			}
			kbd.addRow(keys);
		}
		return kbd;
	}
}
