package com.rentanix.adlib.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for the Adlib ad server and the report servers its ads name, on 127.0.0.1 at a free
 * port (url()). A GET of a path given to serve() is answered with that JSON; any other path (the
 * impression, view, interaction and expand reports, or an ad type with no ad) with an empty 204.
 * Every request target (path and query, as sent) is kept in requests, in arrival order.
 */
public final class AdlibAdServer {

	public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	private final Map<String, String> ads = new ConcurrentHashMap<String, String>();
	private final ServerSocket socket;

	public AdlibAdServer() throws IOException {
		socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread loop = new Thread() {
			@Override
			public void run() {
				while (!socket.isClosed()) {
					try (Socket s = socket.accept()) {
						answer(s);
					} catch (IOException e) {
					}
				}
			}
		};
		loop.setDaemon(true);
		loop.start();
	}

	public String url() {
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	public void serve(String path, String json) {
		ads.put(path, json);
	}

	public void stop() throws IOException {
		socket.close();
	}

	private void answer(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		String line = in.readLine();
		if (line == null)
			return;
		for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
		}
		String target = line.split(" ")[1];
		requests.add(target);
		int q = target.indexOf('?');
		String json = ads.get(q < 0 ? target : target.substring(0, q));
		byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
		String head = (json == null ? "HTTP/1.1 204 No Content" : "HTTP/1.1 200 OK\r\nContent-Type: application/json")
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		OutputStream out = s.getOutputStream();
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
