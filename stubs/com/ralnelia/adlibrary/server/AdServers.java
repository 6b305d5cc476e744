package com.ralnelia.adlibrary.server;

import com.ralnelia.ad.applift.server.AppLiftHandler;
import com.ralnelia.gkbd.ad.luxad.server.LuxAdHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import server.StubServer;

/**
 * Stand-in servers for the three ad servers, on this machine, where stubs/hosts points their
 * host names: the LuxAd handler on StubServer's 127.0.0.1:80 (by path), AppLift and the house-ad
 * handler (by path) on 127.0.0.1:443 over TLS, with the key of api.applift.com and
 * ad-server.example that the build puts into the JVM's trust store (javax.net.ssl.trustStore, see
 * the pom).
 */
public class AdServers {
	public final HouseAdHandler houseAd = new HouseAdHandler();
	public final LuxAdHandler luxAd = new LuxAdHandler();
	public final AppLiftHandler appLift = new AppLiftHandler();
	private final HttpsServer https;

	public AdServers() throws Exception {
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
		https.createContext("/", appLift);
		https.createContext("/ad/ad_loader.php", houseAd);
		https.createContext("/ad/banner.png", houseAd);
		https.start();
		StubServer.mount("/ad/dialog.php", luxAd);
	}

	public void stop() {
		StubServer.stop();
		https.stop(0);
	}

	private static SSLContext tlsContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A plain PNG picture of that size. */
	public static byte[] picture(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, 0x3366cc + (x * 255 / width));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
