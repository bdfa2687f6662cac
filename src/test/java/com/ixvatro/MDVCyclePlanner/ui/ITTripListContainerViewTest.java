/*
 * Robolectric tests for the trip list views. Each test builds one-leg bike trips with bikeTrip and
 * adds them to a list. It then drains the main looper, so anything the list queued has run, and
 * inspects the rows in the list's container. Every test first installs a fresh CyclePlannerConfig
 * through AppConfig.init, before any view is made.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.trip.TripView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ITTripListContainerViewTest {

	/**
	 * Builds a trip with a single leg of mode 107. Its origin and destination are bare Odvs for
	 * "MRCV" with no name or coordinates, so only the distance differs between trips. The distance
	 * is in metres: the rows show 2300 as "2.3 km".
	 */
	private static Trip bikeTrip(float distance) {
		PartialTrip leg = new PartialTrip();
		leg.setMot(107);
		leg.setOrigin(new Odv("MRCV"));
		leg.setDestination(new Odv("MRCV"));
		leg.setITDistance(distance);
		Trip trip = new Trip();
		trip.addPartialTrip(leg);
		return trip;
	}

	/**
	 * Each added trip becomes a row, in the order added, and a tap on a row selects its trip.
	 */
	@Test
	public void addedTripsAreShownAsRows() {
		AppConfig.init(new CyclePlannerConfig() {
		});
		ITTripListContainerView list = new ITTripListContainerView(RuntimeEnvironment.getApplication());
		// A one-element array lets the anonymous listener record the trip it gets, because locals
		// captured by an inner class must be effectively final.
		final Trip[] selected = new Trip[1];
		list.setSelectionListener(new TripListContainerView.TripSelector() {
			@Override
			public void onTripSelected(Trip trip, TripView.TripViewIndivilualizationBuilder descriptionBuilder) {
				selected[0] = trip;
			}
		});
		Trip first = bikeTrip(2300f);
		Trip second = bikeTrip(5000f);
		list.addTrip(first);
		list.addTrip(second);
		// Until the main looper is idled, queued work has not run and the container may not hold
		// the rows yet.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, list.container.getChildCount());
		ITTripView row = (ITTripView) list.container.getChildAt(0);
		assertSame(first, row.getTrip());
		// Worked value: 2300 m / 1000 = 2.3, written with one decimal and the unit.
		assertEquals("2.3 km", ((TextView) row.findViewById(R.id.it_trip_distance)).getText().toString());
		assertSame(second, ((ITTripView) list.container.getChildAt(1)).getTrip());
		// Clicking the second row must hand the listener that row's trip, not the first one, so
		// each row is tied to its own trip.
		list.container.getChildAt(1).performClick();
		assertSame(second, selected[0]);
	}

	/**
	 * A new search resets the list and adds its trips at once: they are the list's trips.
	 */
	@Test
	public void tripsAddedRightAfterAResetAreTheListsTrips() {
		AppConfig.init(new CyclePlannerConfig() {
		});
		TripListContainerView list = new TripListContainerView(RuntimeEnvironment.getApplication());
		list.addTrip(bikeTrip(5000f), true);
		// The reset and the second add both happen before the looper is drained. Once queued work
		// runs, only the trip added after the reset may be left.
		list.reset();
		Trip trip = bikeTrip(2300f);
		list.addTrip(trip, true);
		shadowOf(Looper.getMainLooper()).idle();

		// Count, trip at index 0, isEmpty and the shown row must all agree: exactly one trip, the
		// 2300 m one.
		assertEquals(1, list.getTripCount());
		assertSame(trip, list.getTrip(0));
		assertFalse(list.isEmpty());
		assertSame(trip, ((ITTripView) list.container.getChildAt(0)).getTrip());
	}

	/**
	 * A trip without legs, which an IT row accepts, is shown with no length.
	 */
	@Test
	public void aTripWithoutLegsIsShown() {
		AppConfig.init(new CyclePlannerConfig() {
		});
		ITTripListContainerView list = new ITTripListContainerView(RuntimeEnvironment.getApplication());
		// A Trip with no partial trips has no distance to add up. The row is still created and
		// shows "0 km" instead of failing.
		list.addTrip(new Trip());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("0 km", ((TextView) list.container.getChildAt(0).findViewById(R.id.it_trip_distance)).getText().toString());
	}
}
