package com.rentanix.adlib;

import com.rentanix.adlib.platform.dravibex.AdlibAdDravibexFrame;

/**
 * Stands in for the Adlib SDK's icon ad: its settings (altMode asks for test ads) and the 3-D
 * frame that DravibexAdController shows for it.
 */
public class AdlibIconAd {

	public final Settings settings = new Settings();
	public AdlibAdDravibexFrame dravibexFrame;

	public static class Settings {
		public boolean altMode;
	}
}
