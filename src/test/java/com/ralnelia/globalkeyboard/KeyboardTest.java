package com.ralnelia.globalkeyboard;

import static org.junit.Assert.assertEquals;

import com.ralnelia.gkbd.database.KeyboardDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Typing on the keyboards through the service bound to a text field, as the start does it.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest extends StartHost {
	@Before
	public void setUp() {
		start();
	}

	void acts(String... lines) {
		for (String line : lines) {
			act(line);
		}
	}

	@Test
	public void typesEnglishWithShiftAndDelete() {
		acts("tap ⇧", "tap h", "tap e", "tap l", "tap l", "tap o", "tap space", "tap w", "tap o", "tap r", "tap l", "tap d", "tap d", "tap ⌫");
		assertEquals("Hello world", field.getText().toString());
		acts("key KEYCODE_SHIFT_LEFT", "key KEYCODE_1");
		assertEquals("Hello world1", field.getText().toString());
	}

	@Test
	public void symbolPagesTurnWithThePageKey() {
		acts("tap ?123", "tap @", "tap 1/10", "tap 2/10");
		assertEquals("@", field.getText().toString());
		acts("tap =");
		assertEquals("@=", field.getText().toString());
		acts("tap ABC", "tap a");
		assertEquals("@=a", field.getText().toString());
	}

	@Test
	public void emoticonPhraseAndPhonePad() {
		acts("tap ☺", "tap (^_^)", "tap ABC");
		acts("tap …", "tap " + ime.getString(com.ralnelia.cjk.tsbigkeyboard.R.string.fqus_label_hello));
		String phrase = ime.getString(com.ralnelia.cjk.tsbigkeyboard.R.string.fqus_value_hello);
		assertEquals("(^_^)" + phrase, field.getText().toString());
		acts("tap ?123", "tap ☎", "tap 0", "tap 1", "tap +");
		assertEquals("(^_^)" + phrase + "01+", field.getText().toString());
	}

	@Test
	public void languageKeyCyclesTheEnabledKeyboards() {
		KeyboardDatabase db = KeyboardDatabase.getDatabase(ime);
		db.setLanguageEnabled("ko", true);
		db.close();
		ime.onStartInputView(ime.getCurrentInputEditorInfo(), false);
		acts("tap Lang");
		assertEquals("kbd_ko_qwerty", ime.getKeyboard().code);
		acts("tap Lang");
		assertEquals("kbd_en_qwerty", ime.getKeyboard().code);
	}
}
