package com.rentanix.adlib.dravibex.view;

/**
 * Stands in for the Dravibex SDK's menu listener: 0 close, 1 replay, 2 sound.
 */
public interface ViewDravibexMenuListener {
	void onMenuAction(int type);
}
