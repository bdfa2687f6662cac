package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * The tour portal's regions, {@code /outdooractive/@@rrp.comm.outdooractive-regions}: a JSON array
 * of {"id", "title"} (see OutdoorActiveRegionsRequest), not sorted.
 */
final class OutdoorActiveRegionsEndpoint implements HttpHandler {

	static final String PATH = OutdoorActiveTours.BASE + "regions";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		StringBuilder json = new StringBuilder("[");
		for (String[] region : OutdoorActiveTours.REGIONS) {
			json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(OutdoorActiveTours.string(region[0]))
					.append(",\"title\":").append(OutdoorActiveTours.string(region[1])).append("}");
		}
		OutdoorActiveTours.send(exchange, json.append("]").toString());
	}
}
