package com.rentanix.adlib.nativead;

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
 * Stands in for the Adlib SDK's native ad request. load() calls onStarted, asks the ad server
 * (PlatformConfig.AD_SERVER_URL + "/native", with key, mode and direct in the query), then on the
 * main thread calls onAdsLoaded with the server's JSON ({"image_key":...} or {"video_key":...}),
 * or onError with 200 (empty answer: no ad), 300 (network or HTTP failure) or 100 (not JSON), and
 * last onFinished. It has no sub-requests, so onSub* are never called.
 */
public class NativeAdRequest {

	public int mode;
	public boolean directRequest;
	public String adlibKey;
	public NativeAdCallback callback;

	public NativeAdRequest(Context context) {
	}

	public void load() {
		callback.onStarted();
		Map<String, String> query = new HashMap<String, String>();
		query.put("key", adlibKey);
		query.put("mode", String.valueOf(mode));
		query.put("direct", directRequest ? "1" : "0");
		Handler answer = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				String body = (String) msg.obj;
				if (msg.what != 2) {
					callback.onError(300);
				} else if (body.trim().length() == 0) {
					callback.onError(200);
				} else {
					try {
						JSONObject data = new JSONObject(body);
						callback.onAdsLoaded(data);
					} catch (JSONException e) {
						callback.onError(100);
					}
				}
				callback.onFinished();
			}
		};
		new HttpTask(answer).request(PlatformConfig.AD_SERVER_URL + "/native", query, HttpTask.HttpMethod.GET);
	}
}
