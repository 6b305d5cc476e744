/*
 * Makes a purchase a single synchronous step: it asks BillingService for the purchase token of the
 * product's store id and reports the answer to the listener straight away. The listener hears
 * onHideProgress first and then the result, both on the calling thread, before purchase returns.
 */
package com.ralnelia.gkbd.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingService;
import com.ralnelia.gkbd.purchase.PurchaseManager;

/**
 * Buys one product for a screen at the store's billing service. The service answers at once and
 * opens no screen of its own, so no activity result is this helper's.
 */
public class PurchaseHelper {
	public interface Listener {
		/** resultCode 0 with the purchase token when the product is bought. */
		void onPurchaseFinished(int resultCode, String payload);

		void onHideProgress();
	}

	public static final int RESULT_BOUGHT = 0;
	public static final int RESULT_NOT_BOUGHT = 1;

	private final Listener listener;

	public PurchaseHelper(Activity activity, Listener listener) {
		this.listener = listener;
	}

	/** product is an index of PurchaseManager.itemIds. */
	public void purchase(int product) {
		// product must be a valid index of PurchaseManager.itemIds, or the array access throws.
		String token = BillingService.getPurchase(PurchaseManager.itemIds[product]);
		listener.onHideProgress();
		// A null token means the product was not bought, so the payload is null in that case.
		listener.onPurchaseFinished(token != null ? RESULT_BOUGHT : RESULT_NOT_BOUGHT, token);
	}

	/**
	 * Returns false every time, so callers handle all activity results themselves.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
