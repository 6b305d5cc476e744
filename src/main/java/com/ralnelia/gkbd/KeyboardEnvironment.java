/*
 * Caches device facts for the keyboard: display metrics, whether the shorter screen side is at
 * least 3.75 inches, whether a speech recognizer class exists, orientation and screen rectangles,
 * plus a mode number with a flag. One instance is built on the first getInstance call that gets a
 * non-null context, and getExistingInstance returns that instance or null. Static helpers read the
 * secure settings to check whether this package is the default or an enabled input method. Other
 * helpers open the system input method settings or the picker.
 */
package com.ralnelia.gkbd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;
import java.util.Locale;

public class KeyboardEnvironment {
	private Context context;
	public DisplayMetrics metrics;
	public boolean tablet;
	private int mode;
	private boolean modeFlag;
	private boolean landscape;
	private boolean speechAvailable;
	private Rect screenRect;
	private Rect landscapeRect;
	private Rect portraitRect;
	private static KeyboardEnvironment instance;
	
	public int getMode() {
		return mode;
	}

	public boolean isModeActive() {
		// The flag is returned only when a mode is set, so mode 0 always reads as inactive even if
		// the flag was left true.
		return mode==0?false:modeFlag;
	}
	
	// mode 1 is cleared after a single use
	public boolean consumeOneShot() {
		if(mode != 1) {
			return false;
		}
		mode = 0;
		modeFlag = false;
		return true;
	}
	
	public void setMode(int mode,boolean flag) {
		this.mode = mode;
		modeFlag = flag;
	}
	
	public boolean hasSubMode() {
		// This tests the low four bits, so mode 0x12 has a sub mode while 0x10 does not.
		return (mode & 0xf ) !=  0;
	}
	
	public boolean isLandscape() {
		return landscape;
	}
	
	public void updateScreenRects() {
		DisplayMetrics disp = context.getResources().getDisplayMetrics();
		int w = disp.widthPixels;
		int h = disp.heightPixels;
		landscape = w > h;
		
		// Both rectangles are built once, from the first measurement. Later calls only pick one by
		// the current orientation, so a 1080x1920 portrait display gives portrait 1080x1920 and
		// landscape 1920x1080.
		if(landscapeRect == null) {
			if(landscape) {
				landscapeRect = new Rect(0, 0, w, h);
				portraitRect = new Rect(0, 0, h, w);
			} else {
				landscapeRect = new Rect(0, 0, h, w);
				portraitRect = new Rect(0, 0, w, h);
			}
		}
		screenRect = landscape?landscapeRect:portraitRect;
	}
	
	public Rect getScreenRect() {
		return screenRect;
	}
	
	public boolean isKoreanLocale() {
		// Only the country part of the default locale is compared, so the language part does not
		// matter.
		return Locale.getDefault().getCountry().compareTo(Locale.KOREA.getCountry())==0;
	}
	
	private KeyboardEnvironment(Context ctx) {
		context = ctx;
		metrics = context.getResources().getDisplayMetrics();
		tablet = isTablet();
		mode = 0;
		speechAvailable = false;
		try {
			// forName either returns a class or throws, so when the class is absent the flag stays
			// false.
			Class<?> test = Class.forName("android.speech.SpeechRecognizer");
			if(test != null) speechAvailable = true; 
		} catch(ClassNotFoundException ex) {
			speechAvailable = false;
		}
		// This must run after context is assigned, because it reads the display metrics through
		// it.
		updateScreenRects();
	}
	
	public boolean hasSpeechRecognizer() {
		return speechAvailable;
	}
	
	public static KeyboardEnvironment getExistingInstance() {
		// Passing null never creates an instance, so this returns null until getInstance has been
		// called with a context.
		return getInstance(null);
	}
	
	public static KeyboardEnvironment getInstance(Context ctx) {
		if(instance==null && ctx != null) {
			instance = new KeyboardEnvironment(ctx);
		}
		return instance;
	}
	
	public static boolean isDefaultInputMethod(Context context) {
		boolean inputSelected = false;
		try {
			String inputId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.DEFAULT_INPUT_METHOD);
			// Any failure lands in the empty catch and reports false, for example when no default
			// is set or the id cannot be parsed.
			ComponentName cn = ComponentName.unflattenFromString(inputId);
			inputSelected = cn.getPackageName().equalsIgnoreCase(
					context.getPackageName());
		} catch (Exception e) {
		}
		return inputSelected;
	}
	
	public boolean isCurrentDefault() {
		return isDefaultInputMethod(context);
	}
	
	public static boolean isEnabledInputMethod(Context context) {
		boolean inputEnabled=false;
	
		String myId = context.getPackageName();
		try {
			// The setting lists enabled IME components separated by colons. A package match is
			// confirmed against the InputMethodManager's enabled list, and the loop stops at the
			// first match whether or not that check succeeds.
			String enabledList[] = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ENABLED_INPUT_METHODS).split(":");
			for (String value : enabledList) {
				try {
					ComponentName cn = ComponentName.unflattenFromString(value);
					if (cn.getPackageName().equalsIgnoreCase(myId)) {
						inputEnabled = findInputMethodInfo(context, myId)!=null;
						break;
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		return inputEnabled;
	}
	
	public boolean isCurrentEnabled() {
		return isEnabledInputMethod(context);
	}
	
	private boolean isTablet() {
		DisplayMetrics disp = metrics;
		float w = disp.widthPixels;
		float h = disp.heightPixels;
		float m = Math.min(w, h);
		float d = disp.densityDpi;
		// This is the shorter side in inches. For example, 1200 px at 320 dpi is 3.75, which
		// counts as a tablet because it is at least 3.75 (600 dp); a phone's 2.5 does not.
		float inches = m /d;
		return inches>= 3.75f;
	}
	
	/**
	 * Returns the first enabled input method whose package matches, ignoring case, or null when
	 * there is none or on error.
	 */
	private static InputMethodInfo findInputMethodInfo(Context context,String myId) {
		try {
			InputMethodManager im = (InputMethodManager) context
					.getApplicationContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			List<InputMethodInfo> inputMethodProperties = im
					.getEnabledInputMethodList();

			int N = inputMethodProperties.size();

			for (int i = 0; i < N; i++) {
				InputMethodInfo imi = inputMethodProperties.get(i);
				if (imi.getPackageName().equalsIgnoreCase(myId)) {
					return imi;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void openInputMethodSettings(Context context) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);
		// NEW_TASK lets this start from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showInputMethodPicker(Context context) {
		InputMethodManager inputmgr = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputmgr != null) {
			inputmgr.showInputMethodPicker();
		}
	}
}
