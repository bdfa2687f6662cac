package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * The details of a tour, {@code /outdooractive/@@rrp.comm.outdooractive-tour?id=..} (see
 * OutdoorActiveTourDetailsRequest): the tour with its texts, pictures and GPX track; an unknown id
 * is answered with 404.
 */
final class OutdoorActiveTourEndpoint implements HttpHandler {

	static final String PATH = OutdoorActiveTours.BASE + "tour";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		OutdoorActiveTours.Tour tour = OutdoorActiveTours.byId(new EfaQuery(exchange.getRequestURI()).get("id"));
		if (tour == null) {
			EfaXml.error(exchange, 404, "no such tour");
			return;
		}
		OutdoorActiveTours.send(exchange, OutdoorActiveTours.details(tour));
	}
}
