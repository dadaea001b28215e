package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the social networks' sign-in endpoints, for tests and tries: a GET on any path answers who its
 * access_token's user is, from a table of access tokens and user ids, and refuses any other token.
 */
public class SocialNetworkStandIn {

	public static HttpServer start(int port, String usersFile) throws IOException {
		final Properties userIdByAccessToken = new Properties();
		try(FileReader users = new FileReader(usersFile)) {
			userIdByAccessToken.load(users);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String accessToken = String.valueOf(exchange.getRequestURI().getRawQuery()).replaceFirst("^(.*&)?access_token=([^&]*).*$", "$2");
				String userId = userIdByAccessToken.getProperty(URLDecoder.decode(accessToken, StandardCharsets.UTF_8));
				byte[] body = (userId == null ? "{\"error\":\"invalid access token\"}" : "{\"id\":\"" + userId + "\"}").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(userId == null ? 400 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
