/*
 * Shows the plan chooser and buys the plan the user confirms; a decline, or any purchase outcome,
 * closes the screen. A confirmed plan index goes to PurchaseHelper. Only a RESULT_BOUGHT outcome
 * is recorded with PurchaseManager, under the item id at that same index. Every exit passes
 * through finish(). That method clears the static pendingAction while a purchase is still
 * required, so the action survives only a successful buy.
 */
package com.ralnelia.globalkeyboard;

import android.os.Bundle;
import android.view.ViewGroup;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.billing.PurchaseHelper;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.view.popup.TSPurchaseConfirmView;

/**
 * The purchase screen: the plans, and the purchase of the one chosen. A screen that sent the user
 * here gets its pending action back only when something was bought.
 */
public class TSPurchaseActivity extends TSActivity {
	/** The action a screen asked to replay once something is bought; null when none. */
	public static String pendingAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_activity);
		ViewGroup container = (ViewGroup) findViewById(R.id.purchase_main_view);
		TSPurchaseConfirmView cv = (TSPurchaseConfirmView) getLayoutInflater().inflate(R.layout.sub_purchase_confirm, container, false);
		cv.setCallback(new TSPurchaseConfirmView.ConfirmCallback() {
			@Override
			public void onResult(boolean yes, int plan) {
				// A negative plan is treated like a decline and just closes the screen.
				if (yes && plan >= 0) {
					purchase(plan);
				} else {
					finish();
				}
			}
		});
		container.addView(cv);
		cv.show();
	}

	/**
	 * product is both the plan index passed to purchase() and the index into
	 * PurchaseManager.itemIds, so the two must list plans in the same order.
	 */
	private void purchase(final int product) {
		new PurchaseHelper(this, new PurchaseHelper.Listener() {
			@Override
			public void onPurchaseFinished(int resultCode, String payload) {
				if (resultCode == PurchaseHelper.RESULT_BOUGHT) {
					PurchaseManager.getInstance(TSPurchaseActivity.this).savePurchase(PurchaseManager.itemIds[product], payload);
				}
				// Runs on every outcome, bought or not, so the screen never stays open after the
				// purchase flow reports back.
				finish();
			}

			@Override
			public void onHideProgress() {
			}
		}).purchase(product);
	}

	/** However the screen is left, the waiting action is dropped when nothing was bought. */
	@Override
	public void finish() {
		// Purchase state is checked at close time. After a successful savePurchase this is
		// expected to be false, leaving pendingAction for the screen that set it.
		if (PurchaseManager.getInstance(this).isPurchaseRequired()) {
			pendingAction = null;
		}
		super.finish();
	}
}
