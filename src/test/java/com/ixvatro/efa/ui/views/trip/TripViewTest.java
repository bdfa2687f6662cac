/*
 * Starts the MVV cycle planner activity so that its setup stores the trip categories as a global
 * value. The test then takes the third category's description builder. A TripView gets that
 * builder and a bike-and-ride trip on a worker thread. The checks read three parts of the row: the
 * bike distance, the fare and the description text.
 */
package com.ixvatro.efa.ui.views.trip;

import static com.ixvatro.MDVCyclePlanner.AppTestSupport.onWorkerThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A trip row of the bike-and-ride list, as the trip request's callback thread builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class TripViewTest {

	@Test
	public void rowBuiltOffTheUiThreadShowsBikeShareFareAndMvvDescription() throws Exception {
		final MVVCyclePlannerActivity activity = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup().get();
		// The unchecked cast assumes the value stored under "TripCategories" is a list of
		// TripCategoryMetaData. Index 2 must exist, or get throws.
		List<TripCategoryMetaData> categories = (List<TripCategoryMetaData>) GlobalDataManager.getInstance().getGlobalValue("TripCategories");
		final TripView.TripViewIndivilualizationBuilder builder = categories.get(2).getTripViewIndivilualizationBuilder();
		final Trip trip = bikeAndRideTrip();

		// Carries the view built on the worker thread back to the test thread.
		final ArrayList<TripView> result = new ArrayList<TripView>();
		onWorkerThread(new Runnable() {
			@Override
			public void run() {
				TripView view = new TripView(activity);
				view.setDescriptionBuilder(builder);
				view.setTrip(trip);
				result.add(view);
			}
		});
		TripView view = result.get(0);

		// the bike share, by the cycle planner's customizer
		assertEquals("10.0 km", ((TextView) view.findViewById(R.id.it_trip_distance)).getText().toString());
		// the fare, by the MVV ticket customizer
		TextView ticket = (TextView) view.findViewById(R.id.trip_ticket_info);
		// The expected fare comes from the ticket's own getFormattedFare, so the fare format is
		// not written into the test.
		assertEquals(View.VISIBLE, ticket.getVisibility());
		assertEquals(trip.getTickets().get(0).getFormattedFare(), ticket.getText().toString());
		// the MVV description: no elevation known, so its line is dropped; 10 km by bike give
		// 250 kcal and 4 bars, 15 km in all save 2520 - 500 = 2020 g CO2
		TextView description = (TextView) view.findViewById(R.id.trip_description);
		assertEquals(View.VISIBLE, description.getVisibility());
		String text = description.getText().toString();
		// The spaces around 4 demand a standalone 4, so a 4 that is a digit of a longer number
		// does not satisfy the check.
		assertTrue(text, text.contains("250") && text.contains(" 4 ") && text.contains("2020"));
		assertTrue(text, text.contains("\n"));
		// The text must hold a real line break and no leftover ${ placeholder or <br> tag.
		assertFalse(text, text.contains("${") || text.contains("<br>"));
	}

	private static Trip bikeAndRideTrip() {
		// The bike leg runs 2400000 ms, or 40 minutes. The train leaves 600000 ms after the bike
		// arrives and runs another 600000 ms.
		PartialTrip bike = leg(107, "Marienplatz", 1700000000000L, "Hauptbahnhof", 1700002400000L);
		bike.setITDistance(10000f);
		// no map name: plain metres
		bike.getRoute().addPoint(0f, 0f);
		// The two route points are 10000 units apart on x, the same span as the leg's 10000 m
		// ITDistance.
		bike.getRoute().addPoint(10000f, 0f);
		PartialTrip train = leg(1, "Hauptbahnhof", 1700003000000L, "Pasing", 1700003600000L);
		train.setLineName("S3");

		Trip trip = new Trip();
		trip.addPartialTrip(bike);
		trip.addPartialTrip(train);
		// 15000 m in all is 10000 m by bike plus 5000 m more.
		trip.setTotalLength(15000);
		HashMap<String, String> attributes = new HashMap<String, String>();
		// The trip's own emission reaches the description through the generic attributes map.
		attributes.put("TotalCO2Emission", "500");
		trip.setGenericAttributes(attributes);
		Ticket ticket = new Ticket();
		ticket.setKey("EINZELFAHRT");
		ticket.setFare(3.7f);
		ticket.setCurrency("EUR");
		trip.addTicket(ticket);
		return trip;
	}

	/**
	 * Builds a leg whose two ends carry only a name and a planned time, with mot passed through
	 * unchanged.
	 */
	private static PartialTrip leg(int mot, String from, long departure, String to, long arrival) {
		Odv origin = new Odv("WGS84[dd.ddddd]");
		origin.setName(from);
		origin.setPlannedTime(departure);
		Odv destination = new Odv("WGS84[dd.ddddd]");
		destination.setName(to);
		destination.setPlannedTime(arrival);
		PartialTrip leg = new PartialTrip();
		leg.setMot(mot);
		leg.setOrigin(origin);
		leg.setDestination(destination);
		return leg;
	}
}
