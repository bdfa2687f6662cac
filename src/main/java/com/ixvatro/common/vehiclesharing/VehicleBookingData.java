package com.ixvatro.common.vehiclesharing;

import com.ixvatro.efa.basic.Odv;

/**
 * A booking of the vehicle at a place: the vehicle as the routing server describes it, and the
 * time it is wanted for. Times are ms since the epoch; 0 means from now on, for as long as the
 * provider allows.
 */
public class VehicleBookingData {

	private final Odv odv;
	private long timeFrom = 0;
	private long timeTo = 0;

	public VehicleBookingData(Odv odv) {
		this.odv = odv;
	}

	public Odv getOdv() {
		return odv;
	}

	public long getTimeFrom() {
		return timeFrom;
	}

	public void setTimeFrom(long timeFrom) {
		this.timeFrom = timeFrom;
	}

	public long getTimeTo() {
		return timeTo;
	}

	public void setTimeTo(long timeTo) {
		this.timeTo = timeTo;
	}
}
