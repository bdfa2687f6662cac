package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The elevation of a themed route, {@code /ultralite/XML_ELEVATION_REQUEST?pathId=..}: the
 * profile of the route's line (from one place of the list to another, chosen by the id) in the
 * format of ElevationRequestResponseHandler, with the paths of its images.
 */
final class ElevationEndpoint implements HttpHandler {

	/** The line of a themed route: two places of the list, picked by the route's id. */
	static List<double[]> pathPoints(String pathId) {
		int id = Math.abs(pathId.hashCode());
		try {
			id = Integer.parseInt(pathId.trim());
		} catch (NumberFormatException e) {
			// a name: its hash picks the places
		}
		int count = EfaPlaces.PLACES.size();
		EfaPlaces.Place from = EfaPlaces.PLACES.get(id % count);
		EfaPlaces.Place to = EfaPlaces.PLACES.get((id * 7 + 3) % count);
		if (to == from) {
			to = EfaPlaces.PLACES.get((id + 1) % count);
		}
		List<double[]> points = new ArrayList<double[]>();
		points.add(new double[] { from.x, from.y });
		points.add(new double[] { to.x, to.y });
		return points;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		EfaQuery query = new EfaQuery(exchange.getRequestURI());
		String pathId = query.get("pathId");
		if (pathId == null || pathId.length() == 0) {
			EfaXml.error(exchange, 400, "pathId missing");
			return;
		}
		ElevationImageEndpoint.answer(exchange, EfaElevation.profile(pathPoints(pathId)), "?pathId=" + URLEncoder.encode(pathId, StandardCharsets.UTF_8), query);
	}
}
