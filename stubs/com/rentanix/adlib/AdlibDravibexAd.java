package com.rentanix.adlib;

import com.rentanix.adlib.platform.dravibex.AdlibAdDravibexFrame;

/**
 * Stands in for the Adlib SDK's full-screen or banner 3-D ad: the SDK core it belongs to and the
 * frame that DravibexAdHandler shows for it.
 */
public class AdlibDravibexAd {

	public final AdlibManagerCore adlibManager;
	public AdlibAdDravibexFrame dravibexFrame;

	public AdlibDravibexAd(AdlibManagerCore adlibManager) {
		this.adlibManager = adlibManager;
	}
}
