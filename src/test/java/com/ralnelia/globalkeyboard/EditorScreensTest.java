/*
 * Opens each editor screen the keyboard uses, changes something in it and checks what was saved.
 * Where a result shows on the keyboard, StartHost checks that too. Saved data is read back through
 * KeyboardDatabase or SettingsStore. NATIVE graphics mode makes bitmaps carry real pixels, so the
 * background test can check colors.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.phrase.Candidate;
import com.ralnelia.gkbd.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The editors the keyboard opens: phrases, an emoticon slot, the number-toolbar keys and the
 * background picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorScreensTest {

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs the work due by then; idle(0) runs only
		// what is already queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Opens the add dialog of label 2, types text and presses OK; returns the label's phrases. */
	ArrayList<Candidate> addPhrase(String text) {
		TSFQUSEditActivity a = Robolectric.buildActivity(TSFQUSEditActivity.class,
				new Intent().putExtra("labelid", 2)).setup().get();
		// Opens the add dialog for the label given by the extra "labelid", here 2.
		a.findViewById(R.id.btn_add_new).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		KeyboardDatabase db = KeyboardDatabase.getDatabase(a);
		ArrayList<Candidate> list = db.getEntriesByLid(2);
		db.close();
		return list;
	}

	@Test
	public void phraseAddedUnderItsLabelAndCommittedFromThePhraseKeyboard() {
		ArrayList<Candidate> list = addPhrase("See you at six");
		// A new phrase goes to the end of its label's list.
		assertEquals("See you at six", list.get(list.size() - 1).value);
		StartHost host = new StartHost();
		host.start();
		// Label 2 is the drive label, so its phrase list opens.
		host.acts("tap …", "tap " + host.ime.getString(R.string.fqus_label_drive));
		// Picks the last item, the phrase just added.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(list.size() - 1);
		assertEquals("See you at six", host.field.getText().toString());
	}

	@Test
	public void emptyPhraseRefusedWithToast() {
		int before = addPhrase("x").size();
		// An empty phrase is not saved, so the count is unchanged.
		assertEquals(before, addPhrase("").size());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fqus_alert_string_size_zero),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emoticonSlotEdited() {
		TSEmoticonEditActivity a = Robolectric.buildActivity(TSEmoticonEditActivity.class,
				new Intent().putExtra("emoid", 3)).setup().get();
		((EditText) a.findViewById(R.id.et_label)).setText("(o_o)/");
		a.findViewById(R.id.btn_save).performClick();
		idle(100);
		// Saving stores the label and closes the screen.
		assertTrue(a.isFinishing());
		KeyboardDatabase db = KeyboardDatabase.getDatabase(a);
		assertEquals("(o_o)/", db.getEmoticon(3).label);
		db.close();

		// a slot with no record opens empty, and Save just closes it
		TSEmoticonEditActivity none = Robolectric.buildActivity(TSEmoticonEditActivity.class,
				new Intent().putExtra("emoid", 9999)).setup().get();
		none.findViewById(R.id.btn_save).performClick();
		idle(100);
		assertTrue(none.isFinishing());
	}

	@Test
	public void toolbarKeysSavedAndShown() {
		TSEditToolbarKeyActivity a = Robolectric.buildActivity(TSEditToolbarKeyActivity.class).setup().get();
		String before = SettingsStore.getInstance(a).getNumpadKeys();
		((EditText) a.findViewById(R.id.et_num_1)).setText("@");
		((EditText) a.findViewById(R.id.et_num_0)).setText("#");
		a.findViewById(R.id.btn_save).performClick();
		// Keys are stored with 1 through 9 first and 0 last. From "1234567890" the result is
		// "@23456789#".
		assertEquals("@" + before.substring(1, 9) + "#", SettingsStore.getInstance(a).getNumpadKeys());
		StartHost host = new StartHost();
		host.start();
		// The toolbar now offers the edited keys.
		assertEquals("@#", host.acts("bar @", "bar #"));
	}

	/** A picture moved in the editor stays where it was put when the screen comes back. */
	@Test
	public void pictureMovedInTheEditorKeepsItsPlaceWhenTheScreenComesBack() throws Exception {
		// The picture is red on its left half and blue on its right half (x 160 to 320).
		Bitmap picture = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		Canvas right = new Canvas(picture);
		right.clipRect(160, 0, 320, 200);
		right.drawColor(Color.BLUE);
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "two.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ActivityController<TSPicturePickerActivity> screen = Robolectric.buildActivity(TSPicturePickerActivity.class,
				new Intent().putExtra("bitmap", Uri.fromFile(png).toString())).setup();
		View editor = screen.get().findViewById(R.id.picture_edit_view);
		editor.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		// The drag goes from x 200 to x 100, shifting the picture 100 pixels to the left.
		editor.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 100, 0));
		// The position has to survive a pause and resume.
		screen.pause().resume();
		screen.get().findViewById(R.id.btn_save).performClick();
		// false asks for the portrait background, the one this editor saved since no "forland"
		// extra was given.
		Bitmap saved = SettingsStore.loadBackground(screen.get(), false);
		// moved to the left, the blue half shows left of the middle
		assertEquals(Color.BLUE, saved.getPixel(editor.getWidth() / 2 - 20, 100));
	}

	@Test
	public void optionsEditTheToolbarKeysAndTakeAPictureHandedBack() {
		StartHost host = new StartHost();
		host.start();
		// Backspace then "x" replaces the first toolbar key, so the keys start "x2".
		assertEquals("x", host.walk("wizard com.ralnelia.globalkeyboard.TSKeyboardSettingActivity", "click btn_toolbar_keys", "tap ⌫", "tap x"));
		host.walk("click btn_save", "click btn_background_port", "picture", "click btn_save");
		assertTrue(SettingsStore.getInstance(host.ime).getNumpadKeys().startsWith("x2"));
		Bitmap saved = SettingsStore.loadBackground(host.ime, false);
		// The center pixel must have the color (70, 130, 180) of the picture handed back through
		// the picker.
		assertEquals(Color.rgb(70, 130, 180), saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
	}
}
