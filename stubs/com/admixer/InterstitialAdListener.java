package com.admixer;

/**
 * Stands in for the AdMixer SDK's interstitial callbacks.
 */
public interface InterstitialAdListener {
	void onInterstitialAdClosed(InterstitialAd ad);

	void onInterstitialAdFailedToReceive(int errorCode, String message, InterstitialAd ad);

	void onInterstitialAdReceived(String adapterName, InterstitialAd ad);
}
