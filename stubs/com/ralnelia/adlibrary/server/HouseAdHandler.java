package com.ralnelia.adlibrary.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the house-ad server (host ad-server.example, https). GET /ad/ad_loader.php?r=R,
 * where R is the URL-encoded Base64 of {"op":...}, is answered with the URL-encoded Base64 of a
 * JSON: for AD_REQ one banner ad (or NOT_ENOUGH_AD while hasAd is false), for the show and click
 * counts a plain SUCCESS. GET /ad/banner.png is the banner picture. The op of each request is
 * kept in requests, in arrival order.
 */
public class HouseAdHandler implements HttpHandler {
	public static final String BASE = "https://ad-server.example/ad";

	public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	public volatile boolean hasAd = true;

	private static final Pattern OP = Pattern.compile("\"op\"\\s*:\\s*\"(\\w+)\"");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().endsWith(".png")) {
			AdServers.send(exchange, 200, "image/png", AdServers.picture(320, 50));
			return;
		}
		String query = exchange.getRequestURI().getRawQuery();
		String r = query == null || !query.startsWith("r=") ? "" : URLDecoder.decode(query.substring(2), "UTF-8");
		String json = new String(Base64.getMimeDecoder().decode(r), StandardCharsets.UTF_8);
		Matcher m = OP.matcher(json);
		String op = m.find() ? m.group(1) : "";
		requests.add(op);
		String answer;
		if (!op.equals("AD_REQ")) {
			answer = "{\"result\":\"SUCCESS\"}";
		} else if (hasAd) {
			answer = "{\"result\":\"SUCCESS\",\"id\":1,\"title\":\"Keyboard skins\",\"content_url\":\"" + BASE + "/banner.png\","
					+ "\"redirection_url\":\"" + BASE + "/landing.html\",\"max_req_count_per_day\":3}";
		} else {
			answer = "{\"result\":\"NOT_ENOUGH_AD\"}";
		}
		String body = URLEncoder.encode(Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)), "UTF-8");
		AdServers.send(exchange, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
	}
}
