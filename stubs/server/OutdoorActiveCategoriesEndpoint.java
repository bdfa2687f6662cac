package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * The tour portal's categories, {@code /outdooractive/@@rrp.comm.outdooractive-categories}: a JSON
 * array of {"id", "name"} (see OutdoorActiveCategoriesRequest).
 */
final class OutdoorActiveCategoriesEndpoint implements HttpHandler {

	static final String PATH = OutdoorActiveTours.BASE + "categories";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		StringBuilder json = new StringBuilder("[");
		for (String[] category : OutdoorActiveTours.CATEGORIES) {
			json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(OutdoorActiveTours.string(category[0]))
					.append(",\"name\":").append(OutdoorActiveTours.string(category[1])).append("}");
		}
		OutdoorActiveTours.send(exchange, json.append("]").toString());
	}
}
