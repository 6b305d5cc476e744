package com.rentanix.adlib.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.platform.PlatformConfig;
import com.rentanix.adlib.util.HttpTask;

import java.util.Map;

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
		Map<String, String> query = HttpTask.adQuery(adlibKey, mode, directRequest);
		Handler answer = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				JSONObject data = HttpTask.adAnswer(msg, callback::onError);
				if (data != null)
					callback.onAdsLoaded(data);
				callback.onFinished();
			}
		};
		new HttpTask(answer).request(PlatformConfig.AD_SERVER_URL + "/native", query, HttpTask.HttpMethod.GET);
	}
}
