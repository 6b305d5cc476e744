/*
 * A panel, hidden at first, where the user picks a paid plan. show runs init once. init fills
 * three price labels, either from setPrices or, when those lack a first entry, from
 * PurchaseManager with fallback texts. It copies the formatted texts onto the radio buttons,
 * tracks the checked plan in selectedPlan, and wires the purchase, later and FAQ buttons. Purchase
 * reports true with the selected plan and later reports false with -1, both after the panel is
 * hidden. Subclasses override init and share the initialized and selectedPlan fields.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.purchase.PurchaseManager;

import java.util.Locale;

public class TSPurchaseConfirmView extends LinearLayout {
	public interface ConfirmCallback {
		void onResult(boolean result, int sPlan);
	}
	
	private TextView confirmText;
	/**
	 * These start as three null slots, so until setPrices supplies non-null first entries, init
	 * takes the PurchaseManager path.
	 */
	private String[] priceTexts = new String[3];
	  private String[] originalPrices = new String[3];
	private ConfirmCallback callback;
	protected boolean initialized = false;
	/**
	 * 0, 1 or 2 for the three price options, or -101 for the ad option. It is reset to 0 each time
	 * init fills the labels.
	 */
	protected int selectedPlan;

	public TSPurchaseConfirmView(Context context, AttributeSet set) {
		super(context, set);
		setVisibility(View.GONE);
	}
	
	/**
	 * The arrays are stored as given. They need at least three entries and must be set before the
	 * first show, because init runs only once.
	 */
	public void setPrices(String[] prices, String[] originals) {
		priceTexts = prices;
		originalPrices = originals;
	}

	protected void init() {
		if (initialized) {
			return;
		}

		// Once the first label exists, tv1, tv2 and the radio group are used without null checks,
		// so the layout must provide all four tags together.
		TextView tv = (TextView)findViewWithTag("confirm_purchase_price");
		TextView tv1 = (TextView)findViewWithTag("confirm_purchase_price1");
		TextView tv2 = (TextView)findViewWithTag("confirm_purchase_price2");
		if (tv != null) {
		    String tmp  = tv.getText().toString();
		    String tmp1 = tv1.getText().toString();
	    	String tmp2 = tv2.getText().toString();
			PurchaseManager pm = PurchaseManager.getInstance(getContext());
			String[] price = priceTexts;
			String[] originalPrice = originalPrices;
			// Only index 0 of each array is checked. Example: setPrices({"a", null, null}, {"b",
			// null, null}) skips the rebuild and formats null for plans 1 and 2.
			if (priceTexts[0] == null || originalPrices[0] == null) {
				price = new String[3];
				originalPrice = new String[3];
				for (int i = 0; i < price.length; i++) {
					price[i] = null;
					originalPrice[i] = null;
				}
				// Plans are indexed 0 to 2, and the second argument of each call is the fallback
				// text handed to PurchaseManager.
				if (pm.usesLocalCurrency()) {
					price[0] = pm.getLocalPrice(0, "\uffe6999");
					originalPrice[0] = pm.getOriginalPrice(0, "1000");
					price[1] = pm.getLocalPrice(1, "\uffe61,499");
					originalPrice[1] = pm.getOriginalPrice(1, "1500");
					price[2] = pm.getLocalPrice(2, "\uffe62,499");
					originalPrice[2] = pm.getOriginalPrice(2, "2500");
				} else if (pm.usesForeignCurrency()) {
					price[0] = pm.getLocalPrice(0, "\uffe6999");
					originalPrice[0] = pm.getOriginalPrice(0, "1000");
					price[1] = pm.getLocalPrice(1, "\uffe61,499");
					originalPrice[1] = pm.getOriginalPrice(1, "1500");
					price[2] = pm.getLocalPrice(2, "\uffe62,499");
					originalPrice[2] = pm.getOriginalPrice(2, "2500");
				} else {
					price[0] = pm.getLocalPrice(0, "\uffe6999");
					originalPrice[0] = pm.getOriginalPrice(0, "1000");
					price[1] = pm.getLocalPrice(1, "\uffe61,499");
					originalPrice[1] = pm.getOriginalPrice(1, "1500");
					price[2] = pm.getLocalPrice(2, "\uffe62,499");
					originalPrice[2] = pm.getOriginalPrice(2, "2500");
				}
				Log.e("TSS_TSTORE","pricePremimum :" + price);
			}
			 
			 // Each label's XML text is a format pattern that takes the price plus an empty second
			 // argument.
			 tmp  = String.format(Locale.getDefault(), tmp, price[0],"");
			 tmp1 = String.format(Locale.getDefault(), tmp1, price[1],"");
			 tmp2 = String.format(Locale.getDefault(), tmp2, price[2],"");
			
			tv.setText(tmp);
			tv1.setText(tmp1);
			tv2.setText(tmp2);
			
			RadioGroup radioGroup = (RadioGroup)findViewWithTag("radio_group");
			// The checked-change listener is attached only after this call, so the initial plan is
			// set explicitly and not through the listener.
			radioGroup.check(R.id.raido_button_sub);
			selectedPlan = 0;
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Unknown ids fall back to plan 0, the same as the subscription button.
					switch (checkedId) {
					case R.id.raido_button_sub:
					    selectedPlan = 0;
					    break;
					case R.id.raido_button_iap6:
					    selectedPlan = 1;
					    break;
					case R.id.raido_button_iap12:
					    selectedPlan = 2;
					    break;
					case R.id.raido_button_aduse:
						selectedPlan = -101;
					    break;
					default:
					    selectedPlan = 0;
					    break;
					}
				}
			});
			
			// These buttons are found by id, not by tag, and all three must exist before any of
			// them receives its label text.
			RadioButton radioButton0 = (RadioButton) findViewById(R.id.raido_button_sub);
			RadioButton radioButton1 = (RadioButton) findViewById(R.id.raido_button_iap6);
			RadioButton radioButton2 = (RadioButton) findViewById(R.id.raido_button_iap12);
			
			if( radioButton0!=null && radioButton1!=null && radioButton2!=null ){
				radioButton0.setText(tmp);
				radioButton1.setText(tmp1);
				radioButton2.setText(tmp2);
			}
			
		}
				
		confirmText = (TextView)findViewWithTag("tv_confirm_purchase");
		Button btn = (Button)findViewWithTag("btn_purchase_now");
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithResult(true,selectedPlan);
				}
			});
		}
		
		btn = (Button)findViewWithTag("btn_purchase_later");
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithResult(false,-1);
				}
			});
		}

		btn = (Button)findViewWithTag("btn_faq");
		if (btn != null) {
		    btn.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            showFaq();
		        }
		    });
		}
		
		initialized = true;
	}

	/**
	 * Opens a cancelable FAQ dialog from its own layout; the OK button does nothing beyond closing
	 * it.
	 */
	private void showFaq() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(true);
		builder.setTitle(R.string.btn_faq);
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.dlg_faq, null);
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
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
	
	/**
	 * The view is hidden before the callback, so a callback that calls show again leaves it
	 * visible.
	 */
	protected void dismissWithResult(boolean result, int sPlan) {
		hide();
		if (callback != null) {
			callback.onResult(result,sPlan);
		}		
	}

	public void setCallback(ConfirmCallback callback) {
		this.callback = callback;
	}

}
