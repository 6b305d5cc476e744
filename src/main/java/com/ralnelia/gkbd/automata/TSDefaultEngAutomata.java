/*
 * Maps hardware key codes to text through ModifierState and handles no on-screen keys, since
 * accepts always returns false.
 */
package com.ralnelia.gkbd.automata;

import android.view.KeyEvent;

import com.ralnelia.gkbd.key.Key;

public class TSDefaultEngAutomata extends TSAutomata {
	private static TSDefaultEngAutomata instance;

	public static TSDefaultEngAutomata getInstance() {
		if (instance == null) {
			instance = new TSDefaultEngAutomata();
		}
		return instance;
	}

	@Override
	public AutomataState handleKey(int keyCode, KeyEvent event) {
		// Returns null rather than an empty state when the key code maps to no character.
		result.reset();
		result.setText(ModifierState.toChar(keyCode));

		if (result.length() > 0) {
			return result;
		} else {
			return null;
		}
	}

	@Override
	public void setActive(boolean active) {
	}

	@Override
	public boolean accepts(Key key, boolean forMain) {
		return false;
	}

	@Override
	public AutomataState handlePress(Key key, boolean forMain) {
		return null;
	}
}
