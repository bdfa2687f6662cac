/*
 * Tests GlobalDataManager's location listeners using Robolectric's LocationManager shadow and
 * main-looper clock. A listener started with a timeout gets TIMEOUT through onUpdatesStopped if no
 * fix arrives in time, and is then dropped. A fix becomes a current_position Odv in the configured
 * map's coordinates, is stored as the current one and is delivered only once. setUp grants the
 * location permissions and sets the context and map name before any listener starts.
 */
package com.ixvatro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.util.coords.CoordinateConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GlobalDataManagerTest {

	/**
	 * Odvs and errors are collected in arrival order, so the size and the first element show what
	 * came and in which sequence.
	 */
	private final ArrayList<Object> received = new ArrayList<Object>();

	private final GlobalDataManager.CurrentOdvListener listener = new GlobalDataManager.CurrentOdvListener() {
		@Override
		public void onNewCurrentOdv(Odv currentOdv) {
			received.add(currentOdv);
		}

		@Override
		public void onUpdatesStopped(LocationErrors error) {
			received.add(error);
		}
	};

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ContextProvider.getInstance().setContext(app);
		AppConfig config = new AppConfig();
		// The same map name is used at 851 to compute the expected coordinates.
		config.Map_Name = "MRCV";
		AppConfig.init(config);
	}

	@Test
	public void listenerWithoutFixTimesOutAndIsRemoved() {
		final ArrayList<Object> endless = new ArrayList<Object>();
		GlobalDataManager.CurrentOdvListener speedometer = new GlobalDataManager.CurrentOdvListener() {
			@Override
			public void onNewCurrentOdv(Odv currentOdv) {
				endless.add(currentOdv);
			}

			@Override
			public void onUpdatesStopped(LocationErrors error) {
				endless.add(error);
			}
		};
		// Two listeners run at once: one that never times out and one with a 5000 ms timeout.
		GlobalDataManager.getInstance().startLocationListeners(speedometer, Long.MAX_VALUE);
		GlobalDataManager.getInstance().startLocationListeners(listener, 5000);
		// Advances the main looper's clock exactly to the second listener's timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(1, received.size());
		assertSame(GlobalDataManager.CurrentOdvListener.LocationErrors.TIMEOUT, received.get(0));
		// The untimed listener got neither a timeout nor a fix.
		assertEquals(0, endless.size());

		// Long.MAX_VALUE means no timeout, and the timed-out listener gets no more fixes.
		simulateFix(48.137, 11.575);
		assertEquals(1, received.size());
		assertEquals(1, endless.size());
		// Removing the listener keeps it from staying registered on the shared instance after the
		// test.
		GlobalDataManager.getInstance().removeLocationListener(speedometer);
	}

	@Test
	public void fixBecomesCurrentPositionOdvInMapCoordinates() {
		GlobalDataManager.getInstance().startLocationListeners(listener, 5000);
		Location fix = simulateFix(48.137, 11.575);

		Odv odv = (Odv) received.get(0);
		double[] expected = CoordinateConverter.fromWGS84(48.137, 11.575, "MRCV");
		assertEquals("current_position", odv.getType());
		assertEquals(expected[0], odv.getCoordX(), 0.01);
		assertEquals(expected[1], odv.getCoordY(), 0.01);
		// assertSame: the Odv handed to the listener is the very object getCurrentOdv returns.
		assertSame(odv, GlobalDataManager.getInstance().getCurrentOdv());
		// A delta of 0 requires the stored location's latitude to be unchanged.
		assertEquals(fix.getLatitude(), GlobalDataManager.getInstance().getCurrentLocation().getLatitude(), 0);

		// The listener waited for one position: no later fix and no timeout reach it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		simulateFix(48.2, 11.6);
		assertEquals(1, received.size());
	}

	/**
	 * Builds a GPS fix with both timestamps set to now, feeds it through the shadow
	 * LocationManager and idles the main looper so delivery completes before returning.
	 */
	private Location simulateFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		return location;
	}
}
