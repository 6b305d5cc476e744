/*
 * Maps Android key codes to the plain character they type: lowercase letters, digits, space and
 * eleven punctuation marks. It also defines the keyboard's own switching keys as negative codes,
 * kept apart from Android's codes.
 */
package com.ralnelia.gkbd.key;

import android.view.KeyEvent;

/**
 * Key codes: Android's KeyEvent codes, plus the keyboard's own function keys below 0.
 */
public class TSKeyCode {
	public static final int LANGUAGE = -2;
	public static final int SYMBOL = -3;
	public static final int EMOTICON = -4;
	public static final int PHRASE = -5;
	public static final int PHONE = -6;
	/** Back from an auxiliary keyboard to the language's keyboard. */
	public static final int MAIN = -7;

	/**
	 * Each character sits at the same index as its key code in PUNCTUATION_CODES, so both must
	 * change together; the backslash is escaped, leaving eleven characters for eleven codes.
	 */
	private static final String PUNCTUATION = "`-=[]\\;',./";
	private static final int[] PUNCTUATION_CODES = { KeyEvent.KEYCODE_GRAVE, KeyEvent.KEYCODE_MINUS,
			KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_LEFT_BRACKET, KeyEvent.KEYCODE_RIGHT_BRACKET,
			KeyEvent.KEYCODE_BACKSLASH, KeyEvent.KEYCODE_SEMICOLON, KeyEvent.KEYCODE_APOSTROPHE,
			KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_SLASH };

	/** The unshifted char of an Android key code, or 0 when it has none. */
	public static int toCharCode(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
			// Relies on KEYCODE_A to KEYCODE_Z being consecutive: KEYCODE_C is KEYCODE_A + 2 and
			// so gives 'c'. Digits work the same way.
			return 'a' + keyCode - KeyEvent.KEYCODE_A;
		}
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			return '0' + keyCode - KeyEvent.KEYCODE_0;
		}
		if (keyCode == KeyEvent.KEYCODE_SPACE) {
			return ' ';
		}
		for (int i = 0; i < PUNCTUATION_CODES.length; i++) {
			if (PUNCTUATION_CODES[i] == keyCode) {
				return PUNCTUATION.charAt(i);
			}
		}
		return 0;
	}
}
