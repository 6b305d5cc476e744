/*
 * A FrameLayout with no behaviour beyond its parent's, giving the offer slot its own class so
 * layout XML can declare it by name.
 */
package com.ralnelia.gkbd.ad.appchelper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The place of the purchase screen's LuxAd view that holds an offer.
 */
public class AppCLayout extends FrameLayout {
	public AppCLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
