package com.ixvatro.common.map.tiles;

/**
 * Knows where a tile server keeps the tiles of a layer: it turns a tile key (see
 * {@link TileDownloader#tilesForRoute}) into the URL of the tile.
 */
public interface ITiletStorageFormatter {

	String getTileUrl(String key);
}
