package com.ixvatro.common.gpx.basic;

import com.ixvatro.efa.basic.Route;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named GPX track made of segments. A GPX route (rte) is read as a track with one segment.
 */
public class GPXTrack implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private ArrayList<GPXTrackSegment> trackSegments = new ArrayList<GPXTrackSegment>();

	public void addTrackSegment(GPXTrackSegment segment) {
		trackSegments.add(segment);
	}

	public List<GPXTrackSegment> getTrackSegments() {
		return trackSegments;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Joins all segments into one route in the given map's coordinates. The gap between two
	 * segments becomes a straight piece of the route, so it counts towards the length.
	 */
	public Route toRoute(String mapName) {
		Route route = new Route(mapName);
		for (GPXTrackSegment segment : trackSegments) {
			segment.addPointsTo(route, mapName);
		}
		return route;
	}
}
