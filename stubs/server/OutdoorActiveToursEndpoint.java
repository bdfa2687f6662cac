package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tour search, {@code /outdooractive/@@rrp.comm.outdooractive-tours?page=..&pageSize=..} (see
 * OutdoorActiveToursRequest): the tours no longer than maxDistance km, climbing no more than
 * maxRise m, of one of the comma-separated category ids and in one of the region ids (each filter
 * only when given), as a JSON array of one page of them; a page past the last is empty.
 */
final class OutdoorActiveToursEndpoint implements HttpHandler {

	static final String PATH = OutdoorActiveTours.BASE + "tours";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		EfaQuery query = new EfaQuery(exchange.getRequestURI());
		int maxDistance = query.getInt("maxDistance", -1);
		int maxRise = query.getInt("maxRise", -1);
		List<String> categories = ids(query.get("category"));
		List<String> regions = ids(query.get("region"));
		List<OutdoorActiveTours.Tour> found = new ArrayList<OutdoorActiveTours.Tour>();
		for (OutdoorActiveTours.Tour tour : OutdoorActiveTours.TOURS) {
			if ((maxDistance < 0 || tour.length <= maxDistance * 1000) && (maxRise < 0 || tour.ascent <= maxRise)
					&& (categories.isEmpty() || categories.contains(tour.category[0]))
					&& (regions.isEmpty() || regions.contains(tour.region[0]))) {
				found.add(tour);
			}
		}
		int pageSize = Math.max(1, query.getInt("pageSize", 20));
		int first = Math.max(0, query.getInt("page", 0)) * pageSize;
		StringBuilder json = new StringBuilder("[");
		for (int i = first; i < found.size() && i < first + pageSize; i++) {
			json.append(i > first ? "," : "").append("{").append(OutdoorActiveTours.summary(found.get(i))).append("}");
		}
		OutdoorActiveTours.send(exchange, json.append("]").toString());
	}

	private static List<String> ids(String value) {
		return value == null || value.length() == 0 ? new ArrayList<String>() : Arrays.asList(value.split(","));
	}
}
