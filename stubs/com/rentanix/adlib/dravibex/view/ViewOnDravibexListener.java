package com.rentanix.adlib.dravibex.view;

/**
 * Stands in for the Dravibex SDK's listener of the 3-D view's events (type 100 setting, 200
 * action, 300 close, 500 sensors).
 */
public interface ViewOnDravibexListener {
	void onTrigger(int type, String message);
}
