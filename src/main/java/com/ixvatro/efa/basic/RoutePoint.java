package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * One point of a route, in the coordinates of the route's map (see {@link Route}). Two points are
 * equal when both coordinates are, which is how stored trips are compared point by point.
 */
public class RoutePoint implements Serializable {

	private static final long serialVersionUID = 1L;

	public double x;
	public double y;

	public RoutePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RoutePoint)) {
			return false;
		}
		RoutePoint other = (RoutePoint) o;
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.valueOf(x).hashCode() + Double.valueOf(y).hashCode();
	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}
