/*
 * Exercises Korean input on the qwerty, 17-key, single-vowel, Naragul and Chunjiin layouts, and
 * the Hanja conversion popup, through StartHost. Each test starts the host, selects a layout with
 * korean, and feeds gesture scripts through type, which returns the field text after them. The
 * tests that change kor_use_multitap or kor_hanja_mode set them back at the end so that later
 * tests start from the same values.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.automata.hanja.TSKorHanjaButtonSet;
import com.ralnelia.gkbd.settings.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Korean typing through the native engine on its keyboards, and Hangul to Hanja.
 */
@RunWith(RobolectricTestRunner.class)
public class KoreanTest {
	StartHost host = new StartHost();

	@Before
	public void setUp() {
		host.start();
	}

	/** Enables Korean with this keyboard and switches to it. */
	void korean(String keyboard) {
		host.openLanguage("ko", keyboard);
		assertEquals(keyboard, host.ime.getKeyboard().code);
	}

	String type(String... lines) {
		return host.acts(lines);
	}

	@Test
	public void typesHangulOnQwertyWithBackspaceInsideASyllable() {
		korean("kbd_ko_qwerty");
		assertEquals("한글", type("tap ㅎ", "tap ㅏ", "tap ㄴ", "tap ㄱ", "tap ㅡ", "tap ㄹ"));
		// Backspace inside the open syllable 글 removes only its last jamo ㄹ, leaving 그.
		assertEquals("한그", type("tap ⌫"));
		assertEquals("한그 ", type("tap space"));
		assertEquals("한그 말", type("tap ㅁ", "tap ㅏ", "tap ㄹ"));
		// ⇧ gives the doubled ㅃ for the next consonant, so ㅃ and ㅏ make 빠.
		assertEquals("한그 말빠", type("tap ⇧", "tap ㅂ", "tap ㅏ"));
	}

	@Test
	public void typesHangulOnTheOtherLayouts() {
		korean("kbd_ko_17");
		// On this layout ㅣ followed by · forms ㅏ, so ㅎ, ㅣ, ·, ㄴ compose 한.
		assertEquals("한 ", type("tap ㅎ", "tap ㅣ", "tap ·", "tap ㄴ", "tap space"));
		korean("kbd_ko_danmoeum");
		// The field is not cleared between layout switches, so each check includes the text typed
		// before.
		assertEquals("한 한 ", type("tap ㅎ", "tap ㅏ", "tap ㄴ", "tap space"));
		korean("kbd_ko_naragul");
		// ㅇ followed by 획 becomes ㅎ, and ㅏㅓ gives ㅏ here, so the four taps again make 한.
		assertEquals("한 한 한", type("tap ㅇ", "tap 획", "tap ㅏㅓ", "tap ㄴ"));
	}

	@Test
	public void compositionStaysInTheTextWhenTheLanguageChanges() {
		host.openLanguage("zh", "kbd_zh_qwerty");
		korean("kbd_ko_qwerty");
		// Lang switches back to the Chinese keyboard, and the syllable 하 stays in the field.
		assertEquals("하", type("tap ㅎ", "tap ㅏ", "tap Lang"));
		assertEquals("kbd_zh_qwerty", host.ime.getKeyboard().code);
	}

	@Test
	public void typesHangulOnChunjiin() {
		korean("kbd_ko_chunjiin");
		// Two taps on ㅅㅎ give ㅎ, and two taps on ㄴㄹ give ㄹ, so nine taps spell 한글.
		assertEquals("한글", type("tap ㅅㅎ", "tap ㅅㅎ", "tap ㅣ", "tap ·", "tap ㄴㄹ",
				"tap ㄱㅋ", "tap ㅡ", "tap ㄴㄹ", "tap ㄴㄹ"));
		// ㄱ, · and ㅡ make 고. ⌫ then undoes only the ㅣ that followed, leaving 고.
		assertEquals("한글고", type("tap ㄱㅋ", "tap ·", "tap ㅡ", "tap ㅣ", "tap ⌫"));
	}

	@Test
	public void multitapGivesDoubleConsonantWhenSet() throws InterruptedException {
		SettingsStore.getInstance(host.ime).putBoolean("kor_use_multitap", true);
		korean("kbd_ko_qwerty");
		// With multitap on, a second quick ㄱ turns the first into ㄲ instead of starting a new
		// jamo.
		assertEquals("ㄲ", type("tap ㄱ", "tap ㄱ"));
		assertEquals("까", type("tap ㅏ"));
		type("tap space", "tap ㄱ");
		Thread.sleep(1000); // the multitap time runs on the wall clock
		// After the one-second pause the second ㄱ no longer doubles the first, so two separate ㄱ
		// appear.
		assertEquals("까 ㄱㄱ", type("tap ㄱ"));
		// Turns multitap off again so that later tests type without it.
		SettingsStore.getInstance(host.ime).putBoolean("kor_use_multitap", false);
	}

	/** Types 한, opens the Hanja popup and picks 韓 in it. */
	void convert() {
		type("tap ㅎ", "tap ㅏ", "tap ㄴ", "tap 漢", "pick 韓");
	}

	/** The popup's mode buttons, touched as a finger would, choose the output; close leaves the Hangul. */
	@Test
	public void convertsToHanjaInTheModeChosenInThePopup() {
		korean("kbd_ko_qwerty");
		convert();
		assertEquals("韓", host.field.getText().toString());
		// Clicking 漢(한) selects the mode that writes the Hanja with the Hangul in parentheses,
		// which gives 韓國(한국).
		assertEquals("韓韓國(한국)", type("tap ㅎ", "tap ㅏ", "tap ㄴ", "tap ㄱ", "tap ㅜ", "tap ㄱ", "tap 漢", "click 漢(한)", "pick 韓國"));
		// The 한(漢) mode writes the Hangul first and puts the Hanja in parentheses.
		assertEquals("韓韓國(한국)대학(大學)", type("tap ㄷ", "tap ㅐ", "tap ㅎ", "tap ㅏ", "tap ㄱ", "tap 漢", "click 한(漢)", "pick 大學"));
		// This conversion no longer clicks a mode, so the last one chosen still applies and 韓 is
		// written as 한(韓).
		convert();
		assertEquals("韓韓國(한국)대학(大學)한(韓)", host.field.getText().toString());
		assertEquals("韓韓國(한국)대학(大學)한(韓)한", type("tap ㅎ", "tap ㅏ", "tap ㄴ", "tap 漢", "click close"));
		// After close, no open popup still contains the Hanja mode buttons.
		for (View popup : host.popups()) {
			assertNull(host.find(popup, TSKorHanjaButtonSet.class, null));
		}
		// Resets the stored Hanja mode chosen in the popup so that later tests start from mode 0.
		SettingsStore.getInstance(host.ime).putInt("kor_hanja_mode", 0);
	}

	@Test
	public void alertsWhenNoHangulIsBeforeTheCursor() {
		korean("kbd_ko_qwerty");
		type("tap 漢");
		// With no Hangul before the cursor, 漢 shows the cant_convert message as a toast instead of
		// opening the popup.
		assertEquals(host.ime.getString(R.string.hanja_alert_cant_convert), ShadowToast.getTextOfLatestToast());
	}
}
