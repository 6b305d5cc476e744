/*
 * Decides whether the keyboard counts as bought by asking BillingService about any of the three
 * products. It keeps the sold product and the day of sale in SettingsStore and turns them back
 * into a name and day for display. It also reads product names and prices from the store's details
 * and opens TSPurchaseActivity with an action to replay. Sale timing comes from a string resource,
 * checked against the current time. getInstance must get a context once before the other methods
 * are used.
 */
package com.ralnelia.gkbd.purchase;

import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingService;
import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.KeyboardEnvironment;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.util.Clock;
import com.ralnelia.globalkeyboard.TSPurchaseActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * What has been bought, asked of the store's billing service, and the way to the purchase screen.
 */
public class PurchaseManager {
	/** The products: 0 the subscription, 1 six months, 2 twelve months. */
	public static String[] itemIds = { "ts_keyboard_subscription", "ts_keyboard_6months", "ts_keyboard_12months" };
	private static PurchaseManager instance;
	private Context context;

	/** One manager per application; null without a context before the first call. */
	public static synchronized PurchaseManager getInstance(Context c) {
		// A new manager is made whenever the application context differs from the held one; a null
		// context keeps whatever exists.
		if (c != null && (instance == null || instance.context != c.getApplicationContext())) {
			instance = new PurchaseManager();
			instance.context = c.getApplicationContext();
		}
		return instance;
	}

	public boolean hasPurchase() {
		for (String id : itemIds) {
			// Owning any one of the products is enough, so the order of itemIds does not matter
			// here.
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
		// The held context is the application context, not an activity, so the new-task flag is
		// needed to start the screen from it.
		context.startActivity(new Intent(context, TSPurchaseActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Keeps what the store sold, for the purchase info: the product and the day. */
	public void savePurchase(String productId, String payload) {
		SettingsStore settings = SettingsStore.getInstance(context);
		settings.putString("paid_item_id", productId);
		// The day uses the same yyyy.MM.dd pattern that loadPeriod parses.
		settings.putString("paid_date", Clock.format(Clock.createFormat("yyyy.MM.dd"), new Date(Clock.now())));
	}

	/** [0] the name of the bought product, [1] the day it was bought; null while nothing is bought. */
	public String[] getPaidItems() {
		SettingsStore settings = SettingsStore.getInstance(context);
		String id = settings.getString("paid_item_id", null);
		// A stored product alone is not enough: once the store reports no purchase, null comes
		// back even though paid_item_id is still set.
		if (id == null || !hasPurchase()) {
			return null;
		}
		int product = Arrays.asList(itemIds).indexOf(id);
		// An id not in itemIds is shown as it is; a missing day shows as an empty string.
		return new String[] { product < 0 ? id : getProductTitle(product, id), settings.getString("paid_date", "") };
	}

	/** The name the store lists for the product, or def while it lists none. */
	public String getProductTitle(int product, String def) {
		String[] details = BillingService.getProductDetails(itemIds[product]);
		// details[0] is taken as the title and details[1] as the price.
		return details == null ? def : details[0];
	}

	/** The price the store lists for the product, in the buyer's currency, or def while it lists none. */
	public String getProductPrice(int product, String def) {
		String[] details = BillingService.getProductDetails(itemIds[product]);
		return details == null ? def : details[1];
	}

	/** Prices in won, for a device in Korea. */
	public boolean usesLocalCurrency() {
		return KeyboardEnvironment.getInstance(context).isKoreanLocale();
	}

	public boolean usesForeignCurrency() {
		return !usesLocalCurrency();
	}

	/** The store lists each price in the buyer's own currency. */
	public String getLocalPrice(int product, String def) {
		return getProductPrice(product, def);
	}

	public String getForeignPrice(int product, String def) {
		return getProductPrice(product, def);
	}

	/** The price outside a sale, which is the store's price. */
	public String getOriginalPrice(int product, String def) {
		return getProductPrice(product, def);
	}

	/**
	 * Fills [0] and [1] with the first and last day of the sale (the string bargain_period,
	 * "yyyy.MM.dd~yyyy.MM.dd"), or with nulls when there is none.
	 */
	public void loadPeriod(Date[] period) {
		// Clearing first means a missing or malformed period leaves both slots null, also when
		// parsing fails halfway.
		period[0] = period[1] = null;
		String[] days = context.getString(R.string.bargain_period).split("~");
		// A string without exactly one "~" counts as no sale.
		if (days.length == 2) {
			try {
				SimpleDateFormat format = Clock.createFormat("yyyy.MM.dd");
				period[0] = format.parse(days[0].trim());
				// Adding one day less one millisecond moves the end from the start of the last day
				// to its final millisecond, so that whole day is inside the sale.
				period[1] = new Date(format.parse(days[1].trim()).getTime() + 24 * 60 * 60 * 1000L - 1);
			} catch (Exception e) {
				period[0] = period[1] = null;
			}
		}
	}

	/** True during the sale. */
	public boolean isBargain() {
		Date[] period = new Date[2];
		loadPeriod(period);
		long now = Clock.now();
		// Both ends are inclusive; period[1] is set whenever period[0] is, so checking period[0]
		// alone is enough.
		return period[0] != null && period[0].getTime() <= now && now <= period[1].getTime();
	}

	/** The LuxAd picture shows on the purchase screen only while the keyboard shows ads. */
	public boolean hasLuxLayout() {
		return isPurchaseRequired();
	}
}
