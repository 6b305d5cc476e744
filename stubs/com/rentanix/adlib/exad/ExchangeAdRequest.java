package com.rentanix.adlib.exad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.platform.PlatformConfig;
import com.rentanix.adlib.util.HttpTask;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Adlib SDK's exchange ad request. load(type) asks the ad server
 * (PlatformConfig.AD_SERVER_URL + "/exad", with key, mode, type and direct in the query), which
 * answers {"data":..., "now":<server time>}; on the main thread it calls onAdsLoaded(data, now),
 * or onError with 200 (empty answer: no ad), 300 (network or HTTP failure) or 100 (another answer).
 */
public class ExchangeAdRequest {

	public int mode;
	public boolean directRequest;
	public String adlibKey;
	public ExchangeAdCallback callback;

	public ExchangeAdRequest(Context context) {
	}

	public void load(int type) {
		Map<String, String> query = HttpTask.adQuery(adlibKey, mode, directRequest);
		query.put("type", String.valueOf(type));
		Handler answer = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				JSONObject answer = HttpTask.adAnswer(msg, callback::onError);
				if (answer == null)
					return;
				String data;
				String now;
				try {
					data = answer.getString("data");
					now = answer.getString("now");
				} catch (JSONException e) {
					callback.onError(100);
					return;
				}
				callback.onAdsLoaded(data, now);
			}
		};
		new HttpTask(answer).request(PlatformConfig.AD_SERVER_URL + "/exad", query, HttpTask.HttpMethod.GET);
	}
}
