// Stand-in for the game's servers (house ads, ad reporting, metrics, the studio's pages), which
// are not rebuilt: one small HTTP server on port 80 of the address that the hosts file beside this
// one gives the code's own host names (127.0.0.1). It keeps the requests it was sent so a test can read them back.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServers implements HttpHandler {
	/** Each request as "METHOD path?query", a newline, then the body. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("metrics.example"), 80), 0);
			server.createContext("/", new StubServers());
			server.start();
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The requests whose path starts with the prefix, oldest first. */
	public static List<String> requestsTo(String prefix) {
		List<String> found = new ArrayList<String>();
		synchronized (requests) {
			for (String r : requests)
				if (r.substring(r.indexOf(' ') + 1).startsWith(prefix))
					found.add(r);
		}
		return found;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = read(exchange.getRequestBody());
		requests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + "\n" + body);

		int status = 200;
		String type = "text/html";
		String answer = "<html><body><a href=\"closead:done\">close</a></body></html>";
		try {
			if (path.equals("/ad")) {
				// House ad: a page on this server, the placement handed on as additional data.
				type = "application/json";
				JSONObject ad = new JSONObject();
				ad.put("url", "http://ads.adserver.example/newsflash/index.html");
				ad.put("additional_data", body.startsWith("placement=") ? body.split("&")[0] : "");
				answer = ad.toString();
			} else if (path.startsWith("/v1/")) {
				// Metrics: the body must be a JSON array of events.
				type = "application/json";
				new JSONArray(body);
				answer = "{}";
			} else if (path.startsWith("/reporting/")) {
				answer = "";
			}
		} catch (Exception e) {
			status = 400;
			answer = "";
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0; )
			buf.write(chunk, 0, n);
		return buf.toString("UTF-8");
	}
}
