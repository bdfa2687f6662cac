package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The services (lines) in the user's profile, {@code /profile/Personalization/Data/Service} (see
 * EFAProfileManager.getAllMonitoredServiceLines), as OData JSON
 * {@code {"value":[{"ID":..,"ProfileID":..,"Usage":7,"ServiceID":"net:branch+id"},..]}}; a
 * {@code $filter=(Usage eq N)} keeps those of that usage (7: monitored for notifications). The
 * stand-in's profiles all monitor the same two lines of the region, S2 and S6. Credentials as
 * for ProfileEndpoint.
 */
final class ProfileServiceEndpoint implements HttpHandler {

	static final String PATH = "/profile/Personalization/Data/Service";

	private static final String[] SERVICE_IDS = { "mvv:01S2", "mvv:01S6" };
	private static final int USAGE_MONITORED = 7;
	private static final Pattern USAGE_FILTER = Pattern.compile("Usage\\s+eq\\s+(\\d+)");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String user = ProfileEndpoint.user(exchange);
		if (user == null) {
			return;
		}
		String filter = exchange.getRequestURI().getQuery();
		Matcher usage = USAGE_FILTER.matcher(filter == null ? "" : filter);
		StringBuilder json = new StringBuilder("{\"value\":[");
		if (!usage.find() || Integer.parseInt(usage.group(1)) == USAGE_MONITORED) {
			for (int i = 0; i < SERVICE_IDS.length; i++) {
				json.append(i > 0 ? "," : "").append("{\"ID\":").append(i + 1);
				json.append(",\"ProfileID\":").append(ProfileEndpoint.profileId(user));
				json.append(",\"Usage\":").append(USAGE_MONITORED);
				json.append(",\"ServiceID\":\"").append(SERVICE_IDS[i]).append("\"}");
			}
		}
		ProfileEndpoint.send(exchange, 200, json.append("]}").toString());
	}
}
