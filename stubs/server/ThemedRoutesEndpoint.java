package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The list of themed routes, {@code /themedroutes/changelog.xml}, in the form
 * ThemedRoutesResponseHandler reads: per route its id, when its content and its line last
 * changed, and the name of its thumbnail (served by ThumbnailEndpoint). Its lines and profiles
 * come from the net path and elevation endpoints by the same id.
 * The region's list is {@link #ROUTES}; a test asks for another with {@code routes=3,6} (these
 * ids only) and {@code changed=6} (these routes changed at the time of the request, rounded up to
 * the second, so that a copy the app loaded before counts as older).
 */
final class ThemedRoutesEndpoint implements HttpHandler {

	static final String PATH = "/themedroutes/changelog.xml";
	static final List<String> ROUTES = Arrays.asList("3", "6", "9", "11");
	private static final String ROUTE_CHANGED = "2024-04-01 08:00:00 +0200";
	private static final String CONTENT_CHANGED = "2024-05-01 12:00:00 +0200";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		EfaQuery query = new EfaQuery(exchange.getRequestURI());
		List<String> routes = query.get("routes") != null ? Arrays.asList(query.get("routes").split(",")) : ROUTES;
		List<String> changed = Arrays.asList(query.get("changed", "").split(","));
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(new Date((System.currentTimeMillis() / 1000 + 1) * 1000));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><themedRoutes>");
		for (String id : routes) {
			boolean isChanged = changed.contains(id);
			xml.append("<record><routeID>").append(id).append("</routeID>");
			xml.append("<lastContentChange>").append(isChanged ? now : CONTENT_CHANGED).append("</lastContentChange>");
			xml.append("<lastRouteChange>").append(isChanged ? now : ROUTE_CHANGED).append("</lastRouteChange>");
			xml.append("<image>").append(ThumbnailEndpoint.name(id)).append("</image></record>");
		}
		byte[] body = xml.append("</themedRoutes>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
