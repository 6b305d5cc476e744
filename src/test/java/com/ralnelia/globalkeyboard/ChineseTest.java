/*
 * Drives the Chinese keyboards through StartHost: it opens zh with a given keyboard, taps letters,
 * picks candidates and sends keys, then checks the text field. The checks cover the composing text
 * shown while typing, committing a candidate, and Backspace and Enter while composing. They also
 * cover a highlighted candidate being committed by Enter, and pending input being committed when
 * the language changes or the input method is destroyed.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chinese on the pinyin and shuangpin keyboards, through the native engine and its db files.
 */
@RunWith(RobolectricTestRunner.class)
public class ChineseTest {
	StartHost host = new StartHost();

	void open(String keyboard) {
		host.start();
		host.openLanguage("zh", keyboard);
	}

	void type(String letters) {
		for (char c : letters.toCharArray()) {
			// Each character becomes one key tap.
			host.act("tap " + c);
		}
	}

	@Test
	public void pinyinCandidatePickedBackspaceAndEnter() {
		open("kbd_zh_qwerty");
		type("nihao");
		// While composing, the field shows the pinyin with syllables split by an apostrophe.
		assertEquals("ni'hao", host.field.getText().toString());
		assertNotNull(host.find(host.inputView, TextView.class, "你好"));
		host.act("pick 你好");
		assertEquals("你好", host.field.getText().toString());
		type("ma");
		host.act("tap ⌫");
		// Backspace removes the a, and the composing text is left as "m".
		assertEquals("你好m", host.field.getText().toString());
		host.act("tap ↵");
		assertEquals("你好m", host.field.getText().toString());
		// After Enter the raw "m" stays as plain text and no composing span is left.
		assertEquals(-1, BaseInputConnection.getComposingSpanStart(host.field.getText()));
	}

	@Test
	public void shuangpinWord() {
		open("kbd_zh_shuangpin");
		// In shuangpin "nihk" stands for ni hao.
		type("nihk");
		host.act("pick 你好");
		assertEquals("你好", host.field.getText().toString());
	}

	@Test
	public void enterPicksTheCandidateOnce() {
		open("kbd_zh_qwerty");
		type("ni");
		host.act("key KEYCODE_ENTER");
		type("ni");
		host.act("key KEYCODE_DPAD_RIGHT");
		// Moving right through the candidates shows exactly one arrow popup.
		assertEquals(1, arrows());
		// Expected "你泥": 你 from the first Enter, 泥 from the candidate the right arrow moved to.
		assertEquals("你泥", host.acts("key KEYCODE_ENTER"));
		// The arrow shown over the candidates goes with them.
		assertEquals(0, arrows());
	}

	@Test
	public void pendingPinyinReachesTheFieldWhenInputEnds() {
		open("kbd_zh_qwerty");
		type("ni");
		host.act("tap Lang");
		// Leaving the language with Lang commits the top candidate for the pending "ni".
		assertEquals("你", host.field.getText().toString());
		host.openLanguage("zh", "kbd_zh_qwerty");
		type("hao");
		// Ending the input method commits the pending "hao" as 好.
		host.ime.onDestroy();
		assertEquals("你好", host.field.getText().toString());
	}

	/** The arrow popups that show. */
	int arrows() {
		int shown = 0;
		for (View popup : host.popups()) {
			// A popup is counted as an arrow when its first child is a SymbolView.
			shown += ((ViewGroup) popup).getChildAt(0).getClass().getSimpleName().equals("SymbolView") ? 1 : 0;
		}
		return shown;
	}
}
