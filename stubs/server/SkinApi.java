package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the skin server's http://m.vendor.example/appmng/keyboard/skin_api.php, as
 * SkinManager calls it: op=list answers the skins of the table below as JSON (only the free ones
 * for paid=false), op=listversion the list's version as plain text, op=apply (a usage ping) an
 * empty answer. Mounted at /appmng/keyboard/skin_api.php; preview, at skin_download_apk.php,
 * answers the skins' pictures.
 */
public class SkinApi implements HttpHandler {
	/**
	 * skinid, ver, name, package, isnew, price, score (the list's FIELDS), then skincolors: the
	 * five colours that the skin package's meta-data gives SkinDefaults, "#aarrggbb" by commas.
	 */
	public static final String[][] SKINS = {
		{ "ocean", "3", "Ocean", "com.ralnelia.skin.ocean", "1", "0", "80", "#ff01579b,#ff0288d1,#ff0277bd,#ff81d4fa,#ffffffff" },
		{ "forest", "2", "Forest", "com.ralnelia.skin.forest", "0", "0", "60", "#ff1b5e20,#ff388e3c,#ff2e7d32,#ffa5d6a7,#ffffffff" },
		{ "gold", "1", "Gold", "com.ralnelia.skin.gold", "0", "1.99", "40", "#ff5d4037,#ffffca28,#ffffb300,#fffff59d,#ff212121" },
	};
	static final String[] FIELDS = { "skinid", "ver", "name", "package", "isnew", "price", "score" };
	static final long LIST_VERSION = 3;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String op = query.get("op");
		String body;
		if ("list".equals(op)) {
			boolean paid = "true".equals(query.get("paid"));
			StringBuilder skins = new StringBuilder();
			int count = 0;
			for (String[] skin : SKINS) {
				if (!paid && !skin[5].equals("0")) {
					continue;
				}
				skins.append(count++ == 0 ? "{" : ",{");
				for (int i = 0; i < FIELDS.length; i++) {
					skins.append(i == 0 ? "" : ",").append('"').append(FIELDS[i]).append("\":\"").append(skin[i]).append('"');
				}
				skins.append('}');
			}
			body = "{\"count\":" + count + ",\"skins\":[" + skins + "]}";
		} else if ("listversion".equals(op)) {
			body = String.valueOf(LIST_VERSION);
		} else if ("apply".equals(op)) {
			body = "";
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "list".equals(op) ? "application/json" : "text/plain");
		ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * skin_download_apk.php?type=png&package=P: the skin's picture, its five colours side by side;
	 * another type or package gets a 404.
	 */
	static void preview(HttpExchange ex) throws IOException {
		Map<String, String> query = StubServer.query(ex);
		for (String[] skin : SKINS) {
			if ("png".equals(query.get("type")) && skin[3].equals(query.get("package"))) {
				String[] colors = skin[7].split(",");
				BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_ARGB);
				for (int x = 0; x < 100; x++) {
					for (int y = 0; y < 40; y++) {
						image.setRGB(x, y, Integer.parseUnsignedInt(colors[x / 20].substring(1), 16));
					}
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				StubServer.reply(ex, 200, "image/png", png.toByteArray());
				return;
			}
		}
		StubServer.reply(ex, 404, "text/plain", "");
	}
}
