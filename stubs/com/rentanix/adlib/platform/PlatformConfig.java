package com.rentanix.adlib.platform;

/**
 * Stands in for the Adlib SDK's platform settings: the request mode of each ad type (0 live ads,
 * 1 test ads) and the address of the ad server that the stand-in requests ask.
 */
public final class PlatformConfig {

	public static int SDK_DRAVIBEX_AD_MODE = 0;
	public static int SDK_NATIVE_AD_MODE = 0;
	public static int SDK_EXCHANGE_AD_MODE = 0;

	/** For example "http://127.0.0.1:8080"; set by the SDK core before any request. */
	public static String AD_SERVER_URL = null;
}
