package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.ViaPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A stored connection request: origin, destination and the vias in between, each a ViaPoint so
 * that stay durations and means of transport are kept with the point.
 */
public class Connection implements Serializable {

	private static final long serialVersionUID = 1L;

	private ViaPoint origin;
	private ViaPoint destination;
	private ArrayList<ViaPoint> vias = new ArrayList<ViaPoint>();

	public ViaPoint getDestinationAsViaPoint() {
		return destination;
	}

	public void setDestination(ViaPoint destination) {
		this.destination = destination;
	}

	public ViaPoint getOriginAsViaPoint() {
		return origin;
	}

	public void setOrigin(ViaPoint origin) {
		this.origin = origin;
	}

	/**
	 * The live list of vias, in order.
	 */
	public List<ViaPoint> getVias() {
		return vias;
	}
}
