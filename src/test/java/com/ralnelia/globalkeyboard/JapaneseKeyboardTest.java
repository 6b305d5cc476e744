/*
 * Drives the Japanese romaji and 12-key keyboards through a shared StartHost, which starts the
 * input method on a text field and replays scripted gestures such as "tap x", "pick y" or "flick x
 * up". Every test calls open first, because open starts the service before it selects the layout.
 * The tests then check the field's text, the candidate views or the text that a key's drawable
 * paints. acts and text are shorthands over the same host and field.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.widget.TextView;

import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.view.keyboard.KeyRect;
import com.ralnelia.gkbd.view.keyboard.KeyboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Japanese on the romaji and 12-key keyboards, through the service bound to a text field.
 */
@RunWith(RobolectricTestRunner.class)
public class JapaneseKeyboardTest {
	StartHost host = new StartHost();

	/**
	 * The service must be running before openLanguage can select a layout. The assert stops the
	 * test here if the requested layout code did not become the current keyboard.
	 */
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
		// Runs 250 ms of main-looper time so the candidate views exist before find searches the
		// input view for them.
		host.idle(250);
		assertEquals("にほんご", text());
		assertNotNull(host.find(host.inputView, TextView.class, "にほんご"));
		assertNotNull(host.find(host.inputView, TextView.class, "日本語"));
		// Backspace removes only the last kana, so the composition goes from にほんご to にほん and stays
		// open for more romaji.
		acts("tap ⌫");
		assertEquals("にほん", text());
		acts("tap g", "tap o");
		// The candidates for the retyped にほんご need the same looper time before pick can find 日本語.
		host.idle(250);
		acts("pick 日本語");
		assertEquals("日本語", text());
		// A composing-span start of -1 means no composing region is left, so picking the candidate
		// committed the text instead of leaving it under composition.
		assertEquals(-1, BaseInputConnection.getComposingSpanStart(host.field.getText()));
	}

	@Test
	public void twelveKeyCyclesVariesAndFlicks() {
		open("kbd_ja_12key");
		// A second tap on the same key cycles か to き instead of adding another character.
		acts("tap か", "tap か");
		assertEquals("き", text());
		// ↶ steps the cycle back from き to か, and the voicing key then turns か into が.
		acts("tap ↶", "tap ゛゜");
		assertEquals("が", text());
		// Mostly sideways, though past half the key height too: left gives い.
		host.touch("あ", 20, -0.95f, -0.55f);
		// The touch above appended い; the upward flick on あ appends う, so the field reads がいう.
		acts("flick あ up");
		assertEquals("がいう", text());
	}

	@Test
	public void heldKeysFlickViewDrawsTheSameInsideThePreviewsPadding() {
		open("kbd_ja_12key");
		// Child 2 of the input view is taken to be the KeyboardView, so the cast fails if the
		// order of the children changes.
		KeyboardView view = (KeyboardView) ((ViewGroup) host.inputView).getChildAt(2);
		Key key = view.getKeyboard().getKey(0, 0);
		assertEquals("あ", key.label);
		Rect k = key.getBounds();
		// Holding a finger on the key's centre makes getKeyDrawable return the flick preview,
		// which is then drawn directly.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, k.exactCenterX(), k.exactCenterY(), 0));
		KeyRect flick = (KeyRect) view.getKeyDrawable(key);
		// At the origin, and 4 px in as the preview draws it inside the skin's key padding: each
		// char where it was, 4 px on
		String[] drawn = { "", "" };
		// Pass 0 draws at the origin and pass 1 shifts the rectangle by 4 px. Subtracting 4 * in
		// from each recorded x and y makes the two strings comparable.
		for (int in = 0; in < 2; in++) {
			Canvas canvas = new Canvas();
			flick.drawInRect(canvas, new Rect(4 * in, 4 * in, k.width() + 4 * in, k.height() + 4 * in), false);
			for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
				ShadowCanvas.TextHistoryEvent at = shadowOf(canvas).getDrawnTextEvent(i);
				drawn[in] += at.text + (at.x - 4 * in) + "," + (at.y - 4 * in) + " ";
			}
		}
		// Each drawn text adds one "text x,y" token, so five tokens mean five texts were drawn,
		// and equal strings mean the offset moved every text by exactly 4 px.
		assertEquals(5, drawn[0].split(" ").length);
		assertEquals(drawn[0], drawn[1]);
	}
}
