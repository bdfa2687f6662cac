package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;

/**
 * The images of an elevation profile, {@code /ultralite/elevation/profile.png} and
 * {@code /ultralite/elevation/axis.png}, drawn for the profile that the query names: a trip of a
 * session ({@code sessionID=..&resultIndex=..}) or a themed route ({@code pathId=..}), at the
 * size given by width and height. The elevation answers hand out these paths.
 */
final class ElevationImageEndpoint implements HttpHandler {

	static final String PATH = "/ultralite/elevation/";
	private static final int DEFAULT_WIDTH = 1000;
	private static final int DEFAULT_HEIGHT = 300;
	private static final int DEFAULT_AXIS_WIDTH = 40;

	/**
	 * Answers an elevation request with the profile's figures and the paths of its images.
	 *
	 * @param images the query that names the profile for the image endpoint
	 * @param query the request, with the wanted image sizes
	 */
	static void answer(HttpExchange exchange, EfaElevation.Profile profile, String images, EfaQuery query) throws IOException {
		int width = query.getInt("width", DEFAULT_WIDTH);
		int height = query.getInt("height", DEFAULT_HEIGHT);
		int axisWidth = query.getInt("axisWidth", DEFAULT_AXIS_WIDTH);
		int axisHeight = query.getInt("axisHeight", height);
		EfaXml xml = new EfaXml().open("efa").open("elevation");
		xml.element("ElevationUrl", PATH + "profile.png" + images + "&width=" + width + "&height=" + height);
		xml.element("ElevationYAxisImage", PATH + "axis.png" + images + "&width=" + axisWidth + "&height=" + axisHeight);
		for (java.util.Map.Entry<String, String> figure : profile.attributes().entrySet()) {
			xml.element(figure.getKey(), figure.getValue());
		}
		xml.close("elevation").close("efa").send(exchange);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		EfaQuery query = new EfaQuery(exchange.getRequestURI());
		List<double[]> points;
		if (query.get("pathId") != null) {
			points = ElevationEndpoint.pathPoints(query.get("pathId"));
		} else {
			points = TripEndpoint.sessionTrip(query.get("sessionID"), query.getInt("resultIndex", 0));
		}
		String image = exchange.getRequestURI().getPath().substring(PATH.length());
		if (points == null || !(image.equals("profile.png") || image.equals("axis.png"))) {
			EfaXml.error(exchange, 404, "no such elevation image");
			return;
		}
		EfaElevation.Profile profile = EfaElevation.profile(points);
		int width = Math.max(1, query.getInt("width", image.equals("axis.png") ? DEFAULT_AXIS_WIDTH : DEFAULT_WIDTH));
		int height = Math.max(1, query.getInt("height", DEFAULT_HEIGHT));
		EfaXml.png(exchange, image.equals("axis.png") ? EfaElevation.axisImage(profile, width, height) : EfaElevation.profileImage(profile, width, height));
	}
}
