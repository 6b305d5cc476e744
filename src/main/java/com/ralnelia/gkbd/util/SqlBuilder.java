/*
 * A CharSequence wrapper around one StringBuilder, reused through a static pool of at most eight
 * buffers. obtain takes from the pool, falling back to a new buffer, and release clears the buffer
 * and returns it.
 */
package com.ralnelia.gkbd.util;

import java.util.ArrayList;

/**
 * A reusable text buffer. obtain() takes an empty one from a small pool and release() gives it
 * back; a buffer made with new is simply dropped when done.
 */
public class SqlBuilder implements CharSequence {
	private static final int POOL_SIZE = 8;
	/**
	 * Every read and write of the pool synchronizes on the list itself, so threads can share it.
	 */
	private static final ArrayList<SqlBuilder> pool = new ArrayList<SqlBuilder>();

	private final StringBuilder text = new StringBuilder();

	public static SqlBuilder obtain() {
		synchronized (pool) {
			int n = pool.size();
			// Taking the last entry means nothing has to shift in the list.
			if (n > 0)
				return pool.remove(n - 1);
		}
		return new SqlBuilder();
	}

	public void release() {
		// The buffer is cleared before it goes back, which is why obtain can hand out pooled
		// buffers without clearing them.
		clear();
		synchronized (pool) {
			// The contains check stops a buffer released twice from sitting in the pool twice,
			// where two later obtains would then share one buffer. Past eight, released buffers
			// are simply dropped.
			if (pool.size() < POOL_SIZE && !pool.contains(this))
				pool.add(this);
		}
	}

	public SqlBuilder clear() {
		text.setLength(0);
		return this;
	}

	public SqlBuilder append(CharSequence s) {
		text.append(s);
		return this;
	}

	public SqlBuilder append(CharSequence s, int start, int end) {
		text.append(s, start, end);
		return this;
	}

	public SqlBuilder append(char[] chars, int offset, int len) {
		text.append(chars, offset, len);
		return this;
	}

	public SqlBuilder appendChar(char c) {
		text.append(c);
		return this;
	}

	@Override
	public int length() {
		return text.length();
	}

	@Override
	public char charAt(int index) {
		return text.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		// StringBuilder returns a new String here, so the result stays the same after the buffer
		// is cleared.
		return text.subSequence(start, end);
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
