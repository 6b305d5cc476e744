package com.rentanix.adlib;

/**
 * Stands in for the Adlib SDK's listener of a full-screen or banner 3-D ad.
 */
public interface AdlibDravibexAdListener {
	void onReceiveAd();

	void onFailedToReceiveAd(AdError error);

	void onClicked();

	void onClosed();
}
