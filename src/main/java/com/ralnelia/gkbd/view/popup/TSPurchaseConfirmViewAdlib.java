/*
 * A panel, hidden at first, whose message switches between two ConfigStore strings depending on
 * whether the purchase has expired. setExpired stores the flag and rewrites the tv_message view at
 * once, so the layout should already be inflated when it is called. The callback is only stored.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.gkbd.util.ConfigStore;

public class TSPurchaseConfirmViewAdlib extends LinearLayout {
	public interface AdlibCallback {
	}
	
	private AdlibCallback callback;
	protected boolean initialized = false;
	private boolean expired;
	
	public TSPurchaseConfirmViewAdlib(Context context, AttributeSet set) {
		super(context, set);
		setVisibility(View.GONE);
	}

	public void setExpired(boolean withExp) {
		expired = withExp;
		updateMessage();
	}
	
	private void updateMessage() {
		ConfigStore cs = ConfigStore.getInstance(getContext());
		// The expired text falls back to "" and the other text to null, and TextView.setText
		// treats null as empty.
		String message = expired ? cs.getString("@string/confirm_purchase", "")
				: cs.getString("@string/confirm_purchase_no_exp", null);
		TextView tv = (TextView)findViewWithTag("tv_message");
		if (tv != null) {
			tv.setText(message);
		}
	}

	public void setCallback(AdlibCallback callback) {
		this.callback = callback;
	}

}
