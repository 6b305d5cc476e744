package com.rentanix.adlib.dravibex;

import org.json.JSONObject;

/**
 * Stands in for the Adlib SDK's 3-D ad request callback.
 */
public interface DravibexAdCallback {
	void onAdsLoaded(JSONObject data);

	void onError(int error);
}
