package com.rentanix.adlib;

/**
 * Stands in for the Adlib SDK's icon ad listener.
 */
public interface AdlibIconAdListener {
	void onReceiveAd();

	void onFailedToReceiveAd(AdError error);
}
