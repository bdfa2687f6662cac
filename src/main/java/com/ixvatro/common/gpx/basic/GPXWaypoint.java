package com.ixvatro.common.gpx.basic;

import java.io.Serializable;

/**
 * One GPX point in WGS84 degrees. The altitude is NaN until an elevation is known, so a point
 * recorded without one is neither written with an invented height nor counted as 0 m by callers
 * that look for the lowest and highest point.
 */
public class GPXWaypoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private double latitude;
	private double longitude;
	private double altitude = Double.NaN;

	public GPXWaypoint(double lat, double lon) {
		this.latitude = lat;
		this.longitude = lon;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
}
