/*
 * A confirmation panel for a discount period that reuses the plain purchase confirmation's show,
 * hide and callback flow but replaces its init. On the first init it writes the period's start and
 * end dates and the regular and discounted prices from PurchaseManager into tagged text views,
 * then sets click listeners on the purchase buttons. The inherited initialized flag keeps this
 * work to once per instance.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.util.Clock;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TSPurchaseBargainConfirmView extends TSPurchaseConfirmView {
	private SimpleDateFormat dateFormat;

	public TSPurchaseBargainConfirmView(Context context, AttributeSet set) {
		super(context, set);
	}

	@Override
	protected void init() {
		if (initialized) {
			return;
		}
		
		PurchaseManager pm = PurchaseManager.getInstance(getContext());
		TextView tv = (TextView)findViewWithTag("tv_bargain_duration");
		if (tv != null) {
			Date[] tmp = new Date[2];
			// loadPeriod fills the two-element array with the start date at index 0 and the end
			// date at index 1. They are formatted as yyyy.MM.dd and joined with " ~ ".
			pm.loadPeriod(tmp);
			if (dateFormat == null) {
				// The format is built lazily and kept for later use.
				dateFormat = Clock.createFormat("yyyy.MM.dd");
			}
			tv.setText(Clock.format(dateFormat, tmp[0]) + " ~ " + Clock.format(dateFormat, tmp[1]));
		}
		
		// A single space is shown when neither currency mode applies, and it is also the fallback
		// passed to PurchaseManager. Plan index 1 is the regular price and 2 the discounted one.
		String priceReg = " ";
		String priceBargain = " ";
		if (pm.usesLocalCurrency()) {
			priceReg = pm.getLocalPrice(1, " ");
			priceBargain = pm.getLocalPrice(2, " ");
		} else if (pm.usesForeignCurrency()) {
			priceReg = pm.getForeignPrice(1, " ");
			priceBargain = pm.getForeignPrice(2, " ");
		}
		
		tv = (TextView)findViewWithTag("tv_price_orgin");
		if (tv != null) {
			tv.setText(priceReg);
		}
		tv = (TextView)findViewWithTag("tv_price_bargain");
		if (tv != null) {
			tv.setText(priceBargain);
		}
		
		Button btn = (Button)findViewWithTag("btn_purchase_now");
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
		btn = (Button)findViewWithTag("btn_purchase_later");
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

		}
		initialized = true;
	}
}
