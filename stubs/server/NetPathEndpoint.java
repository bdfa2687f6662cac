package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The line of a themed route, {@code /ultralite/XSLT_NETPATH_REQUEST?..&pathId=..}, as JSON in
 * the form CyclePathJSONHelper reads: its name, its points ("x,y" in MRCV, separated by spaces)
 * and one turn instruction at its start. The line is the one whose elevation the elevation
 * endpoint gives for the same id (ElevationEndpoint.pathPoints), with a point every 500 m or
 * less along it.
 */
final class NetPathEndpoint implements HttpHandler {

	static final String PATH = "/ultralite/XSLT_NETPATH_REQUEST";
	private static final double POINT_SPACING = 500;
	private static final String[] THEMES = { "River Trail", "Lakes Tour", "Castle Route", "Monastery Trail", "Beer Garden Tour", "Heath Ride" };

	/** The route's name: a theme and the places it joins. */
	static String name(String pathId) {
		List<double[]> ends = ElevationEndpoint.pathPoints(pathId);
		return THEMES[Math.abs(pathId.hashCode()) % THEMES.length] + ": " + placeAt(ends.get(0)).name + " - " + placeAt(ends.get(1)).name;
	}

	/** The route's points: its straight line, divided into stretches of POINT_SPACING or less. */
	static List<double[]> line(String pathId) {
		List<double[]> ends = ElevationEndpoint.pathPoints(pathId);
		double[] a = ends.get(0);
		double[] b = ends.get(1);
		int stretches = Math.max(1, (int) Math.ceil(EfaGeo.distance(a[0], a[1], b[0], b[1]) / POINT_SPACING));
		List<double[]> points = new ArrayList<double[]>();
		for (int i = 0; i <= stretches; i++) {
			double f = (double) i / stretches;
			points.add(new double[] { Math.round(a[0] + (b[0] - a[0]) * f), Math.round(a[1] + (b[1] - a[1]) * f) });
		}
		return points;
	}

	private static EfaPlaces.Place placeAt(double[] point) {
		for (EfaPlaces.Place place : EfaPlaces.PLACES) {
			if (place.x == point[0] && place.y == point[1]) {
				return place;
			}
		}
		throw new IllegalStateException("no place at " + point[0] + "," + point[1]);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String pathId = new EfaQuery(exchange.getRequestURI()).get("pathId");
		if (pathId == null || pathId.length() == 0) {
			EfaXml.error(exchange, 400, "pathId missing");
			return;
		}
		List<double[]> line = line(pathId);
		StringBuilder points = new StringBuilder();
		for (double[] point : line) {
			if (points.length() > 0) {
				points.append(' ');
			}
			points.append(EfaXml.number(point[0])).append(',').append(EfaXml.number(point[1]));
		}
		double[] start = line.get(0);
		double[] end = line.get(line.size() - 1);
		String id = pathId.matches("\\d+") ? pathId : string(pathId);
		String json = "{\"netPathInfo\":{\"n\":" + string(name(pathId)) + ",\"id\":" + id
				+ ",\"pathCoord\":{\"pt\":\"" + points + "\"}"
				+ ",\"pathDesc\":{\"ti\":[{\"n\":" + string(placeAt(start).name) + ",\"di\":\"STRAIGHT\",\"c\":\""
				+ EfaXml.number(start[0]) + "," + EfaXml.number(start[1]) + "\",\"dis\":"
				+ Math.round(EfaGeo.distance(start[0], start[1], end[0], end[1])) + "}]}}}";
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A JSON string. */
	private static String string(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
