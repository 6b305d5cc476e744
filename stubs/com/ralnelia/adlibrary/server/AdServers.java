package com.ralnelia.adlibrary.server;

import com.ralnelia.ad.applift.server.AppLiftHandler;
import com.ralnelia.gkbd.ad.luxad.server.LuxAdHandler;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import server.StubServer;

/**
 * Stand-in servers for the three ad servers, on this machine, where stubs/hosts points their
 * host names: the LuxAd handler on StubServer's 127.0.0.1:80 (by path), AppLift and the house-ad
 * handler (by path) on its 127.0.0.1:443 over TLS.
 */
public class AdServers {
	public final HouseAdHandler houseAd = new HouseAdHandler();
	public final LuxAdHandler luxAd = new LuxAdHandler();
	public final AppLiftHandler appLift = new AppLiftHandler();

	public AdServers() throws Exception {
		StubServer.mountTls("/", appLift);
		StubServer.mountTls("/ad/ad_loader.php", houseAd);
		StubServer.mountTls("/ad/banner.png", houseAd);
		StubServer.mount("/ad/dialog.php", luxAd);
	}

	public void stop() {
		StubServer.stop();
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
