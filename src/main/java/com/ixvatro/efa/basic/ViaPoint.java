package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A via of a trip request: the point, how long to stay there in minutes, and the means of
 * transport to reach it (-1 for the request's default).
 */
public class ViaPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private Odv point;
	private int interchangeDuration = 0;
	private int mot = -1;

	public ViaPoint() {
	}

	public ViaPoint(Odv point, int interchangeDuration) {
		this.point = point;
		this.interchangeDuration = interchangeDuration;
	}

	public int getInterchangeDuration() {
		return interchangeDuration;
	}

	public void setInterchangeDuration(int interchangeDuration) {
		this.interchangeDuration = interchangeDuration;
	}

	public int getMot() {
		return mot;
	}

	public void setMot(int mot) {
		this.mot = mot;
	}

	public Odv getPoint() {
		return point;
	}

	public void setPoint(Odv point) {
		this.point = point;
	}
}
