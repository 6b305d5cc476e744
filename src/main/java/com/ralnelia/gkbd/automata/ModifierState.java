/*
 * Tracks latched and held modifier keys in two static 256-entry flag arrays shared by every
 * caller, and maps key codes to characters and to the keyboard's own codes. setLatched and setHeld
 * write the flags. toChar reads them through isShiftDown and the code-134 latch to choose a
 * lower-case letter, an upper-case letter or a shifted punctuation mark. isHeld, isLatched and
 * setHeld turn an out-of-range code into false or a no-op through their try/catch. setLatched has
 * no such guard, so its code must lie in 0 to 255.
 */
package com.ralnelia.gkbd.automata;

import android.view.KeyEvent;

import com.ralnelia.gkbd.key.TSKeyCode;

public class ModifierState {
	
	// modifier state: keys currently latched and held
	private static boolean [] latchedKeys = new boolean[256];
	private static boolean [] heldKeys = new boolean[256];

	public static boolean isHeld(int keycode) {
		try {
			return heldKeys[keycode];
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isLatched(int keycode) {
		try {
			return latchedKeys[keycode];
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isShiftDown() {
		return isLatched(KeyEvent.KEYCODE_SHIFT_LEFT)
			||	isLatched(KeyEvent.KEYCODE_SHIFT_RIGHT);
	}

	public static void setHeld(int keycode, boolean value) {
		try {
			heldKeys[keycode] = value;
		} catch (Exception e) {
		}
	}
	
	public static void setLatched(int keycode, boolean value) {
		// Code 134 toggles instead of being set. A call with false flips its latch, a call with
		// true leaves the latch as it is, and either call clears its held flag.
		if (isLatchKey(keycode)) {
			heldKeys[keycode] = false; 
			if (!value) latchedKeys[keycode] = !latchedKeys[keycode]; 
		} else {
			latchedKeys[keycode] = value;
		}
	}
	
	public static String toChar(int keycode){
		String result;

		boolean shifted = isShiftDown();

		boolean capsLatched = isLatched(134);

		// Only the low byte of the char code is used; a result of 0 means no printable char, and
		// toChar then returns null.
		int ch = TSKeyCode.toCharCode(keycode) & 0xFF;
		if (ch != 0) {
			// Upper-case codes are folded to lower case first, so that case is decided only by
			// shift and the latch.
			if (ch >= 'A' && ch <= 'Z') {
				ch = ch - 'A' + 'a';
			}
			boolean isLetter = (ch >= 'a' && ch <= 'z');
			
			// The code-134 latch inverts shift for letters only. With it latched and shift down,
			// 'a' stays 'a', while digits and punctuation still follow shift alone.
			if (isLetter && capsLatched) {
				shifted = !shifted;
			}

			if (shifted) {
				if (isLetter) {
					ch = ch - 'a' + 'A';
				} else {
					ch = (toShifted((char)ch)) & 0xFF;
				}
			}
			result = String.valueOf((char)ch);
		}
		else {
			result = null;	
		}

		return result;
	}

	private static char toShifted(char c) {
		// The two strings pair up by position: a char at index i of the first maps to index i of
		// the second, so '1' at index 1 gives '!'. Any other char is returned unchanged.
		int idx = "`1234567890-=[]\\;',./".indexOf(c);
		if (idx >= 0)
			return "~!@#$%^&*()_+{}|:\"<>?".charAt(idx);
		return c;
	}

	/**
	 * Maps a key code to the code used by the keyboard.
	 * @param key The key code to convert
	 * @param spaced code used when key is 0, and for key 211
	 * @return the mapped key code; -1 if the key is not supported
	 */
	public static int toKeyCode(int key, int spaced) {
		// With key 0 the result depends only on spaced, so spaced 29 gives 131; any spaced value
		// not listed gives -1.
		if (key == 0) {
			switch (spaced) {
			case 29:
				return 131;
			case 41:
				return 133;
			case 58:
				return 134;
			case 97:
				return 132;
			case 122:
				return 58;
			case 123:
				return 126;
			}
			return -1;
		}
		else if (key >= 0 && key < 128) {
			// Digits, letters, the four DPAD codes and the listed punctuation and editing keys
			// pass through unchanged; any other code below 128 falls through to -1.
			if (key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9)
				return key;
			else if (key >= KeyEvent.KEYCODE_A && key <= KeyEvent.KEYCODE_Z)
				return key;

			else if (key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_RIGHT) // 19 - 22
				return key;

			switch (key) {
			case KeyEvent.KEYCODE_BACK: // 4
			case KeyEvent.KEYCODE_COMMA: // 55
			case KeyEvent.KEYCODE_PERIOD: // 56
			case KeyEvent.KEYCODE_ALT_LEFT: // 57
			case KeyEvent.KEYCODE_SHIFT_LEFT: // 59
			case KeyEvent.KEYCODE_SHIFT_RIGHT: // 60
			case KeyEvent.KEYCODE_TAB: // 61				
			case KeyEvent.KEYCODE_SPACE: // 62

			case KeyEvent.KEYCODE_ENTER: // 66
			case KeyEvent.KEYCODE_DEL: // 67

			case KeyEvent.KEYCODE_MINUS: // 69
			case KeyEvent.KEYCODE_EQUALS: // 70

			case KeyEvent.KEYCODE_LEFT_BRACKET: // 71
			case KeyEvent.KEYCODE_RIGHT_BRACKET: // 72

			case KeyEvent.KEYCODE_BACKSLASH: // 73
			case KeyEvent.KEYCODE_SEMICOLON: // 74
			case KeyEvent.KEYCODE_APOSTROPHE: // 75

			case KeyEvent.KEYCODE_SLASH: // 76
				return key;
			}
		}
		else if (spaced == 122 && key == 211) {
			return 58;
		}
		return -1;
	}

	public static boolean isNoKey(int keyCode) {
		if (keyCode < 0)
			return true;

		// Codes 0 and 80 count as no key, and so does any negative code, such as the -1 that
		// toKeyCode returns.
		if (keyCode == 0 || keyCode == 80)
			return true;
		return false;
	}

	public static boolean isArrowKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP: // 19
		case KeyEvent.KEYCODE_DPAD_DOWN: // 20
		case KeyEvent.KEYCODE_DPAD_LEFT: // 21
		case KeyEvent.KEYCODE_DPAD_RIGHT: // 22
			return true;
		}
		return false;
	}

	public static boolean isModifierKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
		case 134:
			return true;
		}
		return false;
	}

	private static boolean isLatchKey(int val) {
		return val == 134;
	}

}
