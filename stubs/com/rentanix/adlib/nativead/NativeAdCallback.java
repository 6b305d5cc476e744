package com.rentanix.adlib.nativead;

import org.json.JSONObject;

/**
 * Stands in for the Adlib SDK's native ad request callback.
 */
public interface NativeAdCallback {
	void onStarted();

	void onAdsLoaded(JSONObject data);

	void onSubAdsLoaded(JSONObject data);

	void onError(int error);

	void onSubError(int error);

	void onFinished();
}
