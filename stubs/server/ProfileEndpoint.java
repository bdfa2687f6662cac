package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The profile service's user profile, {@code /profile/Personalization/Data/Profile} (see
 * EFAProfileManager.checkProfile): the profiles of the user named by the request's HTTP Basic
 * credentials, as OData JSON {@code {"value":[{"ID":..,"Language":"de","Layout":"","Notification":0}]}}.
 * The app never sends the requests that would create or change a profile here, so every user who
 * signs in has one, its ID computed from the user name. A request without credentials is
 * answered 401.
 */
final class ProfileEndpoint implements HttpHandler {

	static final String PATH = "/profile/Personalization/Data/Profile";

	/**
	 * The user name of the request's Basic credentials; null when it has none, after answering
	 * it with 401.
	 */
	static String user(HttpExchange exchange) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String user = null;
		if (header != null && header.startsWith("Basic ")) {
			try {
				String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = credentials.indexOf(':');
				if (colon > 0) {
					user = credentials.substring(0, colon);
				}
			} catch (IllegalArgumentException e) {
				// not Base64: no credentials
			}
		}
		if (user == null) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"profile\"");
			send(exchange, 401, "{\"error\":\"credentials required\"}");
		}
		return user;
	}

	/** The ID of the user's profile. */
	static int profileId(String user) {
		return 1000 + Math.floorMod(user.hashCode(), 9000);
	}

	static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;odata=nometadata;charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String user = user(exchange);
		if (user != null) {
			send(exchange, 200, "{\"value\":[{\"ID\":" + profileId(user) + ",\"Language\":\"de\",\"Layout\":\"\",\"Notification\":0}]}");
		}
	}
}
