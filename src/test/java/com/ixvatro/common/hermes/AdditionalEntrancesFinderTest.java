package com.ixvatro.common.hermes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.EfaTestSetup;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.util.coords.CoordinateConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entrances near a trip event: found by a coordinate search, kept when they lie by the route
 * points at and just before the event.
 */
@RunWith(RobolectricTestRunner.class)
public class AdditionalEntrancesFinderTest {

	/** Marienplatz of the stand-in's place list, in whole map units as the server sends it. */
	private static final double[] MARIENPLATZ = CoordinateConverter.fromWGS84(48.13736, 11.57549, "MRCV");

	private List<RoutePoint> routePoints;
	private TripEvent arrival;

	@Before
	public void setUp() {
		EfaTestSetup.start();
		ContextProvider.getInstance().setContext(RuntimeEnvironment.getApplication());
		// A ride northwards (y grows southwards; 1.5 map units make a metre here) to a door 9 m
		// south-west of the stop: route points 30 m, 30 m and 15 m apart.
		double x = Math.round(MARIENPLATZ[0]) - 6, y = Math.round(MARIENPLATZ[1]) + 12;
		PartialTrip leg = new PartialTrip();
		leg.setMot(107);
		leg.getRoute().getPoints().addAll(Arrays.asList(new RoutePoint(x + 9, y + 135), new RoutePoint(x + 6, y + 90), new RoutePoint(x + 3, y + 22), new RoutePoint(x, y)));
		leg.setOrigin(odv(x + 9, y + 135));
		leg.setDestination(odv(x, y));
		Trip trip = new Trip();
		trip.addPartialTrip(leg);
		routePoints = leg.getRoute().getPoints();
		ArrayList<TripEvent> events = TripEvent.generateFromTrip(trip, true);
		arrival = events.get(events.size() - 1);
	}

	private static Odv odv(double x, double y) {
		Odv odv = new Odv("MRCV");
		odv.setCoords(x, y);
		return odv;
	}

	@Test
	public void entranceNearTheEventIsAddedFromTheServersAnswer() throws Exception {
		new AdditionalEntrancesFinder(routePoints).findEntrancesForTripEvent(arrival.getLocation(), arrival);
		for (int i = 0; i < 100 && arrival.getEntrances().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}

		assertEquals(1, arrival.getEntrances().size());
		assertEquals(Math.round(MARIENPLATZ[0]), arrival.getEntrances().get(0).getCoordX(), 0);
		assertEquals(Math.round(MARIENPLATZ[1]), arrival.getEntrances().get(0).getCoordY(), 0);
	}

	/** The event's route point and the two before it count; points further back do not. */
	@Test
	public void entrancesAreMatchedAgainstTheThreeRoutePointsUpToTheEvent() {
		Odv byTheSecondBefore = odv(routePoints.get(1).x + 7, routePoints.get(1).y);
		Odv byTheThirdBefore = odv(routePoints.get(0).x + 7, routePoints.get(0).y);

		new AdditionalEntrancesFinder(routePoints).setFoundEntrances(Arrays.asList(byTheSecondBefore, byTheThirdBefore), arrival);

		assertEquals(1, arrival.getEntrances().size());
		assertEquals(byTheSecondBefore.getCoordX(), arrival.getEntrances().get(0).getCoordX(), 0);
		assertEquals(byTheSecondBefore.getCoordY(), arrival.getEntrances().get(0).getCoordY(), 0);
	}

	/** The event's own place, when the search finds it too, is no additional entrance. */
	@Test
	public void theEventsOwnPlaceIsNotAddedAsEntrance() {
		Odv place = odv(arrival.getLocation().getCoordX(), arrival.getLocation().getCoordY());
		// Also within reach of the route point before the event.
		assertTrue(place.distanceTo((float) routePoints.get(2).x, (float) routePoints.get(2).y) < 20);

		new AdditionalEntrancesFinder(routePoints).setFoundEntrances(Arrays.asList(place), arrival);

		assertTrue(arrival.getEntrances().isEmpty());
	}
}
