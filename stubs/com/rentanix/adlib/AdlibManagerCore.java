package com.rentanix.adlib;

/**
 * Stands in for the Adlib SDK core: the app's Adlib key and the test-mode flag (test mode asks
 * the ad server for test ads).
 */
public class AdlibManagerCore {

	public boolean testMode;
	private final String adlibKey;

	public AdlibManagerCore(String adlibKey) {
		this.adlibKey = adlibKey;
	}

	public String getAdlibKey() {
		return adlibKey;
	}
}
