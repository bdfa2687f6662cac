package com.ixvatro.efa.util.coords;

/**
 * Converts between WGS84 degrees and the map coordinate systems named by a map name, and measures
 * distances in metres.
 * <p>
 * "MRCV" (AppConfig.Map_Name of this app, and the coordOutputFormat asked of the server) is a
 * spherical Mercator projection on a sphere of radius {@link #EARTH_RADIUS} whose y axis points
 * south: {@code x = R * lon}, {@code y = MRCV_Y_OFFSET - R * ln(tan(pi/4 + lat/2))} (angles in
 * radians). The app's initial map point 1292587/5870650 lies in the centre of Munich under this
 * reading, and map units are metres only at the equator: a metre on the ground is 1/cos(lat)
 * units, so lengths are always measured through {@link #distance}.
 * <p>
 * Map names starting with "WGS84" (such as "WGS84[dd.ddddd]") carry longitude as x and latitude
 * as y in degrees. Any other name, and none, is taken as a plane measured in metres.
 */
public class CoordinateConverter {

	public static final double EARTH_RADIUS = 6378137.0;
	public static final double MRCV_Y_OFFSET = 12000000.0;

	/**
	 * Returns {x, y} in the given map's coordinates.
	 */
	public static double[] fromWGS84(double latitude, double longitude, String mapName) {
		if (isMercator(mapName)) {
			double x = EARTH_RADIUS * Math.toRadians(longitude);
			double y = MRCV_Y_OFFSET - EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
			return new double[]{x, y};
		}
		if (isWGS84(mapName)) {
			return new double[]{longitude, latitude};
		}
		throw new IllegalArgumentException("No conversion from WGS84 to map " + mapName);
	}

	/**
	 * Returns {latitude, longitude} in degrees for a point of the given map.
	 */
	public static double[] toWGS84(double x, double y, String mapName) {
		if (isMercator(mapName)) {
			double lat = 2 * Math.atan(Math.exp((MRCV_Y_OFFSET - y) / EARTH_RADIUS)) - Math.PI / 2;
			return new double[]{Math.toDegrees(lat), Math.toDegrees(x / EARTH_RADIUS)};
		}
		if (isWGS84(mapName)) {
			return new double[]{y, x};
		}
		throw new IllegalArgumentException("No conversion from map " + mapName + " to WGS84");
	}

	/**
	 * Great-circle distance in metres between two points of the given map (plain Euclidean distance
	 * for a plane).
	 */
	public static double distance(double x1, double y1, double x2, double y2, String mapName) {
		if (!isMercator(mapName) && !isWGS84(mapName)) {
			return Math.hypot(x2 - x1, y2 - y1);
		}
		double[] a = toWGS84(x1, y1, mapName);
		double[] b = toWGS84(x2, y2, mapName);
		double lat1 = Math.toRadians(a[0]);
		double lat2 = Math.toRadians(b[0]);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	private static boolean isMercator(String mapName) {
		return "MRCV".equals(mapName);
	}

	private static boolean isWGS84(String mapName) {
		return mapName != null && mapName.startsWith("WGS84");
	}
}
