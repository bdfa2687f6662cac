package com.ixvatro.MDVCyclePlanner.model;

import com.ixvatro.efa.basic.RoutePoint;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A route the user keeps on the device: a saved trip or a recorded GPX track. The tile manager
 * keeps the map tiles along its route points for it.
 */
public abstract class PersistentCycleRoute implements Serializable {

	protected String id;
	private boolean mapDataSaved;
	private boolean satelliteTilesSupport;
	private boolean hybridTilesSupport;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The route's points in the app's map coordinates. */
	public abstract ArrayList<RoutePoint> getRoutePoints();

	public boolean isMapDataSaved() {
		return mapDataSaved;
	}

	public boolean isSatelliteTilesSupport() {
		return satelliteTilesSupport;
	}

	public boolean isHybridTilesSupport() {
		return hybridTilesSupport;
	}

	/** Routes are the keys of the tile manager's maps, so the hash follows the id like equals does. */
	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : super.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + id;
	}
}
