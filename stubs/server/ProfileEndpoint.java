package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the profile (push notification) service, {@code /profile/Personalization/...} (see
 * EFAProfileManager). It keeps in memory, for the user named by the request's HTTP Basic
 * credentials (a request without them is answered 401), what is written to the collections
 * {@code Data/Profile}, {@code Data/Service} (the profile's lines; Usage 7: monitored for
 * notifications) and {@code Data/MobileDevice}, and answers from it in OData JSON. GET on a
 * collection lists the user's entities as {@code {"value":[..]}}, a {@code $filter=(Name eq N)}
 * keeping those whose property Name is N. POST adds the body as a new entity with its own "ID"
 * (and, but for a profile, the "ProfileID" of the user's first profile, 0 while there is none) and
 * answers it with 201. On {@code Collection(ID)}, PUT sets the body's properties and DELETE removes
 * the entity, both answered 204, or 404 if the user has no such entity.
 * {@code Registry/RegisterProfile} adds a profile from the registration's settings; the user name
 * and password in its body are not kept.
 */
final class ProfileEndpoint implements HttpHandler {

	static final String DATA = "/profile/Personalization/Data/";
	static final String REGISTER = "/profile/Personalization/Registry/RegisterProfile";

	private static final Pattern ENTITY = Pattern.compile("/Data/(Profile|Service|MobileDevice)(?:\\((\\d+)\\))?$");
	private static final Pattern FILTER = Pattern.compile("(\\w+)\\s+eq\\s+(\\w+)");

	/** The entities by user and collection, such as "user/Service". */
	private static final Map<String, List<JsonObject>> ENTITIES = new HashMap<String, List<JsonObject>>();
	private static int nextId = 1;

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

	static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;odata=nometadata;charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static List<JsonObject> entities(String user, String collection) {
		return ENTITIES.computeIfAbsent(user + "/" + collection, key -> new ArrayList<JsonObject>());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String user = user(exchange);
		if (user == null) {
			return;
		}
		String path = exchange.getRequestURI().getPath();
		Matcher entity = ENTITY.matcher(path.equals(REGISTER) ? "/Data/Profile" : path);
		if (!entity.find()) {
			send(exchange, 404, "{\"error\":\"no such collection\"}");
			return;
		}
		String method = exchange.getRequestMethod();
		synchronized (ENTITIES) {
			List<JsonObject> entities = entities(user, entity.group(1));
			if (entity.group(2) == null && method.equals("GET")) {
				Matcher filter = FILTER.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
				boolean filtered = filter.find();
				JsonArray value = new JsonArray();
				for (JsonObject each : entities) {
					if (!filtered || each.has(filter.group(1)) && each.get(filter.group(1)).getAsString().equals(filter.group(2))) {
						value.add(each);
					}
				}
				JsonObject answer = new JsonObject();
				answer.add("value", value);
				send(exchange, 200, answer.toString());
			} else if (entity.group(2) == null && method.equals("POST")) {
				JsonObject added = body(exchange);
				added.remove("Username");
				added.remove("Password");
				added.addProperty("ID", nextId++);
				if (!entity.group(1).equals("Profile")) {
					List<JsonObject> profiles = entities(user, "Profile");
					added.addProperty("ProfileID", profiles.isEmpty() ? 0 : profiles.get(0).get("ID").getAsInt());
				}
				entities.add(added);
				send(exchange, 201, added.toString());
			} else if (entity.group(2) != null && (method.equals("PUT") || method.equals("DELETE"))) {
				JsonObject found = null;
				for (JsonObject each : entities) {
					if (each.get("ID").getAsString().equals(entity.group(2))) {
						found = each;
					}
				}
				if (found == null) {
					send(exchange, 404, "{\"error\":\"no such entity\"}");
					return;
				}
				if (method.equals("DELETE")) {
					entities.remove(found);
				} else {
					for (Map.Entry<String, JsonElement> property : body(exchange).entrySet()) {
						found.add(property.getKey(), property.getValue());
					}
				}
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			} else {
				send(exchange, 405, "{\"error\":\"method not allowed here\"}");
			}
		}
	}

	private static JsonObject body(HttpExchange exchange) throws IOException {
		try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}
}
