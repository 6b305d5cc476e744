/*
 * Types on the English, symbol, emoticon, phrase and phone keyboards by replaying taps, long
 * presses, hardware key events and toolbar presses through StartHost, then reads the bound field.
 * setUp starts the host before each test, so the English keyboard is current at the start.
 * tearDown clears BillingService because one test records a purchase, and later tests in the same
 * process would otherwise still see it.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.vending.billing.BillingService;
import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.view.popup.KeyPreviewPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Typing on the keyboards through the service bound to a text field, as the start does it.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	StartHost host = new StartHost();
	@Before
	public void setUp() {
		host.start();
	}

	@After
	public void tearDown() {
		BillingService.clear();
	}

	void acts(String... lines) {
		host.acts(lines);
	}

	@Test
	public void typesEnglishWithShiftAndDelete() {
		// ⇧ capitalises only the next letter, and ⌫ removes the doubled d, leaving "Hello world".
		acts("tap ⇧", "tap h", "tap e", "tap l", "tap l", "tap o", "tap space", "tap w", "tap o", "tap r", "tap l", "tap d", "tap d", "tap ⌫");
		assertEquals("Hello world", host.field.getText().toString());
		// A hardware shift that is pressed and released before 1 does not carry over, so the field
		// gains "1", not a shifted character.
		acts("key KEYCODE_SHIFT_LEFT", "key KEYCODE_1");
		assertEquals("Hello world1", host.field.getText().toString());
		// Hardware shift applies only while it is held: the A typed between keydown and keyup is
		// upper case, and the one after keyup is lower case.
		acts("keydown KEYCODE_SHIFT_LEFT", "key KEYCODE_A", "keyup KEYCODE_SHIFT_LEFT", "key KEYCODE_A");
		assertEquals("Hello world1Aa", host.field.getText().toString());
	}

	@Test
	public void symbolPagesTurnWithThePageKey() {
		// Tapping the page key 1/10 turns the page and types nothing, so the field still holds
		// only @.
		acts("tap ?123", "tap @", "tap 1/10");
		assertEquals("@", host.field.getText().toString());
		acts("tap =", "long 2/10");
		assertEquals("@=", host.field.getText().toString());
		// Long-pressing the page key opens a picker dialog. Clicking item 0 selects the first
		// page, which the key with code 127 then shows as 1/10.
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		picker.getListView().performItemClick(null, 0, 0);
		// Runs the posted work so the page change is applied before the key label is read.
		host.idle(0);
		assertEquals("1/10", host.ime.getKeyboard().findKeyByCode(127).label);
		// ABC returns to letters, and the text typed on the symbol pages stays in the field.
		acts("tap ABC", "tap a");
		assertEquals("@=a", host.field.getText().toString());
	}

	@Test
	public void longPressOffersASymbolKeysExtraChars() {
		acts("tap ?123", "long (", "click {");
		assertEquals("{", host.field.getText().toString());
	}

	@Test
	public void emoticonPhraseAndPhonePad() {
		acts("tap ☺", "tap (^_^)", "tap ABC");
		// The phrase key's label and its inserted value are both read from resources, so the test
		// does not depend on their wording.
		acts("tap …", "tap " + host.ime.getString(com.ralnelia.cjk.tsbigkeyboard.R.string.fqus_label_hello));
		String phrase = host.ime.getString(com.ralnelia.cjk.tsbigkeyboard.R.string.fqus_value_hello);
		assertEquals("(^_^)" + phrase, host.field.getText().toString());
		// ?123 then ☎ opens the phone pad, whose 0, 1 and + are appended after the phrase.
		acts("tap ?123", "tap ☎", "tap 0", "tap 1", "tap +");
		assertEquals("(^_^)" + phrase + "01+", host.field.getText().toString());
	}

	@Test
	public void languageKeyCyclesTheEnabledKeyboards() {
		// The Chinese keyboard is enabled alongside English, so the language key has two keyboards
		// to cycle between.
		host.openLanguage("zh", "kbd_zh_qwerty");
		assertEquals("kbd_zh_qwerty", host.ime.getKeyboard().code);
		acts("tap Lang");
		assertEquals("kbd_en_qwerty", host.ime.getKeyboard().code);
	}

	@Test
	public void keyBubbleWhilePressedAndTheNumberToolbar() {
		// Bought, so that no ad bar comes over the bubble.
		BillingService.recordPurchase(PurchaseManager.itemIds[0], "token");
		SettingsStore.getInstance(host.ime).putBoolean("use_key_bubble", true);
		// Restarting the input view applies the use_key_bubble setting that was just stored.
		host.ime.onStartInputView(host.ime.getCurrentInputEditorInfo(), false);
		acts("tap q");
		// While q is pressed, the latest popup window of the application is the key preview
		// bubble.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof KeyPreviewPopup);
		// "bar 5" presses 5 on the number toolbar, which is appended after the q.
		acts("bar 5");
		assertEquals("q5", host.field.getText().toString());
	}
}
