package com.rentanix.adlib.exad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.platform.PlatformConfig;
import com.rentanix.adlib.util.HttpTask;

import java.util.HashMap;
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
		Map<String, String> query = new HashMap<String, String>();
		query.put("key", adlibKey);
		query.put("mode", String.valueOf(mode));
		query.put("type", String.valueOf(type));
		query.put("direct", directRequest ? "1" : "0");
		Handler answer = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				String body = (String) msg.obj;
				if (msg.what != 2) {
					callback.onError(300);
					return;
				}
				if (body.trim().length() == 0) {
					callback.onError(200);
					return;
				}
				String data;
				String now;
				try {
					JSONObject answer = new JSONObject(body);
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
