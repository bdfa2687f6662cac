/*
 * Builds a bike trip with one leg and one turn instruction, and turns it into views on a worker
 * thread with TripEventView.generateFromTrip. A turn row is then made by hand from the first child
 * event of the start. With a CyclePlannerConfig installed, the checks cover the distance and
 * action texts of the start, arrival and turn rows, and the hidden date.
 */
package com.ixvatro.efa.ui.views.trip;

import static com.ixvatro.MDVCyclePlanner.AppTestSupport.onWorkerThread;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The trip details list its steps with views that a worker thread builds from the trip.
 */
@RunWith(RobolectricTestRunner.class)
public class TripEventViewTest {

	@Test
	public void stepsOfABikeTripAreBuiltOnAWorkerThreadAndReadAsSentences() throws Exception {
		// AppConfig.init installs the cycle planner configuration before any view is built, and
		// the texts asserted below depend on it.
		AppConfig.init(new CyclePlannerConfig() {
		});
		final Context context = RuntimeEnvironment.getApplication();
		final Trip trip = bikeTrip();

		// Holds the views made on the worker thread so that the test thread can read them once
		// onWorkerThread has returned.
		final ArrayList<ArrayList<TripEventView>> result = new ArrayList<ArrayList<TripEventView>>();
		onWorkerThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<TripEventView> views = TripEventView.generateFromTrip(context, trip);
				// The details overlay builds the turn rows itself, on the same thread.
				TripEventView turn = new TripEventView(context);
				turn.setTripEvent(views.get(0).getTripEvent().getChildEvents().get(0));
				turn.setIsMajorEvent(false);
				views.add(turn);
				result.add(views);
			}
		});

		ArrayList<TripEventView> views = result.get(0);
		// start and arrival of the one leg; the turn is a child of the start
		assertEquals(3, views.size());
		TripEventView start = views.get(0);
		// The leg's ITDistance of 2300 metres is shown in kilometres, while the turn's 400 stays
		// in metres.
		assertEquals("For 2.3 km", start.getDistance().getText().toString());
		assertEquals("cycle from Marienplatz", start.getActionName().getText().toString());
		// the cycle planner drops the clock time of bike steps
		assertEquals(View.GONE, start.getDate().getVisibility());
		TripEventView arrival = views.get(1);
		// The arrival row gets an empty distance text.
		assertEquals("", arrival.getDistance().getText().toString());
		assertEquals("You have reached Odeonsplatz", arrival.getActionName().getText().toString());
		TripEventView turn = views.get(2);
		assertEquals("For 400 m", turn.getDistance().getText().toString());
		assertEquals("turn into Theatinerstraße", turn.getActionName().getText().toString());
	}

	private static Trip bikeTrip() {
		// The two planned times are 600000 ms, or ten minutes, apart.
		Odv origin = new Odv("WGS84[dd.ddddd]");
		origin.setName("Marienplatz");
		origin.setPlannedTime(1700000000000L);
		Odv destination = new Odv("WGS84[dd.ddddd]");
		destination.setName("Odeonsplatz");
		destination.setPlannedTime(1700000600000L);

		TurnInstruction turn = new TurnInstruction();
		turn.setAction("RIGHT");
		turn.setLocationName("Theatinerstraße");
		turn.setDistance(400);

		PartialTrip leg = new PartialTrip();
		leg.setMot(107);
		leg.setOrigin(origin);
		leg.setDestination(destination);
		leg.setITDistance(2300f);
		leg.getTurnInstructions().add(turn);

		Trip trip = new Trip();
		trip.addPartialTrip(leg);
		return trip;
	}
}
