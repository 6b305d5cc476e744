package com.rentanix.adlib.adrra.trid;

/**
 * Stands in for the Tri-D engine's listener of engine-to-host events (keys such as "play",
 * "actn", "layout").
 */
public interface OnNotifyListener {
	int onNotify(String key, String value);
}
