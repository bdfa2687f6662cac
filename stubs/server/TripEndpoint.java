/*
 * Planned trips are kept in memory only as their point lists, in sessions named "S1", "S2" and so
 * on from a counter that never reuses a number. The sessions sit in an insertion-ordered map that
 * drops the oldest session once more than MAX_SESSIONS are held. An elevationProfile command
 * naming a dropped or unknown session, or a result index outside the list, is answered with 404.
 * Both creating and looking up a session go through static synchronized methods, so they share one
 * lock on the class.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The trip request, {@code /ultralite/XML_TRIP_REQUEST2} (see TripHelper for its parameters):
 * plans trips with EfaTrips and answers them in the format of TripResponseHandler. With
 * sessionID=0 the trips are kept in a new session, so that the follow-up command
 * {@code command=elevationProfile&sessionID=..&resultIndex=..&width=..&height=..} can answer a
 * trip's elevation profile (format of ElevationRequestResponseHandler) with the paths of its
 * images (ElevationImageEndpoint).
 */
final class TripEndpoint implements HttpHandler {

	private static final int MAX_SESSIONS = 50;
	private static final Map<String, List<List<double[]>>> SESSIONS = new LinkedHashMap<String, List<List<double[]>>>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, List<List<double[]>>> eldest) {
			return size() > MAX_SESSIONS;
		}
	};
	private static int sessionCount = 0;

	/** The points of a trip of a session, or null when the session or trip is unknown. */
	static synchronized List<double[]> sessionTrip(String sessionId, int resultIndex) {
		List<List<double[]>> trips = SESSIONS.get(sessionId);
		return trips == null || resultIndex < 0 || resultIndex >= trips.size() ? null : trips.get(resultIndex);
	}

	private static synchronized String newSession(List<List<double[]>> trips) {
		String id = "S" + (++sessionCount);
		SESSIONS.put(id, trips);
		return id;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		EfaQuery query = new EfaQuery(exchange.getRequestURI());
		if ("elevationProfile".equals(query.get("command"))) {
			elevationProfile(exchange, query);
			return;
		}
		EfaTrips.Request request = new EfaTrips.Request();
		request.origin = point(query, "origin");
		request.destination = point(query, "destination");
		if (request.origin == null || request.destination == null) {
			EfaXml.error(exchange, 400, "origin or destination not found");
			return;
		}
		for (int i = 1; query.get("name_via" + i) != null; i++) {
			EfaTrips.Stop via = point(query, "via" + i);
			if (via == null) {
				EfaXml.error(exchange, 400, "via " + i + " not found");
				return;
			}
			request.vias.add(via);
			request.dwellMinutes.add(query.getInt("dwellTime_via" + i, 0));
		}
		request.viaSequence = "sequence".equals(query.get("viaCalculation"));
		request.arrival = "arr".equals(query.get("itdTripDateTimeDepArr"));
		request.time = time(query);
		request.cycleSpeed = query.getDouble("cycleSpeed", 14);
		request.publicTransport = query.isTrue("rrpOnlyPTMacro") || query.isTrue("rrpBRMacro");
		request.bikeOnPublicTransport = query.isTrue("rrpBikeOnPTMacro");
		request.co2 = query.isTrue("calculateCO2");
		request.cycleMode = query.get("cycle_mode");
		request.maxTrips = query.getInt("calcNumberOfTrips", -1);

		List<EfaTrips.Trip> trips = EfaTrips.plan(request);
		String sessionId = null;
		if ("0".equals(query.get("sessionID"))) {
			List<List<double[]>> points = new ArrayList<List<double[]>>();
			for (EfaTrips.Trip trip : trips) {
				points.add(trip.points());
			}
			sessionId = newSession(points);
		}
		EfaXml xml = new EfaXml().open("efa").open("ts");
		for (int i = 0; i < trips.size(); i++) {
			write(xml, trips.get(i), sessionId, i);
		}
		xml.close("ts").close("efa").send(exchange);
	}

	/**
	 * A point of the request: by id or name of the place list ("any"), or a coordinate
	 * "x:y:MAP:name" whose name, when empty, is that of the nearest place.
	 */
	private static EfaTrips.Stop point(EfaQuery query, String suffix) {
		String name = query.get("name_" + suffix);
		if (name == null) {
			return null;
		}
		if ("coord".equals(query.get("type_" + suffix))) {
			double[] xy = EfaQuery.parseCoord(name);
			if (xy == null) {
				return null;
			}
			String[] parts = name.split(":", 4);
			EfaPlaces.Place nearest = EfaPlaces.near(xy[0], xy[1], Double.MAX_VALUE).get(0).place;
			EfaTrips.Stop stop = new EfaTrips.Stop();
			stop.name = parts.length > 3 && parts[3].length() > 0 ? parts[3] : nearest.name;
			stop.type = "coord";
			stop.town = nearest.town;
			stop.townId = nearest.townId;
			stop.x = xy[0];
			stop.y = xy[1];
			return stop;
		}
		EfaPlaces.Place place = EfaPlaces.byId(name);
		if (place == null) {
			List<EfaPlaces.Match> matches = EfaPlaces.byName(name);
			place = matches.isEmpty() ? null : matches.get(0).place;
		}
		return place == null ? null : EfaTrips.Stop.of(place);
	}

	/** The requested time, to the minute; now when none is given. */
	private static long time(EfaQuery query) {
		long time = System.currentTimeMillis();
		String date = query.get("itdDate");
		String clock = query.get("itdTime");
		if (date != null && clock != null) {
			try {
				time = new SimpleDateFormat("yyyyMMddHHmm").parse(date + clock).getTime();
			} catch (ParseException e) {
				// keep now
			}
		}
		return time / 60000L * 60000L;
	}

	private static void write(EfaXml xml, EfaTrips.Trip trip, String sessionId, int index) {
		xml.open("tp");
		if (sessionId != null) {
			xml.element("sid", sessionId).element("rid", "1");
		}
		xml.element("ix", index).element("len", EfaXml.number(trip.length()));
		xml.attributes(trip.attributes);
		xml.open("ls");
		for (EfaTrips.Leg leg : trip.legs) {
			xml.open("l").element("mot", leg.mot).element("dis", EfaXml.number(leg.distance)).element("realtime", 0);
			xml.open("ps");
			point(xml, leg.from);
			point(xml, leg.to);
			xml.close("ps");
			xml.open("m").element("n", leg.lineName).element("nu", leg.lineNumber).element("ty", leg.mot);
			xml.element("des", leg.lineDestination).close("m");
			xml.element("mt", EfaGeo.MAP);
			StringBuilder coords = new StringBuilder();
			for (double[] p : leg.points) {
				coords.append(coords.length() > 0 ? " " : "").append(EfaXml.number(p[0])).append(',').append(EfaXml.number(p[1]));
			}
			xml.element("pt", coords);
			if (!leg.passed.isEmpty()) {
				xml.open("pss");
				for (EfaTrips.Stop stop : leg.passed) {
					point(xml, stop);
				}
				xml.close("pss");
			}
			if (!leg.turns.isEmpty()) {
				xml.open("ti");
				for (EfaTrips.Turn turn : leg.turns) {
					xml.open("i").element("di", turn.direction).element("n", turn.name).element("ds", turn.distance);
					xml.element("c", EfaXml.number(turn.x) + "," + EfaXml.number(turn.y)).close("i");
				}
				xml.close("ti");
			}
			xml.attributes(leg.attributes);
			tickets(xml, leg.tickets);
			xml.close("l");
		}
		xml.close("ls");
		if (!trip.vias.isEmpty()) {
			xml.open("vias");
			for (Iterator<Integer> it = trip.vias.iterator(); it.hasNext();) {
				xml.element("v", it.next());
			}
			xml.close("vias");
		}
		tickets(xml, trip.tickets);
		xml.close("tp");
	}

	/** The tickets of a trip or leg; nothing when there are none. */
	private static void tickets(EfaXml xml, List<EfaTrips.Ticket> tickets) {
		if (!tickets.isEmpty()) {
			xml.open("tcs");
			for (EfaTrips.Ticket ticket : tickets) {
				xml.open("tc").element("n", ticket.key).element("fa", Float.toString(ticket.fare)).element("cur", "EUR");
				if (ticket.units > 0) {
					xml.element("u", ticket.units).element("un", "Zonen");
				}
				xml.close("tc");
			}
			xml.close("tcs");
		}
	}

	private static void point(EfaXml xml, EfaTrips.Stop stop) {
		xml.point(stop.id, stop.name, stop.type, stop.town, stop.townId, stop.x, stop.y, 0, stop.time);
	}

	private static void elevationProfile(HttpExchange exchange, EfaQuery query) throws IOException {
		String sessionId = query.get("sessionID");
		int resultIndex = query.getInt("resultIndex", 0);
		List<double[]> points = sessionTrip(sessionId, resultIndex);
		if (points == null) {
			EfaXml.error(exchange, 404, "no trip " + resultIndex + " in session " + sessionId);
			return;
		}
		String images = "?sessionID=" + sessionId + "&resultIndex=" + resultIndex;
		ElevationImageEndpoint.answer(exchange, EfaElevation.profile(points), images, query);
	}
}
