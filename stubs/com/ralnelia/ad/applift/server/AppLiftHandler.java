/*
 * Records each request's path and query, then answers by path: icons get a generated PNG,
 * promotions get JSON with one ad per requested count (none given means one, capped at four),
 * anything else an empty 200.
 */
package com.ralnelia.ad.applift.server;

import com.ralnelia.adlibrary.server.AdServers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the AppLift promotions API (host api.applift.com, https).
 * GET /api/partner/v2/promotions/native?...&ad_count=N answers N (at most 4) promoted apps, each
 * with its icon at /icon/I.png and its impression beacon at /beacon/I (an empty 200).
 * Each request's path and query is kept in requests.
 */
public class AppLiftHandler implements HttpHandler {
	public static final String BASE = "https://api.applift.com";

	public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	private static final Pattern COUNT = Pattern.compile("ad_count=(\\d+)");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		if (path.startsWith("/icon/")) {
			AdServers.send(exchange, 200, "image/png", AdServers.picture(100, 100));
		} else if (path.startsWith("/api/partner/v2/promotions/native")) {
			Matcher m = COUNT.matcher(query == null ? "" : query);
			int n = Math.min(4, m.find() ? Integer.parseInt(m.group(1)) : 1);
			StringBuilder json = new StringBuilder("{\"ads\":[");
			for (int i = 1; i <= n; i++) {
				json.append(i > 1 ? "," : "").append("{\"title\":\"App ").append(i).append("\",\"icon_url\":\"").append(BASE)
						.append("/icon/").append(i).append(".png\",\"click_url\":\"").append(BASE).append("/click/").append(i)
						.append("\",\"app_details\":{\"store_id\":\"com.example.promoted").append(i)
						.append("\"},\"beacons\":[{\"type\":\"impression\",\"url\":\"").append(BASE).append("/beacon/").append(i)
						.append("\"}]}");
			}
			AdServers.send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
		} else {
			AdServers.send(exchange, 200, "text/plain", new byte[0]);
		}
	}
}
