/*
 * Sends one form-encoded HTTP POST on a background thread and hands the response body to a
 * callback on the UI thread. The caller constructs the task and calls submit, which builds the
 * form fields and starts execution. doInBackground posts those fields through sendRequest, which
 * records success in a field; deliverResult later passes that flag and the body to the callback.
 */
package com.ralnelia.gkbd.ad.luxad;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class AdRequestTask extends AsyncTask<String, Void, String> {
	/**
	 * succ is true only when the server answered 200 with a readable body; data is then that body,
	 * otherwise null.
	 */
	public interface ResultCallback {
		public void onResult(boolean succ, String data);
	}

	private String key;
	private Context context;
	private ResultCallback callback;
	private String device;
	private boolean succeeded = false;

	@Override
	protected String doInBackground(String... path) {
		return sendRequest(path);
	}

	@Override
	protected void onPostExecute(String data) {
		deliverResult(data);
	}

	public AdRequestTask(String key, Context ctx, String device, ResultCallback cb) {
		this.key = key;
		this.context = ctx;
		this.callback = cb;
		this.device = device;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Clearing the callback means any later deliverResult call reports nothing.
		callback = null;
	}

	/**
	 * Returns the first non-loopback address of the requested family, in interface order: type 1
	 * gives IPv4, type 2 gives IPv6, and any other type gives null. Null is also returned when no
	 * such address exists or the interfaces can't be listed.
	 */
	public static String getLocalIpAddress(int type) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						switch (type) {
						case 1:
							if (inetAddress instanceof Inet4Address) {
								return inetAddress.getHostAddress();
							}
							break;
						case 2:
							if (inetAddress instanceof Inet6Address) {
								return inetAddress.getHostAddress();
							}
							break;
						}

					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}

	private static ArrayList<BasicNameValuePair> sharedParams = null;
	private ArrayList<BasicNameValuePair> params;

	/**
	 * Rebuilds the form fields from this task's fields on each call, then starts the task. Returns
	 * false without starting when device is null, or when execute throws, which AsyncTask does
	 * when the same task is executed twice.
	 */
	public boolean submit() {
		sharedParams = null;
		if (sharedParams == null) {
			sharedParams = new ArrayList<BasicNameValuePair>();

			if (device == null)
				return false;

			sharedParams.add(new BasicNameValuePair("device", device));
			// May be null when the device has no non-loopback IPv4 address.
			sharedParams.add(new BasicNameValuePair("ip", getLocalIpAddress(1)));
			sharedParams.add(new BasicNameValuePair("type", "a"));
			sharedParams.add(new BasicNameValuePair("package", getAppPackage(context)));
			sharedParams.add(new BasicNameValuePair("key", this.key));
			sharedParams.add(new BasicNameValuePair("test", "0"));
		}
		try {
			params = sharedParams;
			execute("/dialog.php");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String getAppPackage(Context ctx) {
		if (ctx == null)
			return null;
		return ctx.getPackageName();
	}

	/**
	 * Uses the first argument as the URL path; with no arguments the index error is caught and the
	 * base URL is used. The result is the UTF-8 body of a 200 response, and null for any other
	 * status, a failed read or an exception during the request.
	 */
	protected String sendRequest(String... path) {
		String ret = null;
		InputStream is = null;
		try {
			ret = path[0];
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		HttpPost postreq = buildPost(ret, params);
		if (postreq == null)
			return null;

		DefaultHttpClient client = new DefaultHttpClient();
		ret = null;
		try {
			HttpResponse res = client.execute(postreq);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = res.getEntity().getContent();
				ret = readStream(is);
				if (ret != null)
					succeeded = true;
			}
		} catch (Exception e) {
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			// The client is this request's alone; shutting it down closes its connection.
			client.getConnectionManager().shutdown();
		}
		return ret;
	}

	/**
	 * Appends a non-empty path to the server's base URL and attaches params as a UTF-8 form body;
	 * with null params, or if encoding fails, the POST has no body.
	 */
	private static HttpPost buildPost(String path, ArrayList<BasicNameValuePair> params) {
		String url;
		if (path != null && path.length() > 0) {
			url = "http://adm.luxad.kr/ad" + path; // domain
		} else {
			url = "http://adm.luxad.kr/ad";
		}
		HttpPost httppost = new HttpPost(url);

		if (params != null) {
			try {
				httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			} catch (Exception e) {
			}
		}
		return httppost;
	}

	/**
	 * Reports through the callback, if one is still set, passing the success flag set by
	 * sendRequest along with the body or null.
	 */
	protected void deliverResult(String data) {
		super.onPostExecute(data);
		if (callback != null) {
			callback.onResult(succeeded, data);
		}
	}

	private static String readStream(InputStream stream) {
		try {
			int size = 0;
			byte[] buf = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Collects every chunk until read returns -1 and decodes only once at the end, so a
			// UTF-8 character split across two 1024-byte reads is still decoded whole.
			while ((size = stream.read(buf, 0, 1024)) >= 0) {
				out.write(buf, 0, size);
			}
			return new String(out.toByteArray(), HTTP.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
