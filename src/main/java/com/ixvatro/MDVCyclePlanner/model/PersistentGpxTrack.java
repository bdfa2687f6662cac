package com.ixvatro.MDVCyclePlanner.model;

import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;

/**
 * A recorded or imported GPX track kept on the device. Its id is the time stamp (ms) it was saved
 * at.
 */
public class PersistentGpxTrack extends PersistentCycleRoute {

	private final GPXTrack gpxTrack;

	public PersistentGpxTrack(GPXTrack gpxTrack, String id) {
		this.gpxTrack = gpxTrack;
		this.id = id;
	}

	public GPXTrack getGpxTrack() {
		return gpxTrack;
	}

	@Override
	public ArrayList<RoutePoint> getRoutePoints() {
		return new ArrayList<RoutePoint>(gpxTrack.toRoute(AppConfig.getInstance().Map_Name).getPoints());
	}
}
