/*
 * Checks that HttpRequest starts itself once a listener is set and reports start, error and
 * complete on the main thread. It also checks that fetchText returns the body only for a 200. A
 * local HttpServer on a free port answers "/ok" with 200 and anything else with 404, both with the
 * body "hello". Stopping that server checks the failure path when no connection can be made.
 */
package com.ralnelia.gkbd.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	/** Records the callbacks, and whether each came on the main thread. */
	static class Recorder implements HttpRequest.HttpListener {
		String events = "";
		String body;
		boolean done;

		private void add(String e) {
			// A callback that arrives off the main looper gets a "!" prefix, so an expected string
			// without "!" proves every callback came on the main thread.
			events += (Looper.myLooper() == Looper.getMainLooper() ? "" : "!") + e + " ";
		}

		public void onStart(HttpRequest r) {
			add("start");
		}

		public void onError(HttpRequest r, int code) {
			add("error" + code);
		}

		public void onComplete(HttpRequest r, int code) {
			add("complete" + code);
			body = r.getBody();
			done = true;
		}
	}

	private static Recorder get(String url) throws Exception {
		Recorder rec = new Recorder();
		// Nothing else starts the request: setting the listener is enough.
		new HttpRequest(url).setListener(rec);
		// Waits up to 1000 × 10 ms, about 10 s, idling the main looper so callbacks posted to it
		// run.
		for (int i = 0; i < 1000 && !rec.done; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return rec;
	}

	@Test
	public void startsItselfAndReportsFailureThroughOnComplete() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read back for base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = "hello".getBytes("UTF-8");
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 404, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals("hello", HttpRequest.fetchText(base + "/ok"));
			// A 404 still has a body, yet fetchText gives null.
			assertNull(HttpRequest.fetchText(base + "/missing"));

			Recorder ok = get(base + "/ok");
			assertEquals("start complete200 ", ok.events);
			assertEquals("hello", ok.body);
			// A failing status is reported twice: first as an error, then as a complete carrying
			// the same code.
			assertEquals("start error404 complete404 ", get(base + "/missing").events);
		} finally {
			server.stop(0);
		}
		// With the server stopped the connection fails, and both callbacks carry -1.
		assertEquals("start error-1 complete-1 ", get(base + "/ok").events);
	}
}
