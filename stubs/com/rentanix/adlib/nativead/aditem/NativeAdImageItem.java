package com.rentanix.adlib.nativead.aditem;

/**
 * Stands in for the Adlib SDK's native image ad: the key its image is saved under.
 */
public class NativeAdImageItem extends NativeAdItem {
	public String imageKey;
}
