package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A departure of a line from a stop, as announced to the rider.
 */
public class Departure implements Serializable {

	private static final long serialVersionUID = 1L;

	private Odv departurePoint;
	private int mot;
	private String lineName;

	public Departure(Odv departurePoint, int mot, String lineName) {
		this.departurePoint = departurePoint;
		this.mot = mot;
		this.lineName = lineName;
	}

	public Odv getDeparturePoint() {
		return departurePoint;
	}

	public String getLineName() {
		return lineName;
	}

	public int getMot() {
		return mot;
	}
}
