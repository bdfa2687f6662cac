package server;

/**
 * Map coordinates of the region's server as the app uses them ("MRCV": spherical Mercator on a
 * sphere of radius 6378137 m with the y axis pointing south, y = 12000000 - R ln tan(pi/4 +
 * lat/2)) and distances on the ground in metres.
 */
final class EfaGeo {

	static final String MAP = "MRCV";
	private static final double R = 6378137.0;
	private static final double Y_OFFSET = 12000000.0;

	private EfaGeo() {
	}

	/** {x, y} in MRCV. */
	static double[] fromWgs84(double lat, double lon) {
		return new double[] { R * Math.toRadians(lon),
				Y_OFFSET - R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) };
	}

	/** {lat, lon} in degrees. */
	static double[] toWgs84(double x, double y) {
		double lat = 2 * Math.atan(Math.exp((Y_OFFSET - y) / R)) - Math.PI / 2;
		return new double[] { Math.toDegrees(lat), Math.toDegrees(x / R) };
	}

	/** Great-circle distance in metres between two MRCV points. */
	static double distance(double x1, double y1, double x2, double y2) {
		double[] a = toWgs84(x1, y1);
		double[] b = toWgs84(x2, y2);
		double lat1 = Math.toRadians(a[0]);
		double lat2 = Math.toRadians(b[0]);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * R * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}
}
