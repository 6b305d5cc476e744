package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the AdMixer SDK's full-screen ad. No ad network can be reached from here, so a
 * started request fails, reported on the main thread as the SDK reports it.
 */
public class InterstitialAd {
	public static final int ERROR_NO_AD = 1;

	private AdInfo adInfo;
	private Activity activity;
	private InterstitialAdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdInfo(AdInfo adInfo, Activity activity) {
		this.adInfo = adInfo;
		this.activity = activity;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void startInterstitial() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onInterstitialAdFailedToReceive(ERROR_NO_AD, "no ad", InterstitialAd.this);
				}
			}
		});
	}
}
