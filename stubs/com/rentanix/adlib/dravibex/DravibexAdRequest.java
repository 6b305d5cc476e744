package com.rentanix.adlib.dravibex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.platform.PlatformConfig;
import com.rentanix.adlib.util.HttpTask;

import java.util.Map;

import org.json.JSONObject;

/**
 * Stands in for the Adlib SDK's 3-D ad request. load(type) asks the ad server
 * (PlatformConfig.AD_SERVER_URL + "/dravibex", with key, mode, type and direct in the query) and
 * answers the callback on the main thread: onAdsLoaded with the server's JSON
 * ({"pak_path":..., "ad":{...}}), or onError with 0 (a request is still running), 200 (empty
 * answer: no ad), 300 (network or HTTP failure) or 100 (an answer that is not JSON). cancel drops
 * the answer of the running request.
 */
public class DravibexAdRequest {

	public int adMode;
	public boolean directRequest;
	public String adlibKey;
	public DravibexAdCallback callback;

	private Handler pending;

	public DravibexAdRequest(Context context) {
	}

	public void load(int type) {
		if (pending != null) {
			callback.onError(0);
			return;
		}
		Map<String, String> query = HttpTask.adQuery(adlibKey, adMode, directRequest);
		query.put("type", String.valueOf(type));
		pending = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (pending != this)
					return;
				pending = null;
				JSONObject data = HttpTask.adAnswer(msg, callback::onError);
				if (data != null)
					callback.onAdsLoaded(data);
			}
		};
		new HttpTask(pending).request(PlatformConfig.AD_SERVER_URL + "/dravibex", query, HttpTask.HttpMethod.GET);
	}

	public void cancel() {
		pending = null;
	}
}
