/*
 * Sits in front of a TSPinyin and turns each lowercase letter pair into pinyin letters fed to it
 * one by one. pending holds the key that starts the current syllable, and pendingSent counts what
 * was already sent for that key, so a backspace can take it back. init, selectCandidate and
 * removePending reset or trim this state, and every other call goes straight to the wrapped
 * engine. wrapped may be null until setContext is called, and it must be set before any key is
 * processed.
 */
package com.ralnelia.gkbd.automata.pinyin;

import android.content.Context;

import com.ralnelia.gkbd.key.Keyboard;

/**
 * Shuangpin on the Ziranma scheme: each syllable is two keys, its initial and its final. The
 * pinyin letters go to the wrapped engine as they are known, so the initial shows at once; the
 * first key of an unfinished pair is kept as the pending entry.
 */
public class ShuangpinEngine implements PinyinEngine {
	// Final of each second key, 'a' to 'z'. "x,keys,y" gives x after the first keys listed and y
	// after the others.
	static final String[] FINALS = { "a", "ou", "iao", "iang,jqxln,uang", "e", "en", "eng", "ang",
			"i", "an", "ao", "ai", "ian", "in", "o,bpmfwy,uo", "un", "iu", "uan", "iong,jqx,ong",
			"ve,ln,ue", "u", "v,ln,ui", "ia,jqxld,ua", "ie", "ing,bpmdtnljqxy,uai", "ei" };

	TSPinyin wrapped;
	/**
	 * Holds at most one key, the first of an unfinished pair.
	 */
	StringBuilder pending = new StringBuilder();
	// Characters sent to the wrapped engine for the pending key
	int pendingSent;

	public ShuangpinEngine(TSPinyin wrapped) {
		this.wrapped = wrapped;
	}

	public void setContext(Context context) {
		if (wrapped == null) {
			wrapped = TSPinyin.getInstance(context);
		}
	}

	public int getPendingCount() {
		return pending.length();
	}

	public void removePending(int index) {
		pending.deleteCharAt(index);
		pendingSent = 0;
	}

	@Override
	public Keyboard getKeyboard() {
		return wrapped.getKeyboard();
	}

	@Override
	public PinyinContext getState() {
		return wrapped.getState();
	}

	@Override
	public boolean init() {
		pending.setLength(0);
		pendingSent = 0;
		return wrapped.init();
	}

	@Override
	public boolean isValidKey(char ch) {
		char c = Character.toLowerCase(ch);
		// Any letter is accepted, whatever case, as well as anything the wrapped engine accepts.
		return c >= 'a' && c <= 'z' || wrapped.isValidKey(ch);
	}

	@Override
	public boolean processKey(char ch) {
		ch = Character.toLowerCase(ch);
		// Keys that are not letters never start or finish a pair.
		if (ch < 'a' || ch > 'z') {
			// For example, after the key 'v', "zh" has been sent and pendingSent is 2, so a
			// backspace sends two backspaces to the wrapped engine and the pending key is dropped.
			if (ch == '\b' && pending.length() > 0) {
				// Take back the letters of the unfinished syllable
				for (; pendingSent > 0; pendingSent--) {
					wrapped.processKey('\b');
				}
				pending.setLength(0);
				return true;
			}
			// Any other non-letter drops the pending key without taking back the letters already
			// sent, then goes to the wrapped engine.
			pending.setLength(0);
			return wrapped.processKey(ch);
		}

		if (pending.length() == 0) {
			pendingSent = 0;
			String initial;
			if (ch == 'a' || ch == 'e' || ch == 'o') {
				// A syllable without initial is typed from its own first letter, and is set apart
				// from the letters before it.
				if (getState().hasComposition() && wrapped.processKey('{')) {
					pendingSent++;
				}
				initial = String.valueOf(ch);
			} else {
				// The keys v, i and u stand for the initials zh, ch and sh; every other letter is
				// its own initial.
				initial = ch == 'v' ? "zh" : ch == 'i' ? "ch" : ch == 'u' ? "sh" : String.valueOf(ch);
			}
			send(initial);
			pendingSent += initial.length();
			pending.append(ch);
			return true;
		}

		// From here the key finishes the pair, so the pending state is cleared before its final is
		// sent.
		char first = pending.charAt(0);
		pending.setLength(0);
		pendingSent = 0;
		if (first == 'a' || first == 'e' || first == 'o') {
			// aa, ee, oo give a, e, o; ah gives ang, eg eng; other pairs are spelt as typed
			send(ch == first ? "" : first == 'a' && ch == 'h' ? "ng" : first == 'e' && ch == 'g' ? "ng"
					: String.valueOf(ch));
		} else {
			// A split with one part is a fixed final. Otherwise the first part applies when the
			// pending key is among the listed letters and the third part applies when it is not.
			// For example, "xd" gives "iang", so xiang, and "vd" gives "uang", so zhuang.
			String[] fin = FINALS[ch - 'a'].split(",");
			send(fin.length == 1 || fin[1].indexOf(first) >= 0 ? fin[0] : fin[2]);
		}
		return true;
	}

	/**
	 * Each letter goes through processKey one at a time, and the return values are ignored.
	 */
	private void send(String letters) {
		for (int i = 0; i < letters.length(); i++) {
			wrapped.processKey(letters.charAt(i));
		}
	}

	@Override
	public boolean selectCandidate(int idx) {
		boolean result = wrapped.selectCandidate(idx);
		// Once a selection leaves nothing composed, any half-typed syllable is forgotten as well.
		if (!getState().hasComposition()) {
			pending.setLength(0);
			pendingSent = 0;
		}
		return result;
	}
}
