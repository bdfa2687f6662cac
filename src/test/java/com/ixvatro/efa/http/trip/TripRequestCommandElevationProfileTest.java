package com.ixvatro.efa.http.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaTestSetup;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.elevation.ElevationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TripRequestCommandElevationProfileTest {

	@Test
	public void profileOfASessionTripComesWithItsImages() throws Exception {
		AppConfig.EfaConfig efa = EfaTestSetup.start();
		Trip trip = requestTrip(efa);

		TripRequestCommandElevationProfile command = new TripRequestCommandElevationProfile(trip.getSessionId(), trip.getRequestId(), trip.getResultIndex());
		command.setBaseUrl(efa.BaseUrl);
		command.setPermanentAdditionalParameterString(efa.TripRequestCommandElevationProfile_AdditionalParameters);
		// The test then expects a profile image 600 wide and an axis image 300 high.
		command.setSize(600, 300, -1, -1);
		final CountDownLatch done = new CountDownLatch(1);
		command.setListener(new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest request) {
				done.countDown();
			}

			// An abort does not count down, so it shows only as await failing after 20 seconds.
			@Override
			public void onAborted(HttpRequest request) {
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}
		});
		command.start();
		assertTrue(done.await(20, TimeUnit.SECONDS));

		ElevationData data = command.getElevationData();
		// The lengths are compared within one unit, so server rounding does not fail the test.
		assertEquals(trip.getRouteLength(), data.getLength(), 1.0);
		assertTrue(data.getMaxHeightMeters() >= data.getMinHeightMeters());
		assertNotNull(data.getElevationImage());
		assertEquals(600, data.getElevationImage().getWidth());
		assertEquals(300, data.getElevationAxis().getHeight());
	}

	private static Trip requestTrip(AppConfig.EfaConfig efa) throws InterruptedException {
		final Trip[] trip = new Trip[1];
		TripHelper helper = new TripHelper(RuntimeEnvironment.getApplication(), efa, new TripHelper.TripListenerListener() {
			@Override
			public void onNewTrip(Trip newTrip) {
				trip[0] = newTrip;
			}

			@Override
			public void onTripError(int errorCode) {
			}

			@Override
			public void onTripRequestFinished(int numTripsReceived) {
			}
		});
		Odv origin = new Odv("MRCV");
		origin.setCoords(1287000, 5871500);
		Odv destination = new Odv("MRCV");
		destination.setCoords(1293500, 5867000);
		// Unlike TripHelperTest, no user settings are passed, so the config's own trip parameters
		// apply.
		helper.requestTrips(origin, destination, null, System.currentTimeMillis(), false, null);
		// Errors are not recorded, so a failed request shows only as a null trip after about 20
		// seconds.
		for (int i = 0; i < 400 && trip[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertNotNull(trip[0]);
		return trip[0];
	}
}
