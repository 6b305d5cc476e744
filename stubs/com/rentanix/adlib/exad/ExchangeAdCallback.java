package com.rentanix.adlib.exad;

/**
 * Stands in for the Adlib SDK's exchange ad request callback.
 */
public interface ExchangeAdCallback {
	void onAdsLoaded(String data, String now);

	void onError(int error);
}
