package com.ixvatro.common.map.tiles;

import static org.junit.Assert.assertEquals;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.efa.basic.RoutePoint;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

public class TileDownloaderTest {

	/** Tiles of 100 map units at zoom 1, 200 at zoom 0, the grid's corner at 0/0. */
	private static final MapConfiguration GRID = new MapConfiguration(0, 0, 10, new double[] { 20, 10 });

	private static ArrayList<RoutePoint> route(double... xy) {
		ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();
		for (int i = 0; i < xy.length; i += 2)
			points.add(new RoutePoint(xy[i], xy[i + 1]));
		return points;
	}

	@Test
	public void aRouteTakesTheTilesItsLinePassesThroughAtThatZoomLevel() {
		// along a row, then down a column
		assertEquals(new TreeSet<String>(Arrays.asList("1_0_0", "1_1_0", "1_2_0", "1_3_0", "1_3_1", "1_3_2")),
				TileDownloader.tilesForRoute(route(50, 50, 350, 50, 350, 250), GRID, 1));
		// a slant stretch takes each tile it crosses, one going through a corner only the diagonal one
		assertEquals(new TreeSet<String>(Arrays.asList("1_0_0", "1_1_0", "1_1_1", "1_2_1")),
				TileDownloader.tilesForRoute(route(10, 40, 290, 180), GRID, 1));
		assertEquals(new TreeSet<String>(Arrays.asList("1_0_0", "1_1_1")), TileDownloader.tilesForRoute(route(50, 50, 150, 150), GRID, 1));
		assertEquals(new TreeSet<String>(Arrays.asList("0_0_0", "0_1_0")), TileDownloader.tilesForRoute(route(50, 50, 350, 50), GRID, 0));
	}
}
