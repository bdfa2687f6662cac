package com.ixvatro.efa.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaTestSetup;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripHelperTest {

	private AppConfig.EfaConfig efa;

	@Before
	public void setUp() {
		efa = EfaTestSetup.start();
	}

	@Test
	public void tripRunsFromOriginToDestinationAtTheCycleSpeed() throws Exception {
		final List<Trip> trips = new ArrayList<Trip>();
		// Stays -1 until the request ends; a finish stores the trip count and an error stores its
		// code negated.
		final int[] finished = { -1 };
		TripHelper helper = new TripHelper(RuntimeEnvironment.getApplication(), efa, new TripHelper.TripListenerListener() {
			@Override
			public void onNewTrip(Trip trip) {
				trips.add(trip);
			}

			@Override
			public void onTripError(int errorCode) {
				finished[0] = -errorCode;
			}

			@Override
			public void onTripRequestFinished(int numTripsReceived) {
				finished[0] = numTripsReceived;
			}
		});
		Odv origin = point(1290100, 5872300);
		Odv destination = point(1295800, 5868900);
		long departure = 1718280000000L;
		// The user's setting overrides the config's cycleSpeed=14.
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("cycleSpeed", "20");
		helper.requestTrips(origin, destination, null, departure, false, settings);

		// Up to 400 rounds of 50 ms, about 20 seconds; idling the main looper runs the callbacks
		// that are posted there.
		for (int i = 0; i < 400 && finished[0] == -1; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(1, finished[0]);
		Trip trip = trips.get(0);
		PartialTrip ride = trip.getPartialTrip(0);
		List<RoutePoint> first = ride.getRoute().getPoints();
		List<RoutePoint> last = trip.getPartialTrip(trip.getPartialTripCount() - 1).getRoute().getPoints();
		assertEquals(new RoutePoint(1290100, 5872300), first.get(0));
		assertEquals(new RoutePoint(1295800, 5868900), last.get(last.size() - 1));
		assertEquals(107, ride.getMot());
		assertEquals(departure, trip.getRealtimeDepartureStamp());
		// 20 km/h, rounded up to whole minutes
		double minutes = trip.getRouteLength() / (20 / 3.6) / 60;
		assertEquals(Math.ceil(minutes), (trip.getRealtimeArrivalStamp() - departure) / 60000.0, 0.0);
		// The config from EfaTestSetup sets RequiresSession, and the elevation command later needs
		// this id.
		assertNotNull(trip.getSessionId());
		assertTrue(trip.getGenericAttributes().containsKey("ElevationTotalUp"));
	}

	private static Odv point(double x, double y) {
		Odv odv = new Odv("MRCV");
		odv.setName("Point");
		odv.setCoords(x, y);
		return odv;
	}
}
