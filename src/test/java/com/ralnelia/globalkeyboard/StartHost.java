/*
 * Runs the keyboard service under Robolectric inside a host screen and replays a script of actions
 * against it, printing the bound field's text and saving a PNG after each one. start builds the
 * host screen and binds the service to its field. act parses one action and turns it into touches,
 * key events, clicks or system events. follow then does the system's part: it stacks started
 * screens in screens, pauses the screen under other intents held in system, and rebinds the
 * keyboard to whichever field should now take input. activity, field, screens and system are
 * shared by every action, so follow must run after act before the next action can see the right
 * screen and field.
 */
package com.ralnelia.globalkeyboard;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inspector.WindowInspector;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.policy.DecorView;
import com.ralnelia.adlibrary.server.AdServers;
import com.ralnelia.gkbd.automata.hanja.TSKorHanjaButtonSet;
import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.skin.SkinDefaults;
import com.ralnelia.gkbd.view.keyboard.KeyboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.util.ReflectionHelpers;

import server.SkinApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: hosts the keyboard under Robolectric as Android would, bound to a text field, and
 * does the actions of a file (-Dactions=FILE) one a line, as the README lists them: the keys
 * ("tap", "long", "flick", "bar", "key", "keydown", "keyup"), "pick", "wait", the screens
 * ("wizard", "click", "back", "field") and the system's or another app's part ("enable",
 * "default", "picture", "install", "remove"). A screen that an action starts shows over the one
 * before. After each it prints the field and writes a PNG of the screen into target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartHost.Picker.class, qualifiers = "w480dp-h800dp")
public class StartHost {
	/**
	 * The screen on top: clicks search it, back goes to it and screenshot draws it.
	 */
	Activity activity;
	/**
	 * The host screen built by start, to which "field" returns; when it is on top, screenshot
	 * draws the popups.
	 */
	Activity fieldActivity;
	/**
	 * Screens under the current one, newest first; follow pops them as the ones above finish, and
	 * "field" clears them.
	 */
	ArrayDeque<Activity> screens = new ArrayDeque<Activity>();
	/**
	 * The field the keyboard is bound to now; bind sets it, and walk and acts return its text.
	 */
	EditText field;
	EditText hostField;
	/**
	 * The service under test; its onCreateInputView gives inputView.
	 */
	TSGlobalIME ime;
	/**
	 * Holds the keyboard views by position: touch takes child 1 as the number toolbar and child 2
	 * as the keyboard.
	 */
	View inputView;
	/** The system's screen or another app's that shows over the screen, or null. */
	Intent system;

	/** The system's input method picker: a screen that asks for it waits under it. */
	@Implements(InputMethodManager.class)
	public static class Picker extends ShadowInputMethodManager {
		/**
		 * Static, so the shadow instance that Robolectric creates and follow can share it; follow
		 * clears it once it has opened the picker screen.
		 */
		static boolean shown;

		@Implementation
		protected void showInputMethodPicker() {
			shown = true;
		}
	}

	/** Creates the service, binds it to a text field and shows its keyboard under the field. */
	void start() {
		// setup runs the activity through create, start and resume, so it is live before its
		// content view is set.
		activity = fieldActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// create runs the service's onCreate; onCreateInputView must follow so that the keyboard
		// views exist before they are added to the screen.
		ime = Robolectric.buildService(TSGlobalIME.class).create().get();
		inputView = ime.onCreateInputView();
		hostField = new EditText(activity);
		LinearLayout screen = new LinearLayout(activity);
		screen.setOrientation(LinearLayout.VERTICAL);
		// Width -1 (match parent), height -2 (wrap content) and weight 1 let the field take
		// whatever height the keyboard leaves.
		screen.addView(hostField, new LinearLayout.LayoutParams(-1, -2, 1f));
		screen.addView(inputView);
		activity.setContentView(screen);
		// Laid out first, as the keyboard's window is on a device, so the ad bar finds its place.
		idle(20);
		bind(hostField);
	}

	/** Binds the keyboard to a text field, as the system does when the field takes the focus. */
	void bind(EditText f) {
		field = f;
		f.requestFocus();
		EditorInfo info = new EditorInfo();
		info.inputType = EditorInfo.TYPE_CLASS_TEXT;
		((InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface()).startInput(f.onCreateInputConnection(info), info);
		ime.onStartInputView(info, false);
		// idle(0) runs only tasks already due, so work posted while input starts is done before
		// the next action.
		idle(0);
	}

	void idle(long ms) {
		// Moves the main looper's clock on by ms and runs whatever falls due, without real time
		// passing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets ms go by for real, the main looper running along. */
	void pass(long ms) {
		// Sleeps in 20 ms steps and moves the looper clock by the same amount, so work on other
		// threads can finish while posted tasks run; ms is rounded up, e.g. 50 gives three steps.
		for (long t = 0; t < ms; t += 20) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
			idle(20);
		}
	}

	/** The dialog on top of those that show, or null. */
	Dialog dialog() {
		// Walks from the newest end and skips dialogs no longer showing, so a dismissed dialog
		// never counts.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The popup windows that show, such as the Hanja list and the ad bar, topmost first. */
	List<View> popups() {
		List<View> popups = new ArrayList<View>();
		// Each match is put at the front of the list, so windows added later come first.
		for (View v : WindowInspector.getGlobalWindowViews()) {
			int type = ((WindowManager.LayoutParams) v.getLayoutParams()).type;
			// Only sub-window types count; activity and dialog decor views are left out.
			if (v.isShown() && !(v instanceof DecorView) && type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
				popups.add(0, v);
			}
		}
		return popups;
	}

	/**
	 * Clicks the view as a finger would: the nearest clickable view that holds it, else the row of
	 * the list that holds it.
	 */
	void press(View view, String name) {
		// Climbs the parents from the view and stops at the root, where getParent is no longer a
		// View.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable()) {
				// A disabled view would ignore the click, so the action fails instead of passing
				// silently.
				if (!v.isEnabled()) {
					throw new IllegalStateException(name + " is disabled");
				}
				v.performClick();
				return;
			}
			// A list row need not be clickable itself; its list handles the click with the row's
			// position and id.
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new IllegalStateException(name + " is not clickable");
	}

	<T extends View> T find(View v, Class<T> type, String text) {
		return find(v, type, text, false);
	}

	/** The first view under v of the type that shows the text (or starts with it), or null. */
	<T extends View> T find(View v, Class<T> type, String text, boolean start) {
		// Depth first, the view before its children: with text null the type alone decides, else
		// the text must equal it or, when start is set, begin with it. The cast requires type to
		// be a TextView kind whenever text is given.
		if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text)
				|| start && ((TextView) v).getText().toString().startsWith(text))) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text, start);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Drags over the key of this label from its centre by parts of its width and height (none for
	 * a tap), holding it for ms.
	 */
	void touch(String label, long ms, float fx, float fy) {
		touch(2, label, ms, fx, fy);
	}

	/** The same on the view of this index: 1 the number toolbar, 2 the keyboard. */
	void touch(int index, String label, long ms, float fx, float fy) {
		// The input view must be a ViewGroup whose child at this index is a KeyboardView.
		KeyboardView view = (KeyboardView) ((ViewGroup) inputView).getChildAt(index);
		Keyboard kbd = view.getKeyboard();
		// Scans row by row and takes the first key with an equal label, so a label used twice only
		// ever reaches its first key.
		for (int r = 0; r < kbd.getRowCount(); r++) {
			for (int c = 0; c < kbd.getKeyCount(r); c++) {
				Key key = kbd.getKey(r, c);
				if (label.equals(key.label)) {
					float x = key.getBounds().exactCenterX(), y = key.getBounds().exactCenterY();
					// The end point is moved by fractions of the key's size; e.g. fx -0.6 on a key
					// 40 wide ends 24 px left of the centre.
					drag(view, x, y, x + fx * key.getBounds().width(), y + fy * key.getBounds().height(), ms);
					return;
				}
			}
		}
		throw new IllegalArgumentException("no key " + label);
	}

	/** A finger down on the view at x, y, held for ms, moved to x2, y2 (if elsewhere) and lifted. */
	void drag(View view, float x, float y, float x2, float y2, long ms) {
		// All three events share the down time t; the move and up are stamped ms later, matching
		// the looper time that idle(ms) lets pass.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding here lets a timer the keyboard posts on the down, such as for the 700 ms "long"
		// action, fire before the finger moves or lifts.
		idle(ms);
		// A move is sent only when the end point differs, so a tap is a plain down and up.
		if (x2 != x || y2 != y) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_MOVE, x2, y2, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x2, y2, 0));
		idle(0);
	}

	/**
	 * The Hanja list's buttons are drawn, not views: touches the one of that label, or "close", as
	 * a finger would. False when no Hanja list shows or no button is so named.
	 */
	boolean hanjaButton(List<View> popups, String name) {
		TSKorHanjaButtonSet buttons = null;
		// Keeps the first button set found, taking the popups topmost first.
		for (View root : popups) {
			buttons = buttons != null ? buttons : find(root, TSKorHanjaButtonSet.class, null);
		}
		// The button index follows the static labels array, with "close" one past its end, so the
		// same index picks the matching rect in buttonRects.
		List<String> labels = new ArrayList<String>(Arrays.asList((String[]) ReflectionHelpers.getStaticField(TSKorHanjaButtonSet.class, "labels")));
		labels.add("close");
		if (buttons == null || !labels.contains(name)) {
			return false;
		}
		// Its buttons take their places when it is first drawn, as on the screen.
		buttons.draw(new Canvas(Bitmap.createBitmap(buttons.getWidth(), buttons.getHeight(), Bitmap.Config.ARGB_8888)));
		Rect r = ((Rect[]) ReflectionHelpers.getField(buttons, "buttonRects"))[labels.indexOf(name)];
		// Start and end are the same, so this is a 10 ms tap at the button's centre.
		drag(buttons, r.exactCenterX(), r.exactCenterY(), r.exactCenterX(), r.exactCenterY(), 10);
		idle(100);
		return true;
	}

	/** Enables a language with this keyboard chosen and switches to it with the language key. */
	void openLanguage(String lang, String keyboard) {
		// Enables the language and stores its keyboard, then restarts the input view so the
		// service reads the new settings.
		KeyboardDatabase db = KeyboardDatabase.getDatabase(ime);
		db.setLanguageEnabled(lang, true);
		db.updateLanguageKeyboard(lang, keyboard);
		db.close();
		ime.onStartInputView(ime.getCurrentInputEditorInfo(), false);
		// Taps the language key at most four times until the keyboard of that code shows; if it
		// never does, the method returns without error.
		for (int i = 0; i < 4 && !keyboard.equals(ime.getKeyboard().code); i++) {
			act("tap Lang");
		}
	}

	/** Does the actions as the start does, each with what the system does after it; gives the field's text. */
	String walk(String... lines) {
		// follow after each act shows a started screen before the next action, which act alone
		// does not do.
		for (String line : lines) {
			act(line);
			follow();
		}
		return field.getText().toString();
	}

	/** Does the actions and gives the field's text. */
	String acts(String... lines) {
		// Unlike walk, started screens stay queued and the field stays bound as it was.
		for (String line : lines) {
			act(line);
		}
		return field.getText().toString();
	}

	/**
	 * As the system would: shows the screen that the last action started, over the one before,
	 * with the keyboard in its text field, and the one before again once it has finished.
	 */
	void follow() {
		// Takes every activity started since the last call, oldest first, until none are left.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				continue; // the system denies at once a permission that the manifest does not ask for
			}
			try {
				// An intent with no component, or a class that does not load or is not an
				// Activity, throws, which sends it to open instead.
				Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				// The current screen goes on the stack before the new one takes its place.
				screens.push(activity);
				activity = Robolectric.buildActivity(screen, next).setup().get();
				idle(100);
			} catch (Exception e) {
				// Not a screen of this program: the system's (the input settings), another app's (a
				// web link, a picture to pick). The screen pauses under it until "back" or "picture".
				open(next);
			}
		}
		// The picker is a flag set by the shadow, not an intent, so it opens here under a made-up
		// "picker" action that "default" checks for.
		if (Picker.shown) {
			Picker.shown = false;
			open(new Intent("picker"));
		}
		// Finished screens are dropped from the top until one still running shows; if the stack
		// empties, the last finished one stays as activity.
		while (activity.isFinishing() && !screens.isEmpty()) {
			activity = screens.pop();
		}
		// The keyboard types into the field of the dialog on top, else of the screen, else leaves
		// for the host's field.
		Dialog d = dialog();
		EditText input = d != null ? find(d.getWindow().getDecorView(), EditText.class, null) : null;
		input = input != null ? input : find(activity.getWindow().getDecorView(), EditText.class, null);
		input = input != null ? input : hostField;
		// Rebinds only on a change, so an unchanged field keeps its input connection.
		if (input != field) {
			bind(input);
		}
	}

	/** The system's screen or another app's shows over the screen, which pauses under it. */
	void open(Intent screen) {
		// Only the first system screen pauses the activity; another one over it just replaces
		// system, so one resume matches one pause.
		if (system == null) {
			((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnPause(activity);
		}
		system = screen;
	}

	/** Comes back from the system's screen or another app's, with what it hands back, if any. */
	void resume(Intent data) {
		if (data != null) {
			// Hands data back as the answer to the intent held in system, with RESULT_OK.
			shadowOf(activity).receiveResult(system, Activity.RESULT_OK, data);
		}
		system = null;
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(activity);
		idle(100);
	}

	void act(String line) {
		// Splits once at the first space, so w[1] keeps its inner spaces; e.g. "flick shift up"
		// gives "flick" and "shift up".
		String[] w = line.trim().split(" ", 2);
		Application app = RuntimeEnvironment.getApplication();
		switch (w[0]) {
		case "tap":
			touch(w[1], 10, 0, 0);
			break;
		case "bar":
			touch(1, w[1], 10, 0, 0);
			break;
		case "long":
			touch(w[1], 700, 0, 0);
			break;
		case "flick":
			// From the key's centre past most of its width or height.
			String label = w[1].substring(0, w[1].lastIndexOf(' '));
			int way = Arrays.asList("left", "up", "right", "down").indexOf(w[1].substring(label.length() + 1));
			// way 0 to 3 is left, up, right, down; e.g. way 1 gives fx 0 and fy -0.6, a move up,
			// while an unknown word gives -1 and a 20 ms tap.
			touch(label, 20, way == 0 ? -0.6f : way == 2 ? 0.6f : 0, way == 1 ? -0.6f : way == 3 ? 0.6f : 0);
			break;
		case "pick":
		case "click":
			// pick: in the popup windows, else the keyboard; click: in the dialog on top, the popup
			// windows, else the screen.
			List<View> roots = popups();
			// The Hanja list's buttons are drawn rather than views, so click tries them before any
			// view search.
			if (w[0].equals("click") && hanjaButton(roots, w[1])) {
				break;
			}
			Dialog shown = dialog();
			if (w[0].equals("pick")) {
				// pick adds the keyboard's input view after the popups, which come topmost first.
				roots.add(inputView);
			} else {
				roots.add(activity.getWindow().getDecorView());
				if (shown != null) {
					// The dialog is put first, so its views win over the popups and the screen.
					roots.add(0, shown.getWindow().getDecorView());
				}
			}
			// "NAME in TEXT": the search starts at the view that shows TEXT (a row) and goes outwards.
			String[] in = w[1].split(" in ", 2);
			View view = null;
			// E.g. "Delete in Skin 3" finds the view reading "Skin 3", then searches it and each
			// of its parents in turn, so the match nearest that row wins.
			if (in.length == 2) {
				for (View root : roots) {
					view = view != null ? view : find(root, TextView.class, in[1]);
				}
				// If the row text is not found, roots stays empty and the action fails with "no
				// view".
				roots.clear();
				for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
					roots.add(view);
				}
			}
			// Only click looks up an id; a name that is not an id in the package gives 0, and pick
			// always goes by text or tag.
			int id = w[0].equals("click") ? activity.getResources().getIdentifier(in[0], "id", activity.getPackageName()) : 0;
			// The view of that id, else the one that shows the text, else one whose text starts with
			// it (a page picker's row), else the one of that tag (the skin rows' "btn1", the ad bar's
			// "ad_container").
			for (int pass = 0; pass < 3; pass++) {
				for (View root : roots) {
					view = view != null ? view : id != 0 ? root.findViewById(id)
							: pass == 2 ? root.findViewWithTag(in[0]) : find(root, TextView.class, in[0], pass == 1);
				}
			}
			if (view == null) {
				throw new IllegalArgumentException("no view " + w[1]);
			}
			press(view, w[1]);
			idle(100);
			break;
		case "key":
		case "keydown":
		case "keyup":
			// A key the keyboard does not take goes on to the field.
			int code = KeyEvent.keyCodeFromString(w[1]);
			// Runs down, then up: "keydown" skips the up, "keyup" skips the down, and "key" sends
			// both.
			for (int action = KeyEvent.ACTION_DOWN; action <= KeyEvent.ACTION_UP; action++) {
				KeyEvent event = new KeyEvent(action, code);
				if (!w[0].equals(action == KeyEvent.ACTION_DOWN ? "keyup" : "keydown")
						&& !(action == KeyEvent.ACTION_DOWN ? ime.onKeyDown(code, event) : ime.onKeyUp(code, event))) {
					// The field gets the event only when the service returns false for it.
					field.dispatchKeyEvent(event);
				}
			}
			idle(0);
			break;
		case "wait":
			pass(Long.parseLong(w[1]));
			break;
		case "enable":
		case "default":
			// What the system's input settings do when a user turns the keyboard on, and its picker,
			// which then closes, when the user picks it.
			Settings.Secure.putString(app.getContentResolver(), w[0].equals("enable") ? Settings.Secure.ENABLED_INPUT_METHODS
					: Settings.Secure.DEFAULT_INPUT_METHOD, app.getPackageName() + "/" + TSGlobalIME.class.getName());
			// The shadowed manager then lists this keyboard as the only enabled one.
			shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Collections.singletonList(
					new InputMethodInfo(app.getPackageName(), TSGlobalIME.class.getName(), "keyboard", null)));
			// Choosing the keyboard as default closes the picker screen that follow opened.
			if (w[0].equals("default") && system != null && "picker".equals(system.getAction())) {
				resume(null);
			}
			break;
		case "picture":
			// The app that was asked for a picture hands one back.
			Bitmap picture = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.rgb(70, 130, 180));
			File png = new File(activity.getCacheDir(), "picture.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			resume(new Intent().setData(Uri.fromFile(png)));
			break;
		case "install":
		case "remove":
			// What the system does with a skin's package once it is downloaded, or its removal
			// confirmed: the skin's receiver with the skin server's meta-data for it, and the
			// package broadcast.
			Intent skin = new Intent(SkinDefaults.ACTION_SKIN);
			// Clearing the package's entries first means install replaces an earlier one and
			// remove leaves none.
			shadowOf(app.getPackageManager()).removeResolveInfosForIntent(skin, w[1]);
			// install adds one receiver for each SkinApi.SKINS entry whose index 3 equals the
			// package; remove loops over nothing.
			for (String[] entry : w[0].equals("install") ? SkinApi.SKINS : new String[0][]) {
				if (entry[3].equals(w[1])) {
					ResolveInfo info = new ResolveInfo();
					info.activityInfo = new ActivityInfo();
					info.activityInfo.packageName = w[1];
					info.activityInfo.name = "Skin";
					info.activityInfo.nonLocalizedLabel = entry[2];
					info.activityInfo.metaData = new Bundle();
					info.activityInfo.metaData.putString("skinid", entry[0]);
					info.activityInfo.metaData.putString("skincolors", entry[7]);
					shadowOf(app.getPackageManager()).addResolveInfoForIntent(skin, info);
				}
			}
			// The data URI is "package:" plus the name, the form the platform's package broadcasts
			// carry.
			app.sendBroadcast(new Intent(w[0].equals("install") ? Intent.ACTION_PACKAGE_ADDED : Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + w[1])));
			idle(100);
			break;
		case "wizard":
			// The keyboard and what it shows go away with the field's screen.
			while (dialog() != null) {
				dialog().dismiss();
			}
			// The wizard goes over the current screen, so finishing it brings that screen back in
			// follow.
			screens.push(activity);
			// With no second word, the redirect extra is null.
			activity = Robolectric.buildActivity(TSKeyboardInstallerMain.class, new Intent().putExtra("redirect", w.length > 1 ? w[1] : null)).setup().get();
			// Next works, or the redirect starts, once the wizard's start-up work, done on its own
			// thread, is over and its spinner has gone.
			for (int i = 0; i < 250 && find(activity.getWindow().getDecorView(), ProgressBar.class, null) != null; i++) {
				pass(20);
			}
			break;
		case "field":
			// Drops the stacked screens and goes back to the host screen and its field.
			screens.clear();
			activity = fieldActivity;
			bind(hostField);
			break;
		case "back":
			// Back closes a dialog first, then the system's screen, as on a device.
			if (dialog() != null) {
				dialog().cancel();
				idle(100);
			} else if (system != null) {
				resume(null);
			} else {
				// Down and up make a full back press; if the screen finishes, follow then pops it.
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				idle(100);
			}
			break;
		default:
			// run catches this and prints the message as the line's result.
			throw new IllegalArgumentException("unknown action " + line);
		}
	}

	/**
	 * Lays v out at (x, y), width w, height h (or as high as it wants up to -h), draws it, and puts
	 * it back where its window has it.
	 */
	static void draw(View v, Canvas canvas, int x, int y, int w, int h) {
		// Keeps the view's bounds so the temporary layout at the origin can be undone afterwards.
		Rect was = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
		// Width is always exactly w; a negative h lets the height wrap up to -h, e.g. -640 lets a
		// dialog measure up to 640 high.
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), h < 0
				? View.MeasureSpec.makeMeasureSpec(-h, View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, v.getMeasuredHeight());
		canvas.save();
		canvas.translate(x, y);
		// The canvas is translated so the view, laid out at the origin, draws at (x, y); save and
		// restore keep later drawing untranslated.
		v.draw(canvas);
		canvas.restore();
		v.layout(was.left, was.top, was.right, was.bottom);
	}

	/**
	 * The screen: the activity, a dialog over it, and the keyboard at the bottom while it types
	 * into a field of another screen than the host's, with its popup windows where they show over
	 * it.
	 */
	void screenshot(File file) throws Exception {
		// The 480 by 800 size matches the qualifiers in the Config.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int[] shown = new int[2];
		// The keyboard's real position on screen, the base for the popups' window positions.
		inputView.getLocationOnScreen(shown);
		draw(activity.getWindow().getDecorView(), canvas, 0, 0, 480, 800);
		Dialog dialog = dialog();
		if (dialog != null) {
			// A dialog is drawn 20 in from the sides and 120 down, 440 wide and at most 640 high.
			draw(dialog.getWindow().getDecorView(), canvas, 20, 120, 440, -640);
		}
		// The keyboard goes at the bottom edge unless it is bound to the host field; then it is
		// already part of the activity's drawing and its real position in the window is used.
		int[] drawn = { 0, 800 - inputView.getHeight() };
		if (field != hostField) {
			draw(inputView, canvas, drawn[0], drawn[1], 480, inputView.getHeight());
		} else {
			inputView.getLocationInWindow(drawn);
		}
		// Popups are drawn only while the keyboard shows: bound to another screen's field, or with
		// the host screen on top.
		for (View popup : field != hostField || activity == fieldActivity ? popups() : new ArrayList<View>()) {
			WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup.getLayoutParams();
			// Each popup's window position is taken relative to the real keyboard and moved by
			// where the keyboard is drawn; e.g. y 500 with the keyboard at 600 drawn at 400 lands
			// at 300.
			draw(popup, canvas, at.x - shown[0] + drawn[0], at.y - shown[1] + drawn[1], popup.getWidth(), popup.getHeight());
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void run() throws Exception {
		new AdServers();
		start();
		// The full-screen ad that the keyboard may open first closes when no ad comes.
		follow();
		// Follows for at most 250 steps of 20 ms while another screen stays on top, until the host
		// screen is back.
		for (int i = 0; i < 250 && activity != fieldActivity; i++) {
			pass(20);
			follow();
		}
		// Relative to the working directory.
		File dir = new File("target/start");
		dir.mkdirs();
		int n = 0;
		// 000.png shows the state before any action; the actions' images count from 001.
		screenshot(new File(dir, "000.png"));
		try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("actions", "examples/typing.txt")))) {
			for (String line; (line = in.readLine()) != null;) {
				// Blank lines and lines starting with # are skipped and take no number.
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String result;
				try {
					result = "\"" + walk(line) + "\"";
				} catch (RuntimeException e) {
					result = "error: " + e.getMessage();
				}
				// Three digits, e.g. the fifth action gives 005.png.
				File png = new File(dir, String.format("%03d.png", ++n));
				screenshot(png);
				System.out.println(line + "\t-> " + result + "\t" + activity.getClass().getSimpleName() + "\t" + png);
			}
		}
	}
}
