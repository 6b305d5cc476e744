/*
 * Null-tolerant string helpers: case changes in the root locale, searching for a char in any
 * CharSequence, and trimming plus lower-casing a string into a key for comparisons.
 */
package com.ralnelia.gkbd.util;

import java.util.Locale;

/**
 * Case changes use Locale.ROOT, so codes such as "id" or "it" stay the same on a Turkish system.
 */
public class StringUtil {
	public static String toLower(String s) {
		return (s == null) ? null : s.toLowerCase(Locale.ROOT);
	}

	public static String toUpper(String s) {
		return (s == null) ? null : s.toUpperCase(Locale.ROOT);
	}

	/**
	 * Returns -1 when ch does not occur at or after from.
	 */
	public static int indexOf(CharSequence text, char ch, int from) {
		if (text == null)
			return -1;
		// A negative from is treated as 0, and a from at or past the end gives -1 without reading.
		for (int i = Math.max(from, 0), n = text.length(); i < n; i++) {
			if (text.charAt(i) == ch)
				return i;
		}
		return -1;
	}

	/**
	 * Trimmed and lower-case, so " PinYin " gives "pinyin". Null gives "".
	 */
	public static String normalize(String s) {
		// trim removes only leading and trailing chars up to and including the space char.
		return (s == null) ? "" : toLower(s.trim());
	}
}
