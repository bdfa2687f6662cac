package com.ixvatro.common.gpx.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.List;

/**
 * One GPX document: its tracks and the name of the file it belongs to.
 */
public class GPX {

	private String filename;
	private ArrayList<GPXTrack> tracks = new ArrayList<GPXTrack>();

	public void addTrack(GPXTrack track) {
		tracks.add(track);
	}

	public List<GPXTrack> getTracks() {
		return tracks;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Turns every track with points into a trip of one partial trip that follows the track, in the
	 * app's map coordinates, from an origin at its first point to a destination at its last. The
	 * track name becomes the trip label. The route's length is given as the leg's and the trip's
	 * distance, as a server would give them, since the trip views read those. The partial trip
	 * keeps the default MOT; callers set the one they mean.
	 */
	public List<Trip> toTrips() {
		String mapName = AppConfig.getInstance().Map_Name;
		ArrayList<Trip> trips = new ArrayList<Trip>();
		for (GPXTrack track : tracks) {
			Route route = track.toRoute(mapName);
			if (route.getNumRoutePoints() == 0) {
				continue;
			}

			PartialTrip partialTrip = new PartialTrip();
			partialTrip.setOrigin(createOdv(route, 0, mapName));
			partialTrip.setDestination(createOdv(route, route.getNumRoutePoints() - 1, mapName));
			partialTrip.setRoute(route);
			double length = route.estimateLength();
			partialTrip.setITDistance((float) length);

			Trip trip = new Trip();
			trip.addPartialTrip(partialTrip);
			trip.setLabel(track.getName());
			trip.setTotalLength(length);
			trips.add(trip);
		}
		return trips;
	}

	private Odv createOdv(Route route, int index, String mapName) {
		Odv odv = new Odv(mapName);
		// A GPX point is no stop, so it has no id; it must still be non-null because stored trips
		// are compared by their origin and destination ids.
		odv.setID("");
		odv.setCoords(route.getPoint(index).x, route.getPoint(index).y);
		return odv;
	}
}
