package com.ralnelia.globalkeyboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.adlibrary.server.AdServers;
import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.view.keyboard.KeyboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayDeque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: hosts the keyboard under Robolectric as Android would, bound to a text field, and
 * does the actions of a file (-Dactions=FILE) one a line: "tap LABEL", "long LABEL", "bar LABEL"
 * (a key of the number toolbar), "pick CANDIDATE", "key KEYCODE_NAME"; "wizard" opens the setup
 * wizard, then "click ID_NAME" (or "click TEXT") taps its view of that id (or text), "back"
 * closes a dialog or goes back and "field" returns to the text field; "enable" turns the keyboard
 * on as the system would. A screen that an action starts shows over the one before. After each
 * it prints the field and writes a PNG of the screen into target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {
	Activity activity;
	Activity fieldActivity;
	ArrayDeque<Activity> screens = new ArrayDeque<Activity>();
	EditText field;
	EditText hostField;
	TSGlobalIME ime;
	View inputView;

	/** Creates the service, binds it to a text field and shows its keyboard under the field. */
	void start() {
		activity = fieldActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ime = Robolectric.buildService(TSGlobalIME.class).create().get();
		inputView = ime.onCreateInputView();
		hostField = new EditText(activity);
		LinearLayout screen = new LinearLayout(activity);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.addView(hostField, new LinearLayout.LayoutParams(-1, -2, 1f));
		screen.addView(inputView);
		activity.setContentView(screen);
		bind(hostField);
	}

	/** Binds the keyboard to a text field, as the system does when the field takes the focus. */
	void bind(EditText f) {
		field = f;
		EditorInfo info = new EditorInfo();
		info.inputType = EditorInfo.TYPE_CLASS_TEXT;
		((InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface()).startInput(f.onCreateInputConnection(info), info);
		ime.onStartInputView(info, false);
		idle(0);
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	<T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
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
		KeyboardView view = (KeyboardView) ((ViewGroup) inputView).getChildAt(index);
		Keyboard kbd = view.getKeyboard();
		for (int r = 0; r < kbd.getRowCount(); r++) {
			for (int c = 0; c < kbd.getKeyCount(r); c++) {
				Key key = kbd.getKey(r, c);
				if (label.equals(key.label)) {
					float x = key.getBounds().exactCenterX(), y = key.getBounds().exactCenterY();
					float x2 = x + fx * key.getBounds().width(), y2 = y + fy * key.getBounds().height();
					long t = SystemClock.uptimeMillis();
					view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					idle(ms);
					if (x2 != x || y2 != y) {
						view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_MOVE, x2, y2, 0));
					}
					view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x2, y2, 0));
					idle(0);
					return;
				}
			}
		}
		throw new IllegalArgumentException("no key " + label);
	}

	/** Enables a language with this keyboard chosen and switches to it with the language key. */
	void openLanguage(String lang, String keyboard) {
		KeyboardDatabase db = KeyboardDatabase.getDatabase(ime);
		db.setLanguageEnabled(lang, true);
		db.updateLanguageKeyboard(lang, keyboard);
		db.close();
		ime.onStartInputView(ime.getCurrentInputEditorInfo(), false);
		for (int i = 0; i < 4 && !keyboard.equals(ime.getKeyboard().code); i++) {
			act("tap Lang");
		}
	}

	/** Does the actions and gives the field's text. */
	String acts(String... lines) {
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
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			try {
				Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				screens.push(activity);
				activity = Robolectric.buildActivity(screen, next).setup().get();
				idle(100);
				EditText input = find(activity.getWindow().getDecorView(), EditText.class, null);
				if (input != null) {
					bind(input);
				}
			} catch (Exception e) {
				// not a screen of this program, such as a web link or the system's settings
			}
		}
		while (activity.isFinishing() && !screens.isEmpty()) {
			activity = screens.pop();
			if (activity == fieldActivity) {
				bind(hostField);
			}
		}
	}

	void act(String line) {
		String[] w = line.trim().split(" ", 2);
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
		case "pick":
			find(inputView, TextView.class, w[1]).performClick();
			idle(0);
			break;
		case "key":
			// A key the keyboard does not take goes on to the field.
			int code = KeyEvent.keyCodeFromString(w[1]);
			for (KeyEvent event : new KeyEvent[] { new KeyEvent(KeyEvent.ACTION_DOWN, code), new KeyEvent(KeyEvent.ACTION_UP, code) }) {
				boolean taken = event.getAction() == KeyEvent.ACTION_DOWN ? ime.onKeyDown(code, event) : ime.onKeyUp(code, event);
				if (!taken) {
					field.dispatchKeyEvent(event);
				}
			}
			idle(0);
			break;
		case "enable":
			// What the system's input settings do when a user turns the keyboard on and picks it.
			new SetupWizardTest().enableKeyboard();
			break;
		case "wizard":
			// The keyboard and what it shows go away with the field's screen.
			if (ShadowDialog.getLatestDialog() != null) {
				ShadowDialog.getLatestDialog().dismiss();
			}
			screens.push(activity);
			activity = Robolectric.buildActivity(TSKeyboardInstallerMain.class).setup().get();
			// Next works once the wizard's start-up work, done on its own thread, is over.
			View next = activity.findViewById(com.ralnelia.cjk.tsbigkeyboard.R.id.btn_next);
			for (int i = 0; i < 250 && !next.isEnabled(); i++) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
				idle(20);
			}
			break;
		case "click":
			// In a dialog that shows, else in the screen.
			int id = activity.getResources().getIdentifier(w[1], "id", activity.getPackageName());
			Dialog shown = ShadowDialog.getLatestDialog();
			View view = null;
			for (View root : new View[] { shown != null && shown.isShowing() ? shown.getWindow().getDecorView() : null, activity.getWindow().getDecorView() }) {
				if (view == null && root != null) {
					view = id != 0 ? root.findViewById(id) : find(root, TextView.class, w[1]);
				}
			}
			while (!view.isClickable()) {
				view = (View) view.getParent();
			}
			if (!view.isEnabled()) {
				throw new IllegalStateException(w[1] + " is disabled");
			}
			view.performClick();
			idle(100);
			// A dialog with a text field, such as the test input, takes the keyboard.
			shown = ShadowDialog.getLatestDialog();
			EditText input = shown != null && shown.isShowing() ? find(shown.getWindow().getDecorView(), EditText.class, null) : null;
			if (input != null) {
				bind(input);
			}
			break;
		case "field":
			screens.clear();
			activity = fieldActivity;
			bind(hostField);
			break;
		case "back":
			// Back closes a dialog first, as on a device.
			Dialog open = ShadowDialog.getLatestDialog();
			if (open != null && open.isShowing()) {
				open.cancel();
				idle(100);
				break;
			}
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			idle(100);
			break;
		default:
			throw new IllegalArgumentException("unknown action " + line);
		}
	}

	/** Lays v out at (x, y), width w, height h (or as high as it wants for -1), and draws it. */
	static void draw(View v, Canvas canvas, int x, int y, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), h < 0
				? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) : View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, v.getMeasuredHeight());
		canvas.save();
		canvas.translate(x, y);
		v.draw(canvas);
		canvas.restore();
	}

	/**
	 * The screen: the activity, a dialog over it, and the keyboard at the bottom while it types
	 * into a field of another screen than the host's.
	 */
	void screenshot(File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(activity.getWindow().getDecorView(), canvas, 0, 0, 480, 800);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			draw(dialog.getWindow().getDecorView(), canvas, 20, 120, 440, -1);
		}
		if (field != hostField) {
			draw(inputView, canvas, 0, 800 - inputView.getHeight(), 480, inputView.getHeight());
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
		for (int i = 0; i < 250 && activity != fieldActivity; i++) {
			Thread.sleep(20);
			idle(20);
			follow();
		}
		File dir = new File("target/start");
		dir.mkdirs();
		int n = 0;
		screenshot(new File(dir, "000.png"));
		try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("actions", "examples/typing.txt")))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String result;
				try {
					act(line);
					follow();
					result = "\"" + field.getText() + "\"";
				} catch (RuntimeException e) {
					result = "error: " + e.getMessage();
				}
				File png = new File(dir, String.format("%03d.png", ++n));
				screenshot(png);
				System.out.println(line + "\t-> " + result + "\t" + activity.getClass().getSimpleName() + "\t" + png);
			}
		}
	}
}
