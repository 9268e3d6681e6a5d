/*
 * Stand-in for the web hosts that RunzLink fetches from (radio and news lists, play pages, weather
 * and stock pages, streams): one loopback HTTP server, set as the JVM's http proxy so every URL
 * stays as the code has it. A request for http://HOST/PATH?QUERY is served from the file
 * stubs/www/HOST/PATH?QUERY, or DIR/HOST/PATH?QUERY with -Dwww=DIR; a missing file gets 404.
 */
package www.jchyun.com.RunzLink;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebStandIn implements HttpHandler {
	private static WebStandIn instance = null;

	/** Each request as "URL" or "URL 404", in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final File root = new File(System.getProperty("www", "stubs/www"));

	public static synchronized WebStandIn start() throws IOException {
		if (instance == null) {
			instance = new WebStandIn();
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", instance);
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
		return instance;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String query = uri.getRawQuery();
		String target = host + uri.getRawPath() + (query != null ? "?" + query : "");
		File file = new File(root, target);
		String url = "http://" + target;
		if (file.isFile()) {
			byte[] body = Files.readAllBytes(file.toPath());
			requests.add(url);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} else {
			requests.add(url + " 404");
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}
}
