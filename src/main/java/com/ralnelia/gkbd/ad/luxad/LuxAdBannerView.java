/*
 * Binds one LuxAdData to an ImageView that stretches its picture to fill the bounds. bind starts
 * the image loading through the shared ImageLoader and makes a tap open the ad's link. The view is
 * shown only when bind succeeds; otherwise it is left as it was, so the caller decides whether to
 * hide it.
 */
package com.ralnelia.gkbd.ad.luxad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Shows a LuxAd ad's picture; a tap opens its page.
 */
public class LuxAdBannerView extends ImageView {

	/**
	 * Does nothing more than the constructor.
	 */
	public static LuxAdBannerView create(Context context) {
		return new LuxAdBannerView(context);
	}

	public LuxAdBannerView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
	}

	/** False for an ad that leads nowhere, which is not shown. */
	public boolean bind(LuxAdAgent source, final LuxAdData data) {
		// The check runs before any loading starts, so a rejected ad costs no image request and
		// does not change the view.
		if (data.linkUrl == null) {
			return false;
		}
		ImageLoader loader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton; it is given a default configuration only if
		// nothing in the app has initialised it yet.
		if (!loader.isInited()) {
			loader.init(new ImageLoaderConfiguration.Builder(getContext()).build());
		}
		// The picture is loaded in the background and put into this view when it arrives.
		loader.displayImage(data.imageUrl, this);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FLAG_ACTIVITY_NEW_TASK lets the view start the page from a context that may not
				// be an activity.
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.linkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
		setVisibility(View.VISIBLE);
		return true;
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
