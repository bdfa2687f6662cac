package com.ixvatro.common.map.tiles;

/**
 * The tile layout of the region's tile servers: a tile lies at
 * {@code {zoom}/{x / n}/{y / n}/{x}_{y}{extension}} under the layer's base URL, where n is the
 * number of tile columns and rows that share one directory, so that no directory grows too big.
 * Example: base ".../tiles/", n 100, zoom 9, tile 2171/1427 gives ".../tiles/9/21/14/2171_1427".
 */
public class MdvTileStorageFormatter implements ITiletStorageFormatter {

	private final String baseUrl;
	private final int tilesPerDirectory;
	private final String extension;

	/**
	 * @param baseUrl the layer's base URL, ending with "/"; null for a layer the app does not have
	 * @param extension appended to each tile's path, e.g. ".png"; null for none
	 */
	public MdvTileStorageFormatter(String baseUrl, int tilesPerDirectory, String extension) {
		this.baseUrl = baseUrl;
		this.tilesPerDirectory = tilesPerDirectory;
		this.extension = extension;
	}

	@Override
	public String getTileUrl(String key) {
		int[] tile = TileDownloader.parseKey(key);
		StringBuilder url = new StringBuilder(baseUrl);
		url.append(tile[0]).append('/').append(tile[1] / tilesPerDirectory).append('/').append(tile[2] / tilesPerDirectory);
		url.append('/').append(tile[1]).append('_').append(tile[2]);
		if (extension != null)
			url.append(extension);
		return url.toString();
	}
}
