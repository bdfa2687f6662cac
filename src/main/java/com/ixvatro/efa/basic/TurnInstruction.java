package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A turn along an individual-transport leg: the direction code (e.g. "LEFT"), the street turned
 * into, the point in map coordinates and the distance in metres ridden from there on (-1 when
 * unknown).
 */
public class TurnInstruction implements Serializable {

	private static final long serialVersionUID = 1L;

	private String locationName = null;
	private String action = null;
	private float x;
	private float y;
	private int distance = -1;
	private HashMap<String, String> attributes = new HashMap<String, String>();

	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * The live attribute map.
	 */
	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public double getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}
}
