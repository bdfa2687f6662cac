package com.ixvatro.efa.basic;

import com.ixvatro.efa.util.coords.CoordinateConverter;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A polyline in the coordinates of one map. Geographic routes name their map (AppConfig.Map_Name,
 * "MRCV" in this app: a south-pointing spherical Mercator, see {@link CoordinateConverter}), so
 * that lengths come out in metres on the ground. A route built without a map name (the 3D font
 * outlines) is a plain plane.
 */
public class Route implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mapName;
	private ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();

	public Route() {
	}

	public Route(String mapName) {
		this.mapName = mapName;
	}

	/**
	 * Appends the points of a STRING coordinate list, read from character {@code offset} of
	 * {@code coords} on. The list holds "x,y" pairs separated by spaces, e.g. "1292587,5870650
	 * 1292700,5870700", as the server sends with coordListOutputFormat=STRING and as
	 * EFAXmlSerializer.toXml(Route) writes; a pair may carry further comma-separated values (such
	 * as a level), which are ignored.
	 */
	public static void parseRoute(Route route, String coords, int offset) {
		String[] pairs = coords.substring(offset).trim().split("\\s+");
		for (String pair : pairs) {
			if (pair.length() == 0) {
				continue;
			}
			String[] values = pair.split(",");
			route.points.add(new RoutePoint(Double.parseDouble(values[0]), Double.parseDouble(values[1])));
		}
	}

	public void addPoint(float x, float y) {
		points.add(new RoutePoint(x, y));
	}

	public String getMapName() {
		return mapName;
	}

	public int getNumRoutePoints() {
		return points.size();
	}

	public RoutePoint getPoint(int index) {
		return points.get(index);
	}

	/**
	 * The live list of points.
	 */
	public ArrayList<RoutePoint> getPoints() {
		return points;
	}

	/**
	 * Length of the polyline in metres on the ground, summed segment by segment.
	 */
	public double estimateLength() {
		double length = 0;
		for (int i = 1; i < points.size(); i++) {
			length += segmentLength(i);
		}
		return length;
	}

	/**
	 * Length in metres of the segment that ends at point {@code index}.
	 */
	double segmentLength(int index) {
		RoutePoint a = points.get(index - 1);
		RoutePoint b = points.get(index);
		return CoordinateConverter.distance(a.x, a.y, b.x, b.y, mapName);
	}
}
