/*
 * Turns a LuxAd server answer into an immutable pair of picture URL and link URL.
 */
package com.ralnelia.gkbd.ad.luxad;

import org.json.JSONObject;

/**
 * One LuxAd ad: its picture and the page a tap opens.
 */
public class LuxAdData {
	public final String imageUrl;
	public final String linkUrl;

	LuxAdData(String imageUrl, String linkUrl) {
		this.imageUrl = imageUrl;
		this.linkUrl = linkUrl;
	}

	/** The ad in a server answer {"image":..., "link":...}; null when it holds none. */
	static LuxAdData parse(String body) {
		try {
			JSONObject json = new JSONObject(body);
			String image = json.optString("image", "");
			// A missing or empty "image" yields null. The link can still be null, and the banner
			// view refuses such an ad.
			return image.length() == 0 ? null : new LuxAdData(image, json.optString("link", null));
		} catch (Exception e) {
			return null;
		}
	}
}
