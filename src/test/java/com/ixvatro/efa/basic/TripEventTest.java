/*
 * Builds a two-leg trip and checks the events that TripEvent.generateFromTrip derives from it. The
 * first leg is a bike ride with two turn instructions on a four-point route, and the second is a
 * train to the airport. The test checks the top-level order, times, line name, tickets, successor
 * links and route point indices. It runs first with turn instructions nested as child events of
 * the ride's start, and then with them listed inline.
 */
package com.ixvatro.efa.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TripEventTest {

	private static Odv point(String name, double x, double y, long planned) {
		Odv odv = new Odv("MRCV");
		odv.setName(name);
		odv.setCoords(x, y);
		odv.setPlannedTime(planned);
		return odv;
	}

	private static TurnInstruction turn(String direction, float x, float y) {
		TurnInstruction ti = new TurnInstruction();
		ti.setAction(direction);
		ti.setLocationName("Hauptstr.");
		ti.setX(x);
		ti.setY(y);
		ti.setDistance(120);
		return ti;
	}

	/**
	 * Shared texts, trip details and ticket lists walk the events of a ride to the station and a
	 * train onwards.
	 */
	@Test
	public void eventsOfABikeAndTrainTrip() {
		Calendar departure = Calendar.getInstance();
		// Calendar.set leaves the milliseconds from getInstance untouched, which does no harm
		// because getTime is expected in minutes of the day: 8 * 60 + 15 = 495.
		departure.set(2024, Calendar.MAY, 2, 8, 15, 0);
		long t = departure.getTimeInMillis();
		Odv home = point("Home", 0, 0, t);
		Odv station = point("Station", 200, 0, t + 600000);

		PartialTrip ride = new PartialTrip();
		// With mot 107 the expected first event is CYCLING_START, so this leg counts as a ride.
		ride.setMot(107);
		ride.setOrigin(home);
		ride.setDestination(station);
		Route route = new Route("MRCV");
		// Four points with indices 0 to 3; the RIGHT turn at (101, 99) is expected at index 2, the
		// point (100, 100) next to it.
		Route.parseRoute(route, "0,0 100,0 100,100 200,0", 0);
		ride.setRoute(route);
		ride.getTurnInstructions().add(turn("LEFT", 100, 0));
		ride.getTurnInstructions().add(turn("RIGHT", 101, 99));

		PartialTrip train = new PartialTrip();
		train.setMot(1);
		// A copy keeps the train's origin a separate object from the ride's destination, though
		// the two compare equal.
		train.setOrigin(station.copy());
		train.setDestination(point("Airport", 9000, 0, t + 2400000));
		train.getLine().setName("S1");
		train.getLine().setDestination("Airport");
		train.getTickets().add(new Ticket());

		Trip trip = new Trip();
		trip.addPartialTrip(ride);
		trip.addPartialTrip(train);

		ArrayList<TripEvent> events = TripEvent.generateFromTrip(trip, false);
		// Without inline guidance there are four events: start the ride, arrive at the station,
		// enter S1, reach the airport.
		assertEquals(4, events.size());
		assertEquals(TripEvent.Action.CYCLING_START, events.get(0).getAction());
		assertEquals(8 * 60 + 15, events.get(0).getTime());
		assertEquals(TripEvent.Action.CYCLING_ARRIVE, events.get(1).getAction());
		TripEvent enter = events.get(2);
		assertEquals(TripEvent.Action.ENTER_VEHICLE, enter.getAction());
		assertEquals("S1", enter.getDisplayLineName());
		assertEquals(1, enter.getTickets().size());
		assertSame(events.get(3), enter.getSuccessor());
		assertEquals(TripEvent.Action.REACHED_DESTINATION, events.get(3).getAction());
		// Index 4 is one past the ride's last route point, index 3; the train leg has no route of
		// its own.
		assertEquals(4, events.get(3).getRoutePointIndex());

		ArrayList<TripEvent> turns = events.get(0).getChildEvents();
		assertEquals(2, turns.size());
		assertTrue(turns.get(1).isTurnInstruction());
		assertEquals("RIGHT", turns.get(1).getActionName());
		// Turn instructions carry no time of their own, so -1 is expected.
		assertEquals(-1, turns.get(1).getTime());
		assertEquals(2, turns.get(1).getRoutePointIndex());
		// The last turn of the ride leads straight to the ride's arrival event.
		assertSame(events.get(1), turns.get(1).getSuccessor());

		ArrayList<TripEvent> guidance = TripEvent.generateFromTrip(trip, true);
		// With guidance on, the two turns sit inline after the start: 4 + 2 = 6, LEFT first.
		assertEquals(6, guidance.size());
		assertEquals("LEFT", guidance.get(1).getActionName());
	}
}
