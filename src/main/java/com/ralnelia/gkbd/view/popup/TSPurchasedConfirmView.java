/*
 * A panel, hidden at first, that shows the user's purchase. show runs init once; init wires the
 * Play Store button, which reports true, and the OK button, which reports false, each after hiding
 * the view. When the type, date and type-info views all exist, they are filled from
 * PurchaseManager's paid items and the stored paid_item_id. If that id matches the first known
 * item id, the type info and Play Store button are shown and the date stays empty. Otherwise a
 * bracketed purchase date is shown and both are hidden.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.util.SqlBuilder;

public class TSPurchasedConfirmView extends LinearLayout {
	public interface PurchasedCallback {
		void onResult(boolean result);
	}

	private Context context;
	private PurchasedCallback callback;
	protected boolean initialized;
	
	public TSPurchasedConfirmView(Context context, AttributeSet set) {
		super(context, set);
		this.context = context;
		this.initialized = false;
		setVisibility(View.GONE);
	}

	protected void init() {
		if (this.initialized)
			return;

		TextView typeView = (TextView)findViewWithTag("confirm_purchase_type");
		TextView dateView = (TextView)findViewWithTag("confirm_purchase_date");
		TextView typeInfo = (TextView)findViewWithTag("confirm_purchase_type_info");
		Button playStoreButton = (Button)findViewWithTag("btn_playstore");
		if(playStoreButton != null){
			playStoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithResult(true);
				}
			});
		}
		Button btn = (Button)findViewWithTag("btn_ok");
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithResult(false);
				}
			});
		}
		if (typeView != null && dateView != null && typeInfo != null) {
			String purchasedEndDate = "";
			String type = "";

			PurchaseManager pm = PurchaseManager.getInstance(context);
			// Index 0 of the paid items is shown as the type and index 1 as the purchase date.
			String[] purchaseDateItems = pm.getPaidItems();
			
			typeInfo.setText(context.getString(R.string.confirm_purchase_type_info));
			// With no paid items, both views become invisible, but the info text set above stays.
			if (pm == null || purchaseDateItems == null) {
				typeView.setVisibility(View.INVISIBLE);
				dateView.setVisibility(View.INVISIBLE);
			} else {
				boolean hasPurchased = pm.hasPurchase();		
				// The type is filled only when the first entry exists; otherwise it stays "".
				if (purchaseDateItems[0] != null) {				
					type = pm.getPaidItems()[0];
				} 
				
				if (hasPurchased) {
					
					SqlBuilder sb = SqlBuilder.obtain();
					String purchaseLastItemId = null;
					
					if (pm.getPaidItems() == null)
					{
						purchasedEndDate = context.getString(R.string.label_setting_puchaseinfo_sub_purchase);
					} else {
					
						final SettingsStore app = SettingsStore.getInstance(context);
						purchaseLastItemId = app.getString("paid_item_id", null);
		
						// equalsIgnoreCase returns false for a null stored id, so a missing
						// paid_item_id takes the date branch.
						if (PurchaseManager.itemIds[0].equalsIgnoreCase(purchaseLastItemId)) {
							sb.append(pm.getPaidItems()[0]);
							purchasedEndDate = "";
							typeInfo.setVisibility(View.VISIBLE);
							playStoreButton.setVisibility(View.VISIBLE);
						} else {	
							// The date is taken from index 1 and wrapped between the literal
							// prefix and a closing parenthesis.
							sb.append("(구매일: ");
							sb.append(pm.getPaidItems()[1]);
							sb.append(")");
							purchasedEndDate = sb.toString();
							typeInfo.setVisibility(View.GONE);
							playStoreButton.setVisibility(View.INVISIBLE);
						}
					}
				}

				if (type != null)
					typeView.setText(type);
				if (purchasedEndDate != null)
					dateView.setText(purchasedEndDate);			
			}
		}
		initialized = true;
		
	}
		
	public void show() {
		if (!initialized) {
			init();
		}		
		setVisibility(View.VISIBLE);
	}

	private void hide() {
		setVisibility(View.GONE);
	}

	protected void dismissWithResult(boolean result) {
		// The panel is hidden before the callback runs, and true means the Play Store button was
		// tapped.
		hide();
		if (callback != null) {
			callback.onResult(result);
		}
	}

	public void setCallback(PurchasedCallback callback) {
		this.callback = callback;
	}
	
}
