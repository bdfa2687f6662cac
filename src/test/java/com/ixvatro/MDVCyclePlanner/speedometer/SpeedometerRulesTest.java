/*
 * Tests what SpeedometerService and single tiles compute, without the overlay. The service is
 * created and bound directly, and it is fed fixes through SpeedometerTest.fix, so its results
 * appear as broadcasts recorded by the shadow application. Tiles are built on the activity and
 * activated, so they take fixes or broadcasts and show their values in itemValue. The compass is
 * fed sensor events directly.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import static com.ixvatro.MDVCyclePlanner.speedometer.SpeedometerTest.fix;
import static com.ixvatro.MDVCyclePlanner.speedometer.SpeedometerTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;

import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * What the service and the tiles compute from fixes and sensor values.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedometerRulesTest {

	private Application app;
	private MVVCyclePlannerActivity activity;
	/**
	 * Created and bound here, not by the activity, so that each test controls it alone.
	 */
	private ServiceController<SpeedometerService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The app's config: map coordinates and the geoid separator (46.51 m).
		activity = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup().get();
		service = Robolectric.buildService(SpeedometerService.class).create();
		// Binding with onBind stands in for the bind done by the activity; tearDown ends it with
		// onUnbind.
		service.get().onBind(new Intent(app, SpeedometerService.class));
	}

	@After
	public void tearDown() {
		service.get().onUnbind(new Intent(app, SpeedometerService.class));
	}

	@Test
	public void averageSpeedIsTheTruncatedMeanOfMovingFixes() {
		fix(48.1370, 11.5750, 5.9f, 520);
		fix(48.1371, 11.5750, 0.2f, 520);
		// 5.9, 0.2, 6.12 and 6.12 m/s are 21.24, 0.72, 22.03 and 22.03 km/h. Leaving out the 0.72
		// km/h fix as standing still, the mean is about 21.8, which shows as 21.
		fix(48.1372, 11.5750, 6.12f, 520);
		fix(48.1373, 11.5750, 6.12f, 520);
		// 21, 22 and 22 km/h; standing still adds neither a speed nor a point.
		assertEquals(21, last("ACTION_NEW_AVERAGE_SPEED_CALCULATED").getIntExtra("SPEEDOMETER_AVERAGE_SPEED", -1));
		GPXTrackSegment segment = (GPXTrackSegment) last(SpeedometerOverlay.ACTION_NEW_CURRENT_GPX_TRACK_SEGMENT_UPDATED).getSerializableExtra("CURRENT_GPX_TRACK_SEGMENT");
		// Three points: the standing fix is not added to the track segment either.
		assertEquals(3, segment.getTrackPoints().size());
	}

	@Test
	public void theRideIsBroadcastToTheAppAlone() {
		fix(48.1370, 11.5750, 5f, 520);
		fix(48.1371, 11.5750, 5f, 523);
		// The reset is what sends ACTION_LAST_SERVICE_RESET_CHANGED; without it, the last of the
		// checked actions would have no intent.
		service.get().reset();
		for (String action : new String[]{SpeedometerOverlay.ACTION_NEW_CURRENT_GPX_TRACK_SEGMENT_UPDATED, "ACTION_NEW_AVERAGE_SPEED_CALCULATED",
				"ACTION_NEW_MAX_SPEED_CALCULATED", "ACTION_NEW_COVERED_DISTANCE_CALCULATED", "ACTION_NEW_ELEVATION_UP_METERS_CALCULATED", "ACTION_LAST_SERVICE_RESET_CHANGED"})
			assertEquals(action, app.getPackageName(), last(action).getPackage());
	}

	@Test
	public void elevationUpAndDownAreSummedApart() {
		SpeedometerItemElevationUp up = new SpeedometerItemElevationUp(activity);
		SpeedometerItemElevationDown down = new SpeedometerItemElevationDown(activity);
		up.setActive(true);
		down.setActive(true);
		// A first altitude of 0 is no altitude.
		for (double altitude : new double[]{0, 100, 103, 101, 104})
			fix(48.1370, 11.5750, 5f, altitude);
		// The first altitude, 0, is skipped. From 100: +3 to 103, −2 to 101, +3 to 104. That gives
		// 6 m up and 2 m down.
		assertEquals("6 m", up.itemValue.getText().toString());
		assertEquals("2 m", down.itemValue.getText().toString());
	}

	@Test
	public void heightAboveSeaLevelIsTheGpsAltitudeLessTheGeoidSeparator() {
		SpeedometerItemMASL masl = new SpeedometerItemMASL(activity);
		masl.setActive(true);
		fix(48.1370, 11.5750, 5f, 350.7);
		// 350.7 − 46.51 = 304.19, shown as "304 m"; an altitude of 0 counts as none and shows "---
		// m".
		assertEquals("304 m", masl.itemValue.getText().toString());
		fix(48.1370, 11.5750, 5f, 0);
		assertEquals("--- m", masl.itemValue.getText().toString());
		masl.setActive(false);
	}

	@Test
	public void compassNamesTheSectorAroundTheHeading() {
		SpeedometerItemCompass compass = new SpeedometerItemCompass(activity);
		// Sectors of 22.5° centred on each name: 350° falls within N (348.75°–11.25°), 20° within
		// NNO (11.25°–33.75°), 90° is O and 260° lies within W (258.75°–281.25°).
		assertEquals("N", heading(compass, 350));
		assertEquals("NNO", heading(compass, 20));
		assertEquals("O", heading(compass, 90));
		assertEquals("W", heading(compass, 260));
	}

	@Test
	public void pastTimeCountsFromTheLastReset() {
		SpeedometerItemPastTime pastTime = new SpeedometerItemPastTime(activity);
		pastTime.setActive(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The service answers with the time it was created at, a moment ago.
		assertTrue(pastTime.itemValue.getText().toString().startsWith("00:00:0"));
		// 3,725,000 ms is 3725 s, that is 1 h 2 min 5 s.
		app.sendBroadcast(new Intent(SpeedometerItemPastTime.ACTION_LAST_SERVICE_RESET_CHANGED).putExtra("LAST_RESET", System.currentTimeMillis() - 3725000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("01:02:05", pastTime.itemValue.getText().toString());
		pastTime.setActive(false);
	}

	/** Shows the heading of a phone lying flat whose magnetic field points that many degrees off north. */
	private static String heading(SpeedometerItemCompass compass, double degrees) {
		double rad = Math.toRadians(degrees);
		// Gravity along z means the phone lies flat with its screen up.
		compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 9.81f}).build());
		compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
				.setValues(new float[]{(float) (-20 * Math.sin(rad)), (float) (20 * Math.cos(rad)), -40}).build());
		return compass.itemValue.getText().toString();
	}

	private Intent last(String action) {
		Intent found = null;
		// Broadcasts are kept in the order they were sent, so the loop keeps the latest one with
		// that action, or null if there is none.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}
}
