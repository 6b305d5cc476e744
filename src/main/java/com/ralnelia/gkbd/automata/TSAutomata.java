/*
 * Base for the keyboard's input machines. A machine is created by class name and wired to a
 * context, keyboard and view, then turns on-screen key presses, hardware keys or text into an
 * AutomataState for the caller. Subclasses must supply accepts, handlePress and setActive; every
 * other hook defaults to doing nothing and returning null or false. A machine can also carry
 * string parameters parsed from a URL-style query.
 */
package com.ralnelia.gkbd.automata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.theme.Theme;
import com.ralnelia.gkbd.view.keyboard.KeyRect;

import java.net.URLDecoder;
import java.util.Hashtable;

public abstract class TSAutomata {
	protected Keyboard keyboard;
	protected Context context;
	protected View view;
	/**
	 * Shared across calls: the shown subclasses reset and refill it, so a returned state holds
	 * only until the next call.
	 */
	protected AutomataState result = new AutomataState();
	protected Hashtable<String, String> params;

	public static TSAutomata createAutomata(Context c, String name, Keyboard kbd, View v) {
		try {
			// A name without a dot is taken from this package, e.g. "TSDefaultEngAutomata" becomes
			// "com.ralnelia.gkbd.automata.TSDefaultEngAutomata". The class needs an accessible
			// no-argument constructor.
			if (name.indexOf(".") < 0) {
				name = "com.ralnelia.gkbd.automata." + name;
			}
			TSAutomata newMachine = (TSAutomata) Class.forName(name).newInstance();
			// Context is set before the keyboard because the setKeyboard overrides in this package
			// read the database through the context at that point.
			newMachine.setContext(c);
			newMachine.setKeyboard(kbd);
			newMachine.setView(v);
			newMachine.setActive(true);
			return newMachine;
		} catch (ClassNotFoundException e) {
			Log.e("AUTOMATA", "Class Not Found :" + name);
		} catch (InstantiationException e) {
			Log.e("AUTOMATA", "Create Object Error:" + name + ": EXCEPT:" + e);
		} catch (IllegalAccessException e) {
			Log.e("AUTOMATA", "Create Object Param Error:" + name + ": EXCEPT:" + e);
		}

		return null;
	}

	/**
	 * Replaces any earlier parameters: "a=1&b&c=x%20y" stores a as "1" and c as "x y", and skips b
	 * because it has no value. For "k=a=b" only the text between the first and second '=' is kept,
	 * giving "a". Empty input leaves params null.
	 */
	public void parseQuery(String src) {
		params = null;
		if (src == null || src.length() <= 0)
			return;
		String[] pairs = src.split("&");
		for (String kv : pairs) {
			try {
				String[] s = kv.split("\\=");
				putParam(s[0], URLDecoder.decode(s[1], "UTF-8"));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns def when the key is absent, or when params is null, since the resulting exception is
	 * swallowed.
	 */
	protected String getParam(String key, String def) {
		try {
			if (params.containsKey(key)) {
				return params.get(key);
			}
		} catch (Exception e) {
		}
		return def;
	}

	protected void putParam(String key, String value) {
		// The table is created before the empty checks, so a rejected pair still leaves params
		// non-null. Pairs with an empty key or value are dropped, and a repeated key keeps its
		// last value.
		if (params == null) {
			params = new Hashtable<String, String>();
		}
		if (key == null || key.length() <= 0 || value == null || value.length() <= 0)
			return;
		params.put(key, value);
	}

	protected void setContext(Context context) {
		this.context = context;
	}

	public void setView(View view) {
		this.view = view;
	}

	public void setKeyboard(Keyboard keyboard) {
		this.keyboard = keyboard;
	}

	public AutomataState handleKey(int keyCode, KeyEvent event) {
		return null;
	}

	public AutomataState handleText(int begin, CharSequence s, boolean newComposing) {
		return null;
	}

	public String getName() {
		return null;
	}

	public void drawKey(Canvas canvas, Paint paint, Key key, Theme theme, boolean bPressed, int overrideColor) {
	}

	public abstract boolean accepts(Key key, boolean forMain);

	public boolean acceptsCode(int code) {
		return false;
	}

	public boolean onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart,
			int candidatesEnd) {
		return false;
	}

	public boolean onTouch(Key key, float x, float y) {
		return false;
	}

	public KeyRect[] getPopupKeys(Key key) {
		return null;
	}

	public abstract AutomataState handlePress(Key key, boolean forMain);

	public void reset() {
	}

	public boolean acceptsLongPress(Key key) {
		return false;
	}

	public boolean onLongTouch(Key key, float x, float y) {
		return false;
	}

	public AutomataState onFlick(Key key, float fx, float fy) {
		return null;
	}

	public CharSequence getKeyLabel(Key key, boolean forMain) {
		return null;

	}

	public abstract void setActive(boolean activated);
}
