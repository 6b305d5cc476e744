package com.ralnelia.gkbd.purchase;

import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingService;
import com.ralnelia.globalkeyboard.TSPurchaseActivity;

/**
 * What has been bought, asked of the store's billing service, and the way to the purchase screen.
 */
public class PurchaseManager {
	/** The products: 0 the subscription, 1 six months, 2 twelve months. */
	public static String[] itemIds = { "ts_keyboard_subscription", "ts_keyboard_6months", "ts_keyboard_12months" };
	private static PurchaseManager instance;
	private Context context;

	public static synchronized PurchaseManager getInstance(Context c) {
		if (instance == null && c != null) {
			instance = new PurchaseManager();
			instance.context = c.getApplicationContext();
		}
		return instance;
	}

	public boolean hasPurchase() {
		for (String id : itemIds) {
			if (BillingService.getPurchase(id) != null) {
				return true;
			}
		}
		return false;
	}

	public boolean isPurchaseRequired() {
		return !hasPurchase();
	}

	/** Keeps the action to replay after a purchase and opens the purchase screen. */
	public void requestPurchase(String pendingAction) {
		TSPurchaseActivity.pendingAction = pendingAction;
		context.startActivity(new Intent(context, TSPurchaseActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
