/*
 * A process-wide pool of at most eight PooledRect holders. acquire takes one, or makes one when
 * the pool is empty, and always hands it out cleared or copied from a source rect; release puts it
 * back.
 */
package com.ralnelia.gkbd.util.pool;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Lends Rects for drawing code so that onDraw allocates nothing once the pool has warmed up.
 */
public class RectPool {
	private static final int POOL_SIZE = 8;
	/**
	 * Made lazily in the synchronized getInstance, so only one instance is ever created.
	 */
	private static RectPool instance;
	private final ArrayList<PooledRect> free = new ArrayList<PooledRect>();

	public static synchronized RectPool getInstance() {
		if (instance == null)
			instance = new RectPool();
		return instance;
	}

	/**
	 * The rect comes back empty.
	 */
	public synchronized PooledRect acquire() {
		int n = free.size();
		// Taking the last entry means nothing has to shift in the list.
		PooledRect p = (n > 0) ? free.remove(n - 1) : new PooledRect();
		p.rect.setEmpty();
		return p;
	}

	/**
	 * The rect comes back as a copy of src.
	 */
	public PooledRect acquire(Rect src) {
		PooledRect p = acquire();
		// A null src leaves the rect empty, as plain acquire does.
		if (src != null)
			p.rect.set(src);
		return p;
	}

	public synchronized void release(PooledRect p) {
		// A ninth holder is dropped, and the contains check keeps a holder released twice from
		// being handed to two callers.
		if (p != null && free.size() < POOL_SIZE && !free.contains(p))
			free.add(p);
	}
}
