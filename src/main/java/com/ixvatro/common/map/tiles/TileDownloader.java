package com.ixvatro.common.map.tiles;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Fetches the tiles of one map layer, and finds the tiles that a route crosses. A tile is named by
 * its key "{zoom}_{x}_{y}" (column x from the grid's left edge, row y from its top edge), which
 * is also its file name in the tile caches.
 */
public class TileDownloader {

	private final IHttpListener listener;
	private final ITiletStorageFormatter formatter;

	public TileDownloader(IHttpListener listener, ITiletStorageFormatter formatter) {
		this.listener = listener;
		this.formatter = formatter;
	}

	/**
	 * Starts the request for one tile and returns at once; the listener hears of it on the
	 * request's thread, with the TileRequest as sender.
	 *
	 * @param flag passed on as the transfer's flag (see HttpRequest.request)
	 */
	public void requestTile(String key, boolean flag) {
		TileRequest request = new TileRequest(key, formatter.getTileUrl(key), listener);
		request.request(request.generateUrl(), flag, listener);
	}

	/** {zoom, x, y} of a key. */
	static int[] parseKey(String key) {
		String[] parts = key.split("_");
		return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) };
	}

	private static String key(int zoom, int x, int y) {
		return zoom + "_" + x + "_" + y;
	}

	/**
	 * The keys of the tiles of one zoom level that the route's line passes through: the tile of
	 * each point and every tile that a straight stretch between two points crosses. A stretch that
	 * runs exactly through a tile corner goes on diagonally and leaves the two tiles that only touch
	 * the corner out.
	 */
	public static Set<String> tilesForRoute(ArrayList<RoutePoint> points, MapConfiguration config, int zoom) {
		Set<String> tiles = new TreeSet<String>();
		double span = config.getResolution(zoom) * config.getTileSize();
		for (int i = 0; i < points.size(); i++) {
			double x1 = (points.get(i).x - config.getOriginX()) / span;
			double y1 = (points.get(i).y - config.getOriginY()) / span;
			int x = (int) Math.floor(x1);
			int y = (int) Math.floor(y1);
			tiles.add(key(zoom, x, y));
			if (i == 0)
				continue;

			// Walks from the previous point's tile to this one's, one tile border at a time; t is
			// how far along the stretch (0 to 1) the next vertical and horizontal borders lie.
			double x0 = (points.get(i - 1).x - config.getOriginX()) / span;
			double y0 = (points.get(i - 1).y - config.getOriginY()) / span;
			int cx = (int) Math.floor(x0);
			int cy = (int) Math.floor(y0);
			double dx = x1 - x0;
			double dy = y1 - y0;
			int stepX = dx > 0 ? 1 : -1;
			int stepY = dy > 0 ? 1 : -1;
			double nextX = dx == 0 ? Double.MAX_VALUE : ((dx > 0 ? cx + 1 - x0 : x0 - cx) / Math.abs(dx));
			double nextY = dy == 0 ? Double.MAX_VALUE : ((dy > 0 ? cy + 1 - y0 : y0 - cy) / Math.abs(dy));
			// Rounding must not walk past the end, so the walk takes at most the steps between the
			// two tiles.
			int steps = Math.abs(x - cx) + Math.abs(y - cy);
			while ((cx != x || cy != y) && steps-- > 0) {
				boolean alongX = cx != x && (cy == y || nextX <= nextY);
				boolean alongY = cy != y && (cx == x || nextY <= nextX);
				if (alongX) {
					cx += stepX;
					nextX += 1 / Math.abs(dx);
				}
				if (alongY) {
					cy += stepY;
					nextY += 1 / Math.abs(dy);
				}
				tiles.add(key(zoom, cx, cy));
			}
		}
		return tiles;
	}
}
