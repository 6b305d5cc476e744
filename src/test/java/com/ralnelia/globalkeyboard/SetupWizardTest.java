/*
 * Tests the setup wizard and settings screens under Robolectric: reaching the language step,
 * writing language and layout choices into KeyboardDatabase, Back through the steps, the option
 * buttons and the first-run notice. enableKeyboard runs before each test and marks the keyboard as
 * enabled and default through StartHost. SkinTest calls enableKeyboard, find, root, idle and
 * openLanguageStep directly to reach later wizard steps, so changes to them affect both classes.
 * Waits pair a real sleep with looper idling so that background loading and main-thread tasks both
 * move on.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.view.customview.listcells.TSLanguageSettingListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The setup wizard's way to the language step, the language boxes, Back, and the layout choice.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
	Application app;

	/** This keyboard is enabled and is the default input method. */
	@Before
	public void enableKeyboard() {
		app = RuntimeEnvironment.getApplication();
		StartHost system = new StartHost();
		system.act("enable");
		system.act("default");
	}

	/**
	 * Advances the main looper's clock by ms and runs every task that falls due within that time.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The first view under v of the type whose tag, text or key (for a language row) is name. */
	static <T extends View> T find(View v, Class<T> type, String name) {
		// A language row matches by its key field and any other TextView by its text. A view of
		// another kind matches only when name is null, in which case the first view of the type
		// matches.
		if (type.isInstance(v) && (name == null || (v instanceof TSLanguageSettingListItem
				? name.equals(((TSLanguageSettingListItem) v).key)
				: v instanceof TextView && name.contentEquals(((TextView) v).getText())))) {
			return type.cast(v);
		}
		// Searches depth-first in child order and returns the first match in layout order. For a
		// view that is not a group the loop ends at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static View root(TSActivity a) {
		return a.getWindow().getDecorView();
	}

	/** Starts the wizard, waits for its loading to end and presses Next on step 0. */
	TSKeyboardInstallerMain openLanguageStep() throws Exception {
		TSKeyboardInstallerMain a = Robolectric.buildActivity(TSKeyboardInstallerMain.class).setup().get();
		Button next = a.findViewById(R.id.btn_next);
		// Waits at most 500 rounds of 10 ms sleep plus 10 ms of looper time, about 5 s, for
		// loading to enable Next. After that, Next is clicked even if it is still disabled.
		for (int i = 0; i < 500 && !next.isEnabled(); i++) {
			Thread.sleep(10);
			idle(10);
		}
		next.performClick();
		return a;
	}

	@Test
	public void nextGoesFromWelcomeToLanguagesWithTheGuide() throws Exception {
		TSKeyboardInstallerMain a = openLanguageStep();
		assertNotNull(find(root(a), TSLanguageSettingListItem.class, "ko"));
		// Moving to the language step also starts TSTransActivity, the guide shown over the step.
		Intent guide = shadowOf(app).getNextStartedActivity();
		assertEquals(TSTransActivity.class.getName(), guide.getComponent().getClassName());
	}

	/** Next at steps 1 and 2 opens the system's input settings and picker; the wizard goes on from there. */
	@Test
	@Config(shadows = StartHost.Picker.class)
	public void systemScreensLeadOnToTheLanguageStep() {
		// Clearing both settings makes the keyboard neither enabled nor default, so the wizard has
		// to go through the system steps.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, "");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "");
		StartHost host = new StartHost();
		host.start();
		host.follow(); // the full-screen ad that the keyboard may open first
		// "enable" and "back" stand for the user turning the keyboard on in system settings and
		// returning; "default" chooses it in the picker. The 600 ms wait lets the wizard move on
		// to the guide.
		host.walk("wizard", "click btn_next", "click btn_next", "enable", "back", "click btn_next", "default", "wait 600");
		assertEquals(TSTransActivity.class, host.activity.getClass());
	}

	@Test
	public void languageBoxWritesTheLanguageTable() throws Exception {
		TSKeyboardInstallerMain a = openLanguageStep();
		// Clicking zh's check box writes zh into the enabled codes at once, with no further
		// confirmation.
		find(root(a), TSLanguageSettingListItem.class, "zh").checkBox.performClick();
		KeyboardDatabase db = KeyboardDatabase.getDatabase(a);
		assertTrue(db.getEnabledCodes().contains("zh"));
		// Closes the database handle opened here.
		db.close();
	}

	@Test
	public void backReturnsThroughTheSteps() throws Exception {
		TSKeyboardInstallerMain a = openLanguageStep();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// The first Back returns from the language step to step 0, found by its button text; a
		// second Back on step 0 finishes the wizard.
		a.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertNotNull(find(root(a), Button.class, a.getString(R.string.install_step0_button)));
		a.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing());
	}

	@Test
	public void layoutChosenInDetailIsStored() {
		TSLanguageSettingDetailActivity a = Robolectric.buildActivity(TSLanguageSettingDetailActivity.class,
				new Intent().putExtra("langcode", "zh")).setup().get();
		// The row is found by the layout's display name, and the click goes to the text's parent,
		// which is the clickable row.
		TextView name = find(root(a), TextView.class, Keyboard.getKeyboardName(a, "kbd_zh_shuangpin"));
		((View) name.getParent()).performClick();
		KeyboardDatabase db = KeyboardDatabase.getDatabase(a);
		assertEquals("kbd_zh_shuangpin", db.getKeyboard("zh"));
		db.close();
	}

	@Test
	public void optionsOpenTheirScreens() {
		TSKeyboardSettingActivity a = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get();
		int[] ids = { R.id.btn_languages, R.id.btn_toolbar_keys, R.id.btn_helps };
		Class<?>[] screens = { TSLanguageSettingActivity.class, TSEditToolbarKeyActivity.class, TSKeyboardHelpDetailActivity.class };
		// ids and screens are parallel arrays: each button must start the screen at the same
		// index.
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void firstRunNoticeOffersTheHelpOnce() {
		SettingsStore.getInstance(app).putBoolean("NOTICE_WAS_SHOWN", false);
		StartHost host = new StartHost();
		host.start();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.intro_popop), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
		// Drains the started activities so that the next one read is the help screen opened by the
		// positive button.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the screens the keyboard opened before, such as the full-screen ad
		}
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(0);
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(TSKeyboardHelpDetailActivity.class.getName(), help.getComponent().getClassName());
		// the help page, with the bridge open to its scripts, comes over https only
		WebView page = find(root(Robolectric.buildActivity(TSKeyboardHelpDetailActivity.class, help).setup().get()), WebView.class, null);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://m.keyboard-help.example/online_help/index.php?p="));
		ShadowDialog.reset();
		// A new input start after the notice has been shown must not open the dialog again.
		host.ime.onStartInputView(host.ime.getCurrentInputEditorInfo(), false);
		host.idle(0);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
