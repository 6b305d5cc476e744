package com.rentanix.adlib;

/**
 * Stands in for the Adlib SDK's configuration: only the icon ad's place on the screen.
 */
public final class AdlibConfig {

	public enum IconAlign {
		BOTTOM_LEFT, BOTTOM_RIGHT
	}
}
