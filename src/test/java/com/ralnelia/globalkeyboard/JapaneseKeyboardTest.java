package com.ralnelia.globalkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.widget.TextView;

import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.view.keyboard.KeyboardView;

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
		KeyboardDatabase db = KeyboardDatabase.getDatabase(host.ime);
		db.updateLanguageKeyboard("ja", keyboard);
		db.setLanguageEnabled("ja", true);
		db.close();
		host.ime.onStartInputView(host.ime.getCurrentInputEditorInfo(), false);
		host.act("tap Lang");
		assertEquals(keyboard, host.ime.getKeyboard().code);
	}

	void acts(String... lines) {
		for (String line : lines) {
			host.act(line);
		}
	}

	String text() {
		return host.field.getText().toString();
	}

	/** Drags from the centre of the key by the given parts of its width and height. */
	void flick(String label, float fx, float fy) {
		KeyboardView view = (KeyboardView) ((ViewGroup) host.inputView).getChildAt(2);
		Keyboard kbd = view.getKeyboard();
		for (int r = 0; r < kbd.getRowCount(); r++) {
			for (int c = 0; c < kbd.getKeyCount(r); c++) {
				Key key = kbd.getKey(r, c);
				if (label.equals(key.label)) {
					float x = key.getBounds().exactCenterX(), y = key.getBounds().exactCenterY();
					float x2 = x + fx * key.getBounds().width(), y2 = y + fy * key.getBounds().height();
					long t = SystemClock.uptimeMillis();
					view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
					view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
					host.idle(0);
					return;
				}
			}
		}
		throw new IllegalArgumentException("no key " + label);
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
		flick("あ", -0.95f, -0.55f);
		flick("あ", 0f, -0.6f);
		assertEquals("がいう", text());
	}
}
