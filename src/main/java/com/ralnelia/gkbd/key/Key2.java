package com.ralnelia.gkbd.key;

import android.content.Context;

/**
 * A keyboard as a layout descriptor: the names and language that a keyboard code stands for.
 */
public class Key2 extends Keyboard {
	/** The display name of a keyboard code, or the code when it is not known. */
	public static String getKeyboardName(Context c, String kbCode) {
		Keyboard kbd = KeyLayoutTable.getInstance(c).getKeyboard(kbCode);
		return kbd == null ? kbCode : kbd.name;
	}

	/** "kbd_ko_qwerty" gives "ko"; a code of another form gives def. */
	public static String getLanguageCode(String kbCode, String def) {
		String[] parts = kbCode == null ? new String[0] : kbCode.split("_");
		return parts.length >= 3 && parts[0].equals("kbd") ? parts[1] : def;
	}
}
