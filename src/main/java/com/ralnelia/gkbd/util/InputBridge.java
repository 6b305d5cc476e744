/*
 * Reaches the current editor through the running keyboard service, so an input machine can set,
 * commit, read and delete text without holding the service itself. The editor connection is looked
 * up again on every call, so a bridge kept across editor changes always writes to the editor that
 * is bound now.
 */
package com.ralnelia.gkbd.util;

import android.view.inputmethod.InputConnection;

import com.ralnelia.globalkeyboard.TSGlobalIME;

/**
 * The editor connection of the running keyboard service, for input machines that write their
 * composing text themselves. Each call does nothing (or returns null) while no editor is bound.
 */
public class InputBridge {
	/**
	 * A single instance is created up front; getInstance only decides whether to hand it out.
	 */
	private static final InputBridge instance = new InputBridge();

	/** The bridge, or null while the keyboard service is not running. */
	public static InputBridge getInstance() {
		return TSGlobalIME.getInstance() == null ? null : instance;
	}

	private InputConnection connection() {
		// The connection is not cached, so a stale connection from an earlier editor is never
		// used.
		TSGlobalIME ime = TSGlobalIME.getInstance();
		return ime == null ? null : ime.getCurrentInputConnection();
	}

	/** Replaces the composing region with text, keeping its spans. */
	public void setComposing(CharSequence text, int newCursorPos) {
		InputConnection ic = connection();
		if (ic != null) {
			ic.setComposingText(text, newCursorPos);
		}
	}

	/** Replaces the composing region, or inserts at the cursor, with final text. */
	public void commit(CharSequence text, int newCursorPos) {
		InputConnection ic = connection();
		if (ic != null) {
			ic.commitText(text, newCursorPos);
		}
	}

	/** Up to n chars before the cursor. */
	public CharSequence getText(int n) {
		InputConnection ic = connection();
		// Flags 0 asks for the text without its styling spans.
		return ic == null ? null : ic.getTextBeforeCursor(n, 0);
	}

	public void deleteText(int before, int after) {
		InputConnection ic = connection();
		if (ic != null) {
			// Both counts are in chars before and after the cursor; the editor clamps them at the
			// text's ends.
			ic.deleteSurroundingText(before, after);
		}
	}

	/** Leaves the composing text in the editor as it is and ends the composing region. */
	public void resetSelection() {
		InputConnection ic = connection();
		if (ic != null) {
			ic.finishComposingText();
		}
	}
}
