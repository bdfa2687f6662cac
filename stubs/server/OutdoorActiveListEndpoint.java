package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * A list of the tour portal as a JSON array of {"id", name}: the categories at {@link #CATEGORIES}
 * with their "name" (see OutdoorActiveCategoriesRequest), the regions at {@link #REGIONS} with
 * their "title" (see OutdoorActiveRegionsRequest), not sorted.
 */
final class OutdoorActiveListEndpoint implements HttpHandler {

	static final String CATEGORIES = OutdoorActiveTours.BASE + "categories";
	static final String REGIONS = OutdoorActiveTours.BASE + "regions";

	private final String[][] entries;
	private final String nameField;

	private OutdoorActiveListEndpoint(String[][] entries, String nameField) {
		this.entries = entries;
		this.nameField = nameField;
	}

	static OutdoorActiveListEndpoint categories() {
		return new OutdoorActiveListEndpoint(OutdoorActiveTours.CATEGORIES, "name");
	}

	static OutdoorActiveListEndpoint regions() {
		return new OutdoorActiveListEndpoint(OutdoorActiveTours.REGIONS, "title");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		StringBuilder json = new StringBuilder("[");
		for (String[] entry : entries) {
			json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(OutdoorActiveTours.string(entry[0]))
					.append(",\"").append(nameField).append("\":").append(OutdoorActiveTours.string(entry[1])).append("}");
		}
		OutdoorActiveTours.send(exchange, json.append("]").toString());
	}
}
