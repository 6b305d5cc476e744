/*
 * Asks the app API for the latest released version string of this package, sending package name,
 * OS release and market. fetchVersion does this asynchronously, replacing any earlier request, and
 * hands the result to the listener it was given. checkLatest does it on the calling thread and
 * reports straight to UpdateChecker.onLatestVersion.
 */
package com.ralnelia.gkbd.update;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

public class VersionFetcher {

	public interface VersionListener
	{
		public void onVersion(String version);
	}
	
	protected VersionListener listener;
	protected HttpRequest request = null;
	protected Context context;
	
	public VersionFetcher(Context context) {
		this.context = context;
	}
	
	/**
	 * Ignores null, so a listener set earlier is kept.
	 */
	public void setListener(VersionListener l) {
		if (l != null) {
			listener = l;
		}
	}
	
	private static String buildVersionUrl(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append("https://m.vendor.example/appmng/api.php");
		sb.append("?op=ver");
		sb.append("&pkg=").append(context.getPackageName());
		sb.append("&os=").append("android");
		sb.append("&osver=").append(Build.VERSION.RELEASE);
		sb.append("&market=").append("google");
		return sb.toString();
	}

	/**
	 * Blocks on HttpRequest.fetchText. The version is taken from app.verstr only when app.result
	 * equals SUCCESS in any case; otherwise null is passed on, which UpdateChecker treats as the
	 * installed version.
	 */
	public static void checkLatest(Context context) {
		String url = buildVersionUrl(context);
		String ret = HttpRequest.fetchText(url);
		String versionStr = null;
		try {
			JSONObject root = new JSONObject(ret);
			JSONObject app = root.getJSONObject("app");
			if (app.getString("result").equalsIgnoreCase("SUCCESS")) {
				versionStr = app.getString("verstr");
			}
		} catch (Exception e) {
		}
		UpdateChecker.onLatestVersion(context, versionStr);
	}

	public synchronized void fetchVersion(Context context, VersionListener l) {
		setListener(l);
		cancel();
		listener = l;
		String url = buildVersionUrl(context);
		request = new HttpRequest(url);
		request.setListener(new HttpRequest.HttpListener() {

			@Override
			public void onStart(HttpRequest request) {
			}

			@Override
			public void onError(HttpRequest request, int errorCode) {
			}

			@Override
			public void onComplete(HttpRequest request, int responseCode) {
				if (listener != null) {
					String versionStr = null;
					try {
						String body = request.getBody();
						JSONObject root = new JSONObject(body);
						JSONObject app = root.getJSONObject("app");
						if (app.getString("result").equalsIgnoreCase("SUCCESS")) {
							versionStr = app.getString("verstr");
						}
					} catch (Exception e) {
					}
					try {
						listener.onVersion(versionStr);
					} catch (Exception e) {
					}
				}
				VersionFetcher.this.request = null;
			}
		});
	}

	public synchronized void cancel() {
		if (request != null) {
			request.cancel();
			request = null;
		}
	}

}
