package com.ixvatro.common.map.layer;

/**
 * One layer of tiles that the map can show, such as the street map or the satellite images.
 */
public class TiledLayer {

	private final String mapType;

	/**
	 * @param mapType the layer's kind: "map", "sat" or "hyb"; a string resource "map_type_" + it
	 * names it to the user
	 */
	public TiledLayer(String mapType) {
		this.mapType = mapType;
	}

	public String getMapType() {
		return mapType;
	}
}
