/*
 * Holds one key's data and the mutable drawing state a keyboard view reads from it. clearLabels
 * restores the label given at construction and drops the secondary label and extra chars. refresh
 * clears drawnLabel so the view draws the labels again.
 */
package com.ralnelia.gkbd.key;

import android.graphics.Rect;

/**
 * One key of a keyboard: its code, labels, output and its place on the keyboard view.
 */
public class Key {
	public int keyCode;
	public String label;
	public String secondaryLabel;
	public String outputText;
	public String altOutputText;
	public CharSequence drawnLabel;
	public boolean hasCustomBackground;
	/** Width in key units; a plain key is 1. */
	public float width = 1f;
	/**
	 * getBounds returns this Rect itself, so callers set the key's place by changing it in place.
	 */
	private Rect bounds = new Rect();
	private char[] chars;
	private String defaultLabel;

	public Key(int keyCode, String label, String outputText, String altOutputText, float width) {
		this.keyCode = keyCode;
		// The first label is kept apart so clearLabels can restore it after the key has been
		// relabelled.
		this.label = defaultLabel = label;
		this.outputText = outputText;
		this.altOutputText = altOutputText;
		this.width = width;
	}

	public Rect getBounds() {
		return bounds;
	}

	public void setChars(char[] src, int offset, int count) {
		// Copies count chars starting at offset; for example, offset 2 and count 3 take src[2] to
		// src[4]. Later changes to src do not affect the key.
		chars = new char[count];
		System.arraycopy(src, offset, chars, 0, count);
	}

	/** The key's extra chars, or null. */
	public char[] getChars() {
		return chars;
	}

	public void clearLabels() {
		label = defaultLabel;
		secondaryLabel = null;
		chars = null;
	}

	/** Two labels when a secondary one is asked for and present, else one. */
	public int getLabelCount(boolean secondary) {
		// For example, secondary true with a secondary label set gives 2; if either is missing the
		// result is 1.
		return secondary && secondaryLabel != null ? 2 : 1;
	}

	/** Called after a relabel; the view draws the labels as they are at its next draw. */
	public void refresh() {
		drawnLabel = null;
	}
}
