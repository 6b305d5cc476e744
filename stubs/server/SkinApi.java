package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the skin server's http://m.vendor.example/appmng/keyboard/skin_api.php, as
 * SkinManager calls it: op=list answers the skins of the table below as JSON (only the free ones
 * for paid=false), op=listversion the list's version as plain text, op=apply (a usage ping) an
 * empty answer. Mounted at /appmng/keyboard/skin_api.php.
 */
public class SkinApi implements HttpHandler {
	/** skinid, ver, name, package, isnew, price, score */
	static final String[][] SKINS = {
		{ "ocean", "3", "Ocean", "com.ralnelia.skin.ocean", "1", "0", "80" },
		{ "forest", "2", "Forest", "com.ralnelia.skin.forest", "0", "0", "60" },
		{ "gold", "1", "Gold", "com.ralnelia.skin.gold", "0", "1.99", "40" },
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
}
