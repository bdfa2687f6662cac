package com.ixvatro.efa.basic;

import static org.junit.Assert.assertEquals;

import com.ixvatro.efa.util.coords.CoordinateConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	/**
	 * Net paths and stored trips hand their STRING point lists to parseRoute.
	 */
	@Test
	public void parsesTheStringCoordinateList() {
		Route route = new Route("MRCV");
		Route.parseRoute(route, "1292587,5870650 1292700.5,5870700,0 1292800,5870800", 0);

		assertEquals(3, route.getNumRoutePoints());
		assertEquals(new RoutePoint(1292700.5, 5870700), route.getPoint(1));
	}

	/**
	 * Lengths shown in km (covered distance, GPX tracks) are metres on the ground, not map units.
	 */
	@Test
	public void estimatesTheLengthOnTheGround() {
		double[] a = CoordinateConverter.fromWGS84(48.1372, 11.5755, "MRCV");
		double[] b = CoordinateConverter.fromWGS84(48.1462, 11.5755, "MRCV");
		Route route = new Route("MRCV");
		Route.parseRoute(route, a[0] + "," + a[1] + " " + b[0] + "," + b[1], 0);

		// 0.009 degrees of latitude on the Mercator sphere, while the map distance is 1.5 times that.
		assertEquals(1001.9, route.estimateLength(), 0.5);
		assertEquals(1502, Math.abs(b[1] - a[1]), 2);
	}
}
