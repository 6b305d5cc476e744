package com.rentanix.adlib.nativead.aditem;

/**
 * Stands in for the Adlib SDK's native ad item, the base of the image and the video item.
 */
public abstract class NativeAdItem {
}
