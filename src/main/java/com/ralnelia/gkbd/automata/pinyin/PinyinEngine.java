/*
 * Pinyin engine contract: feed keys or pick candidates, then read results from getState().
 */
package com.ralnelia.gkbd.automata.pinyin;

import com.ralnelia.gkbd.key.Keyboard;

public interface PinyinEngine {
	Keyboard getKeyboard();
	PinyinContext getState();
	boolean init();
	boolean processKey(char ch);
	boolean isValidKey(char ch);
	boolean selectCandidate(int idx);
}
