/*
 * Holds what an automaton returns from a key press: a type, attributes, a keyboard, an index, a
 * dirty flag and a text buffer. reset clears every field and empties the buffer. append and
 * setText skip null or empty input, so the buffer never receives an empty piece.
 */
package com.ralnelia.gkbd.automata;

import com.ralnelia.gkbd.util.SqlBuilder;

import java.util.Hashtable;

public class AutomataState {
	
	public int type;
	public Hashtable<String,String> attributes;
	public com.ralnelia.gkbd.key.Keyboard keyboard;
	public int index;
	public boolean dirty;
	private SqlBuilder buffer = new SqlBuilder();
	
	public AutomataState() {
		reset();
	}
	
	public void reset() {
		type = 0;
		attributes = null;
		keyboard = null;
		index = 0;
		dirty = false;
		buffer.clear();
	}

	public void append(CharSequence value) {
		if (value != null && value.length() > 0) {
			buffer.append(value);
		}
	}

	public void setText(CharSequence value) {
		buffer.clear();
		if (value != null && value.length() > 0) {
			buffer.append(value);
		}
	}

	public int length() {
		return buffer.length();
	}

	public CharSequence getText() {
		return buffer; // caller should not cache
	}
}
