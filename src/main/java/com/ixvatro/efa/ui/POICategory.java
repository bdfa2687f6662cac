package com.ixvatro.efa.ui;

/**
 * A kind of place that the map can show, such as stops or points of interest, and whether the
 * user wants it shown. The map settings switch it; the map then shows the places of each visible
 * category.
 */
public class POICategory {

	private final String name;
	private final String odvType;
	private boolean visible = false;

	/**
	 * @param name shown to the user
	 * @param odvType the coordinate search's filter type for these places, e.g.
	 *                CoordRequest.TYPE_ANY_STOP
	 */
	public POICategory(String name, String odvType) {
		this.name = name;
		this.odvType = odvType;
	}

	public String getName() {
		return name;
	}

	public String getOdvType() {
		return odvType;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
