/*
 * Robolectric tests for the saved-trip list adapters. saved() wraps a one-leg trip whose origin
 * and destination carry names in a PersistentTrip. The tests add these to an adapter and call
 * getView directly, with no ListView, to read the rows. Each row label is expected as origin name,
 * " - ", destination name.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.MDVCyclePlanner.model.TripMetaData;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentTripListAdapterTest {

	/**
	 * The names go on the Odvs because the row label is built from them. Mode 107 and the 2300 m
	 * distance are the same for every saved trip.
	 */
	private static PersistentTrip saved(String from, String to) {
		Odv origin = new Odv("MRCV");
		origin.setName(from);
		Odv destination = new Odv("MRCV");
		destination.setName(to);
		PartialTrip leg = new PartialTrip();
		leg.setMot(107);
		leg.setOrigin(origin);
		leg.setDestination(destination);
		leg.setITDistance(2300f);
		Trip trip = new Trip();
		trip.addPartialTrip(leg);
		PersistentTrip saved = new PersistentTrip();
		saved.setTrip(trip);
		return saved;
	}

	/**
	 * Each saved trip is a row that shows it, also when a row is reused for another trip, and a
	 * tap on a row reaches the list's listener.
	 */
	@Test
	public void savedTripsAreShownAsRows() {
		AppConfig.init(new CyclePlannerConfig() {
		});
		// The click counter is an array so the anonymous listener can increment it; captured
		// locals must be effectively final.
		final int[] clicks = new int[1];
		PersistentTripListAdapter adapter = new PersistentTripListAdapter(RuntimeEnvironment.getApplication(), 0,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						clicks[0]++;
					}
				}, null);
		PersistentTrip first = saved("Marienplatz", "Odeonsplatz");
		PersistentTrip second = saved("Pasing", "Giesing");
		adapter.add(first);
		adapter.add(second);

		// A null convertView makes the adapter create a new row for position 0.
		PersistentTripView row = (PersistentTripView) adapter.getView(0, null, null);
		assertSame(first, row.getPersistentTrip());
		assertEquals("Marienplatz - Odeonsplatz", ((TextView) row.findViewById(R.id.persistent_trip_label)).getText().toString());
		// Passing the first row back as convertView for position 1 must return that same view,
		// rebound to the second trip. The label then switches from "Marienplatz - Odeonsplatz" to
		// "Pasing - Giesing".
		assertSame(row, adapter.getView(1, row, null));
		assertSame(second, row.getPersistentTrip());
		assertEquals("Pasing - Giesing", ((TextView) row.findViewById(R.id.persistent_trip_label)).getText().toString());
		// A click on the reused row must reach the listener handed to the adapter exactly once.
		row.performClick();
		assertEquals(1, clicks[0]);
	}

	/**
	 * My trips lists a saved trip whose metadata has no themed-route flag as a plain trip.
	 */
	@Test
	public void aSavedTripWithoutTheThemedRouteFlagIsListed() {
		AppConfig.init(new CyclePlannerConfig() {
		});
		PersistentTrip trip = saved("Marienplatz", "Odeonsplatz");
		TripMetaData metaData = new TripMetaData();
		// The metadata holds only "TILES_SAVED" and no themed-route entry. The row must still be
		// built, with the plain label.
		metaData.set("TILES_SAVED", true);
		trip.setMetaData(metaData);
		PersistentCycleRouteListAdapter adapter = new PersistentCycleRouteListAdapter(RuntimeEnvironment.getApplication(), 0, null, null);
		adapter.add(trip);

		View row = adapter.getView(0, null, null);
		assertEquals("Marienplatz - Odeonsplatz", ((TextView) row.findViewById(R.id.persistent_trip_label)).getText().toString());
	}
}
