/*
 * Keeps each key's value in memory by request path, so values vanish when the server stops, unlike
 * Riak, which persists them.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Riak server, for tests and tries: Riak's GET, PUT and DELETE of a key, kept in memory.
 */
public class RiakStandIn {

	public static HttpServer start(int port) throws IOException {
		final Map<String, byte[]> valuesByPath = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/buckets/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				byte[] value = valuesByPath.get(path);
				if(exchange.getRequestMethod().equals("PUT")) {
					valuesByPath.put(path, exchange.getRequestBody().readAllBytes());
					exchange.sendResponseHeaders(204, -1);
				} else if(exchange.getRequestMethod().equals("DELETE")) {
					valuesByPath.remove(path);
					exchange.sendResponseHeaders(204, -1);
				} else if(value != null) {
					exchange.sendResponseHeaders(200, value.length);
					exchange.getResponseBody().write(value);
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
