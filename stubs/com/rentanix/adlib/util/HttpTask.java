package com.rentanix.adlib.util;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Adlib SDK's HTTP helper. request runs one call on its own thread, with the
 * params (null values skipped) added to the query. With a handler, a 2xx answer goes to it as
 * what=2 with the body as obj, and any failure as what=3.
 */
public class HttpTask {

	public enum HttpMethod {
		GET
	}

	private final Handler handler;

	public HttpTask() {
		this(null);
	}

	public HttpTask(Handler handler) {
		this.handler = handler;
	}

	/** The query of each ad request: its key, its mode and whether it is direct. */
	public static Map<String, String> adQuery(String key, int mode, boolean direct) {
		Map<String, String> query = new HashMap<String, String>();
		query.put("key", key);
		query.put("mode", String.valueOf(mode));
		query.put("direct", direct ? "1" : "0");
		return query;
	}

	/**
	 * The JSON of an ad request's answer, or null once onError has had its code: 300 when no
	 * answer came, 200 when it was empty (no ad), 100 when it was not JSON.
	 */
	public static JSONObject adAnswer(Message msg, IntConsumer onError) {
		String body = (String) msg.obj;
		if (msg.what != 2) {
			onError.accept(300);
		} else if (body.trim().length() == 0) {
			onError.accept(200);
		} else {
			try {
				return new JSONObject(body);
			} catch (JSONException e) {
				onError.accept(100);
			}
		}
		return null;
	}

	public void request(final String url, final Map<String, String> params, final HttpMethod method) {
		new Thread() {
			@Override
			public void run() {
				String body = null;
				try {
					StringBuilder target = new StringBuilder(url);
					if (params != null) {
						char sep = url.indexOf('?') < 0 ? '?' : '&';
						for (Map.Entry<String, String> p : params.entrySet()) {
							if (p.getValue() == null)
								continue;
							target.append(sep).append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
							sep = '&';
						}
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(target.toString()).openConnection();
					conn.setRequestMethod(method.name());
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() / 100 == 2) {
						InputStream in = conn.getInputStream();
						body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
						in.close();
					}
					conn.disconnect();
				} catch (Exception e) {
					LogUtil.getInstance().logException(HttpTask.class, e);
				}
				if (handler != null) {
					handler.obtainMessage(body != null ? 2 : 3, body).sendToTarget();
				}
			}
		}.start();
	}
}
