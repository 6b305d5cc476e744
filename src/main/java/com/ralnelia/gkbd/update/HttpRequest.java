/*
 * Fetches one URL's text, either on its own worker thread reporting through a listener, or on the
 * calling thread through fetchText. The worker posts each event to a main-thread Handler, so
 * events keep their order. The listener and the cancelled flag are read only when each event runs.
 */
package com.ralnelia.gkbd.update;

import android.os.Handler;
import android.os.Looper;

import com.ralnelia.gkbd.util.FileUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET. It starts on a worker thread when its listener is set, and the listener hears
 * onStart, then onError when there is no 200 answer, then always onComplete, all on the main
 * thread. A cancelled request calls nothing more.
 */
public class HttpRequest implements Runnable {
	public interface HttpListener {
		void onStart(HttpRequest request);

		/**
		 * errorCode is the HTTP status, or -1 when no answer came.
		 */
		void onError(HttpRequest request, int errorCode);

		/**
		 * responseCode is 200 on success, else as for onError.
		 */
		void onComplete(HttpRequest request, int responseCode);
	}

	private static final int TIMEOUT_MS = 15000;

	private final String url;
	/**
	 * Bound to the main looper, so events arrive on the main thread whichever thread made the
	 * request.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private HttpListener listener;
	private Thread thread;
	private volatile boolean cancelled;
	private volatile String body;

	public HttpRequest(String url) {
		this.url = url;
	}

	/**
	 * Sets the listener and, on the first call, starts the request.
	 */
	public synchronized void setListener(HttpListener l) {
		listener = l;
		// A later call only swaps the listener and the request still runs once; events still
		// queued go to whichever listener is set when they run.
		if (thread == null) {
			thread = new Thread(this, "HttpRequest");
			thread.start();
		}
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * The answer's text, or null when there was none.
	 */
	public String getBody() {
		return body;
	}

	/**
	 * A blocking GET for worker threads: the body of a 200 answer, else null.
	 */
	public static String fetchText(String url) {
		HttpRequest r = new HttpRequest(url);
		// load runs on the calling thread here, so this blocks until an answer comes or a timeout
		// passes.
		return (r.load() == 200) ? r.body : null;
	}

	/**
	 * Fetches into body and returns the status, or -1 when no answer came.
	 */
	private int load() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int code = conn.getResponseCode();
			// Statuses of 400 and above are read from the error stream, so body can also hold the
			// text of an error page.
			InputStream in = (code < 400) ? conn.getInputStream() : conn.getErrorStream();
			if (in != null)
				body = FileUtil.readText(in);
			return code;
		} catch (Exception e) {
			// Any failure, including a bad URL or a timeout, gives -1, and body keeps whatever it
			// held before.
			return -1;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	public void run() {
		// The what values 0, 1 and 2 stand for onStart, onError and onComplete, and a 200 answer
		// skips 1. A 404 gives onStart, onError(404), onComplete(404).
		post(0, 0);
		int code = load();
		if (code != 200)
			post(1, code);
		post(2, code);
	}

	private void post(final int what, final int code) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				HttpListener l;
				synchronized (HttpRequest.this) {
					l = listener;
				}
				// cancel is checked as each event runs, so cancelling stops the events not yet
				// delivered; the download itself keeps going.
				if (cancelled || l == null)
					return;
				if (what == 0)
					l.onStart(HttpRequest.this);
				else if (what == 1)
					l.onError(HttpRequest.this, code);
				else
					l.onComplete(HttpRequest.this, code);
			}
		});
	}
}
