/*
 * Fills a horizontal row with square ad icons sized to the bar's height. loadAds lazily builds one
 * AdHelper and asks it for as many items as fit, then rebuilds the row's children from the list it
 * gets back. The row hides itself when the list is empty, and the caller's callback runs after the
 * children are in place. Each IconView depends on the outer helper for impressions and clicks, so
 * icons exist only after loadAds has set it.
 */
package com.ralnelia.gkbd.ad.applift;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnelia.ad.applift.AdHelper;
import com.ralnelia.ad.applift.AdItem;
import com.ralnelia.ad.applift.AdList;
import com.ralnelia.ad.applift.b.TextFetchTask;

/**
 * A row of icons of apps that AppLift promotes. Each icon sends its impression when shown and
 * opens its app's page when tapped.
 */
public class AppLiftIconView extends LinearLayout {
	public interface AppLiftCallback {
		void onComplete();
	}

	private static final String APP_TOKEN = "YOUR_APPLIFT_APP_TOKEN";
	private AdHelper helper;

	public AppLiftIconView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	/** Asks for as many icons of the bar's height as fit its width; the callback comes whether ads came or not. */
	public void loadAds(int width, final int height, final AppLiftCallback callback) {
		// The helper is created on the first load and reused by later loads and by every IconView.
		if (helper == null) {
			helper = new AdHelper(getContext(), APP_TOKEN);
		}
		// The count is width divided by height, at least 1, and a zero height is guarded against.
		// For example, a width of 480 and a height of 60 asks for 8 icons.
		helper.requestAds(Math.max(1, width / Math.max(1, height)), new TextFetchTask.ItemListener() {
			@Override
			public void onItemLoaded(AdList list) {
				// Each answer replaces the icons from any earlier load rather than adding to them.
				removeAllViews();
				for (AdItem item : list) {
					// Every icon gets a height-by-height cell, so the icons are square and sit
					// side by side.
					addView(new IconView(getContext(), item), new LayoutParams(height, height));
				}
				// An empty list leaves no children, so the row is set to GONE.
				setVisibility(getChildCount() > 0 ? View.VISIBLE : View.GONE);
				if (callback != null) {
					callback.onComplete();
				}
			}
		});
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/** Draws the ad's icon once its picture has come. */
	private class IconView extends View {
		private final AdItem item;

		IconView(Context context, final AdItem item) {
			super(context);
			this.item = item;
			item.setView(this);
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					helper.openAdLink(item);
				}
			});
			// The impression is sent as the view is built, so every rebuild of the row sends the
			// impressions again.
			helper.sendImpression(item, null);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Drawable icon = item.getIconDrawable(getContext());
			if (icon != null) {
				// The icon is inset by a tenth of the cell on each side. For example, a 60-pixel
				// cell has a 6-pixel pad, so the icon is drawn in the middle 48 by 48 pixels.
				int pad = getHeight() / 10;
				icon.setBounds(pad, pad, getWidth() - pad, getHeight() - pad);
				icon.draw(canvas);
			}
		}
	}
}
