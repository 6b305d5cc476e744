package com.ralnelia.globalkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.inputmethod.BaseInputConnection;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Japanese on the romaji and 12-key keyboards, through the service bound to a text field.
 */
@RunWith(RobolectricTestRunner.class)
public class JapaneseKeyboardTest {
	StartHost host = new StartHost();

	void open(String keyboard) {
		host.start();
		host.openLanguage("ja", keyboard);
		assertEquals(keyboard, host.ime.getKeyboard().code);
	}

	String acts(String... lines) {
		return host.acts(lines);
	}

	String text() {
		return host.field.getText().toString();
	}

	@Test
	public void romajiPredictsDeletesAndCommitsAPick() {
		open("kbd_ja_qwerty");
		acts("tap n", "tap i", "tap h", "tap o", "tap n", "tap g", "tap o");
		host.idle(250);
		assertEquals("にほんご", text());
		assertNotNull(host.find(host.inputView, TextView.class, "にほんご"));
		assertNotNull(host.find(host.inputView, TextView.class, "日本語"));
		acts("tap ⌫");
		assertEquals("にほん", text());
		acts("tap g", "tap o");
		host.idle(250);
		acts("pick 日本語");
		assertEquals("日本語", text());
		assertEquals(-1, BaseInputConnection.getComposingSpanStart(host.field.getText()));
	}

	@Test
	public void twelveKeyCyclesVariesAndFlicks() {
		open("kbd_ja_12key");
		acts("tap か", "tap か");
		assertEquals("き", text());
		acts("tap ↶", "tap ゛゜");
		assertEquals("が", text());
		// Mostly sideways, though past half the key height too: left gives い.
		host.touch("あ", 20, -0.95f, -0.55f);
		acts("flick あ up");
		assertEquals("がいう", text());
	}
}
