/*
 * An overlay that confirms a purchase and can show an image taken from an ad body. It starts
 * hidden. init runs once, formats the price label, loads the image, trims the confirm text and
 * wires the image and three buttons. Each tap hides the view and reports a code: 0 for the image
 * or OK, 1 for cancel, 2 for purchase now. setLuxAdBody stores the bitmap, triggers init and
 * applies the image, so it may be called before or after init.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.gkbd.ad.appchelper.AppCLayout;
import com.ralnelia.gkbd.ad.luxad.AdIcon;
import com.ralnelia.gkbd.purchase.PurchaseManager;

import java.util.Locale;

public class TSPurchaseConfirmLuxView extends LinearLayout {
	public interface LuxCallback {
		void onResult(int resultCode);
	}
	
	private TextView confirmText;
	private AppCLayout appcView;
	
	private LuxCallback callback;
	private Bitmap luxBitmap;
	protected boolean initialized = false;
	protected ImageView luxImage;

	public AppCLayout getAppcView(){
		return appcView;
	}
	public TSPurchaseConfirmLuxView(Context context, AttributeSet set) {
		super(context, set);
		setVisibility(View.GONE);
	}
	
	protected void init() {
		if (initialized) {
			return;
		}
		
		TextView tv = (TextView)findViewWithTag("confirm_purchase_price");
		if (tv != null) {
			// The label's XML text serves as a format pattern whose first specifier receives the
			// plan 0 price. Because init runs once, the pattern is formatted only a single time.
			String tmp = tv.getText().toString();
			PurchaseManager pm = PurchaseManager.getInstance(getContext());
			String price = " ";
			if (pm.usesLocalCurrency()) {
				price = pm.getLocalPrice(0, " ");
			} else if (pm.usesForeignCurrency()) {
				price = pm.getForeignPrice(0, " ");
			}
			tmp = String.format(Locale.getDefault(), tmp, price);
			tv.setText(tmp);
		}
		
		luxImage = (ImageView)findViewWithTag("img_lux_content");
		// The image can be set here only if setLuxAdBody already stored a bitmap; setLuxAdBody
		// sets it again after init.
		if (luxImage != null && luxBitmap != null) {
			luxImage.setImageBitmap(luxBitmap);
			luxImage.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		if (luxImage != null) {
			luxImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithResult(0);
				}
			});
		}
		
		confirmText = (TextView)findViewWithTag("tv_confirm_purchase");
		
		Button btn = (Button)findViewWithTag("btn_lux_ok");
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithResult(0);
				}
			});
		}

		btn = (Button)findViewWithTag("btn_lux_cancel");
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithResult(1);
				}
			});
		}
		
		btn = (Button)findViewWithTag("btn_purchase_now");
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithResult(2);
				}
			});
		}
		
		// without the lux layout, drop the first line of the confirm text
		if (confirmText != null) {
			PurchaseManager pm = PurchaseManager.getInstance(getContext());
			if (pm != null && !pm.hasLuxLayout()) {
				String text = confirmText.getText().toString();
				// i > 0 skips text that starts with a newline. Example: "A\nB" becomes "B", while
				// "\nB" stays unchanged.
				int i = text.indexOf('\n');
				if (i > 0) {
					text = text.substring(i + 1);
					confirmText.setText(text);
				}
			}
		}

		findViewWithTag("lux_container");
		initialized = true;
	}
	
	private void hide() {
		setVisibility(View.GONE);
	}
	
	protected void dismissWithResult(int resultCode) {
		// Hiding comes before the callback, so the callback already sees the view as gone.
		hide();
		if (callback != null) {
			callback.onResult(resultCode);
		}		
	}

	public void setCallback(LuxCallback callback) {
		this.callback = callback;
	}

	/**
	 * body must be non-null. init runs first because luxImage is only looked up there.
	 */
	public void setLuxAdBody(AdIcon body) {
		luxBitmap = body.bitmap;
		init();
		if (luxImage != null && luxBitmap != null) {
			luxImage.setImageBitmap(luxBitmap);
			luxImage.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}
	
}
