/*
 * Builds store links: an ACTION_VIEW intent for a fixed market URL, a market URL for any package
 * id, a website URL chosen by store name, and a check of the store name against five known stores.
 */
package com.ralnelia.gkbd;

import android.content.Intent;
import android.net.Uri;

/**
 * Utility class for creating links to app stores.
 */
public class MarketLinks {
	public static boolean enabled = true;
	
	public static Intent createAppStoreIntent() {
		
		String url =
				"market://details?id=com.ralnelia.cjk.tsbigkeyboard";
		Uri uri = Uri.parse(url);
		Intent in = new Intent(Intent.ACTION_VIEW);
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.setData(uri);
		return in;
	}
	
	public static String buildMarketUrl(String appName) {
		return "market://details?id="+appName;
	}
	
	public static String getWebsiteUrl() {
		// Calling equals on the literal keeps a null store name from throwing here.
		if("tstore".equals(StoreName.getStoreName())) {
			return "http://m.vendor.example/t";
		}
		return "http://m.vendor.example";
	}
	
	public static boolean isSupportedStore() {
		String store = StoreName.getStoreName();
		return store.equals("google") || store.equals("naver") 
				|| store.equals("samsung") || store.equals("tstore")
				|| store.equals("olleh");
	}
}
