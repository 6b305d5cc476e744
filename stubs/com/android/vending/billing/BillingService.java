package com.android.vending.billing;

import java.util.HashMap;

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid for
 * every product: nothing is bought unless a test records a purchase itself.
 */
public class BillingService {
	private static final HashMap<String, String> purchases = new HashMap<String, String>();

	/** The purchase token of a bought product, or null. */
	public static synchronized String getPurchase(String productId) {
		return purchases.get(productId);
	}

	/** The name and price the store lists for a product; null, as this stand-in lists none. */
	public static String[] getProductDetails(String productId) {
		return null;
	}

	/** Only a test calls this: records a product as bought. */
	public static synchronized void recordPurchase(String productId, String token) {
		purchases.put(productId, token);
	}

	public static synchronized void clear() {
		purchases.clear();
	}
}
