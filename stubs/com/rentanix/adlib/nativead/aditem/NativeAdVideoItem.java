package com.rentanix.adlib.nativead.aditem;

/**
 * Stands in for the Adlib SDK's native video ad: the key its video is saved under.
 */
public class NativeAdVideoItem extends NativeAdItem {
	public String videoKey;
}
