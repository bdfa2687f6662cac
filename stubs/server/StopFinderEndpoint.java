package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;

/**
 * The stop finder, {@code /ultralite/XML_STOPFINDER_REQUEST} (see StopFinderRequest): places of
 * the list whose names fit name_sf (type_sf=any), or that lie within radius_sf metres of the
 * coordinate name_sf = "x:y:MAP:" (type_sf=coord), best first, at most max_sf of them; answered
 * as {@code <efa><sf><p>...</p>...</sf></efa>}.
 */
final class StopFinderEndpoint implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		EfaQuery query = new EfaQuery(exchange.getRequestURI());
		String name = query.get("name_sf", "");
		List<EfaPlaces.Match> matches;
		if ("coord".equals(query.get("type_sf"))) {
			double[] xy = CoordEndpoint.mapPoint(name);
			if (xy == null) {
				EfaXml.error(exchange, 400, "bad coordinate " + name);
				return;
			}
			matches = EfaPlaces.near(xy[0], xy[1], query.getDouble("radius_sf", 1000));
		} else {
			matches = EfaPlaces.byName(name);
		}
		int max = query.getInt("max_sf", -1);
		EfaXml xml = new EfaXml().open("efa").open("sf");
		for (int i = 0; i < matches.size() && (max < 0 || i < max); i++) {
			xml.point(matches.get(i).place, matches.get(i).quality, 0);
		}
		xml.close("sf").close("efa").send(exchange);
	}
}
