package com.ixvatro.efa.basic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TripTest {

	private static PartialTrip leg(int mot, float... xy) {
		PartialTrip leg = new PartialTrip();
		leg.setMot(mot);
		Route route = new Route();
		for (int i = 0; i < xy.length; i += 2) {
			route.addPoint(xy[i], xy[i + 1]);
		}
		leg.setRoute(route);
		return leg;
	}

	/**
	 * A tap on the elevation profile marks the point that far along the trip; the profile widths
	 * and the mot lengths come from the same route lengths.
	 */
	@Test
	public void measuresAlongTheLegsRoutes() {
		Trip trip = new Trip();
		trip.addPartialTrip(leg(107, 0, 0, 100, 0));
		trip.addPartialTrip(leg(100, 100, 0, 100, 50));

		assertEquals(new RoutePoint(100, 20), trip.findRoutePointFromLength(120));
		assertEquals(new RoutePoint(50, 0), trip.findRoutePointFromLength(50));
		assertEquals(new RoutePoint(0, 0), trip.findRoutePointFromLength(-5));
		assertEquals(new RoutePoint(100, 50), trip.findRoutePointFromLength(1000));
		assertEquals(150, trip.getRouteLength(), 1e-9);
		// Legs without a server distance (net paths) count with their route's length.
		assertEquals(50, trip.getPartialTrip(1).getITDistance(), 1e-3);

		Map<Integer, Double> lengths = trip.calculateMotRouteLengths();
		assertEquals(100, lengths.get(107), 1e-9);
		assertEquals(50, lengths.get(100), 1e-9);
		assertEquals(3600000, Trip.estimateDuration(14000, 107));
	}
}
