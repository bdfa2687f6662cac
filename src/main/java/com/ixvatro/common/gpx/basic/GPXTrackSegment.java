package com.ixvatro.common.gpx.basic;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.util.coords.CoordinateConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An unbroken run of track points (a GPX trkseg). Serializable because a recording segment is
 * broadcast as an Intent extra.
 */
public class GPXTrackSegment implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<GPXWaypoint> trackPoints = new ArrayList<GPXWaypoint>();

	public void addTrackPoint(GPXWaypoint waypoint) {
		trackPoints.add(waypoint);
	}

	/**
	 * The live list, in recording order.
	 */
	public List<GPXWaypoint> getTrackPoints() {
		return trackPoints;
	}

	/**
	 * Returns the points as a route in the coordinates of the given map, converted from WGS84.
	 */
	public Route toRoute(String mapName) {
		Route route = new Route(mapName);
		addPointsTo(route, mapName);
		return route;
	}

	void addPointsTo(Route route, String mapName) {
		for (GPXWaypoint wp : trackPoints) {
			double[] xy = CoordinateConverter.fromWGS84(wp.getLatitude(), wp.getLongitude(), mapName);
			// Added as doubles: Route.addPoint takes floats, which would round map coordinates in
			// the millions to half a metre.
			route.getPoints().add(new RoutePoint(xy[0], xy[1]));
		}
	}
}
