package com.ralnelia.gkbd.ad.luxad.server;

import com.ralnelia.adlibrary.server.AdServers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for the LuxAd server (host adm.luxad.kr). POST /ad/dialog.php with the form the app
 * sends is answered "{}": this stand-in has no campaign, so no ad. Each form body is kept in
 * requests.
 */
public class LuxAdHandler implements HttpHandler {
	public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		AdServers.send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
	}
}
