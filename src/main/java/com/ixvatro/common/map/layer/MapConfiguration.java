package com.ixvatro.common.map.layer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tile grid of a map layer in the app's map coordinates (AppConfig.Map_Name): where the grid's
 * top left corner lies, how many pixels a tile has on a side, and how many map units a pixel spans
 * at each zoom level. Columns count rightwards and rows downwards, the way y grows in the map
 * coordinates.
 *
 * The tile server describes its layer in a config file (AppConfig.Map_Layer1_ConfigFile), a
 * script that assigns one object:
 *
 * <pre>
 * var layer = {
 *   "tileSize": 256,
 *   "origin": [-20037508.34, -8037508.34],
 *   "resolutions": [19567.88, 9783.94, ...]
 * };
 * </pre>
 */
public class MapConfiguration {

	private final double originX;
	private final double originY;
	private final int tileSize;
	private final double[] resolutions;

	/**
	 * @param resolutions map units per pixel, indexed by zoom level
	 */
	public MapConfiguration(double originX, double originY, int tileSize, double[] resolutions) {
		this.originX = originX;
		this.originY = originY;
		this.tileSize = tileSize;
		this.resolutions = resolutions;
	}

	/**
	 * Reads a layer's config file (see above): the object between the script's first "{" and last
	 * "}".
	 */
	public static MapConfiguration fromConfigFile(String configFile) throws JSONException {
		JSONObject layer = new JSONObject(configFile.substring(configFile.indexOf('{'), configFile.lastIndexOf('}') + 1));
		JSONArray origin = layer.getJSONArray("origin");
		JSONArray resolutions = layer.getJSONArray("resolutions");
		double[] values = new double[resolutions.length()];
		for (int i = 0; i < values.length; i++)
			values[i] = resolutions.getDouble(i);
		return new MapConfiguration(origin.getDouble(0), origin.getDouble(1), layer.getInt("tileSize"), values);
	}

	public double getOriginX() {
		return originX;
	}

	public double getOriginY() {
		return originY;
	}

	public int getTileSize() {
		return tileSize;
	}

	/** Map units per pixel at a zoom level. */
	public double getResolution(int zoom) {
		return resolutions[zoom];
	}
}
