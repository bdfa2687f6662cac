/*
 * Tests the speedometer as the user runs it. The menu opens a SpeedometerOverlay, and the activity
 * binds the SpeedometerService named in the manifest. Fixes go in through the shadow
 * LocationManager and compass readings through the shadow SensorManager. Values are read back from
 * the visible tiles, and the tiles' dialogs are driven by clicking inside the latest dialog. Every
 * overlay opened is remembered, so tearDown can deactivate its tiles before the service is
 * stopped. fix and idle are package-level, so SpeedometerRulesTest reuses them.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The speedometer as the user runs it: from the menu, fed location fixes and sensor events, with
 * its dialogs. The service is the manifest's, bound by the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedometerTest {

	private Application app;
	private MVVCyclePlannerActivity activity;
	/**
	 * Every overlay opened in a test, so tearDown can release the tiles of those that stayed
	 * attached.
	 */
	private final ArrayList<SpeedometerOverlay> opened = new ArrayList<SpeedometerOverlay>();

	@Before
	public void setUp() {
		// Robolectric then creates and binds the service named in the manifest, as Android does.
		System.setProperty("robolectric.bindRealServices", "true");
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are registered, so that the compass tile finds a default accelerometer and
		// magnetometer.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		activity = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Tiles and service listen to the process-wide GlobalDataManager, which outlives the test.
		// A closed speedometer has let go of them already.
		for (SpeedometerOverlay speedometer : opened)
			if (speedometer.isAttachedToWindow())
				for (SpeedometerItem item : speedometer.getVisibleItems())
					item.setActive(false);
		// Runs after the tiles are released; the idle lets the stop and the unbinding finish
		// before the property is cleared.
		activity.stopSpeedometerService();
		idle();
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void menuOpensTheSpeedometerAndBindsItsService() {
		SpeedometerOverlay speedometer = open();
		assertEquals(activity.getString(R.string.overlay_speedometer), activity.getTitle());
		// A new speedometer shows these four tiles, in this order.
		assertEquals(Arrays.asList("Current speed", "Average speed", "Maximum speed", "Covered distance"), descriptions(speedometer));
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// Opening both binds and starts the service, so that it can outlive the overlay.
		assertEquals(SpeedometerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void fixesShowSpeedsAndCoveredDistance() {
		SpeedometerOverlay speedometer = open();
		fix(48.1370, 11.5750, 5.5f, 520);
		fix(48.1380, 11.5750, 7.0f, 523);
		// 19.8 and 25.2 km/h, truncated; 0.001 degrees of latitude.
		assertEquals(Arrays.asList("25 km/h", "22 km/h", "25 km/h", "111 m"), values(speedometer));
	}

	@Test
	public void replacedAddedAndDeletedTilesAreRemembered() {
		SpeedometerOverlay speedometer = open();
		// A long press replaces the average speed; in edit mode a tap offers to delete the maximum.
		speedometer.getVisibleItems().get(1).performLongClick();
		pick("Direction");
		// After the long press the overlay is in edit mode, so this tap opens a delete question,
		// which OK confirms.
		speedometer.getVisibleItems().get(2).performClick();
		click(R.id.dialog_options_buttonbar_ok_button);
		speedometer.findViewById(R.id.speedometer_add_button).performClick();
		pick("Elevation up");
		speedometer.findViewById(R.id.speedometer_finished_editing_button).performClick();
		ArrayList<String> layout = descriptions(speedometer);
		assertEquals(Arrays.asList("Current speed", "Direction", "Covered distance", "Elevation up"), layout);

		// The compass reads both sensors: flat, with the field pointing ahead, the phone faces north.
		sensorEvent(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
		sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
		assertEquals("N", values(speedometer).get(1));

		// Closing asks whether to keep recording; OK keeps it, and reopening must show the edited
		// layout again.
		activity.onBackPressed();
		idle();
		click(R.id.dialog_options_buttonbar_ok_button);
		assertEquals(layout, descriptions(open()));
	}

	@Test
	public void savedRideIsListedInMyTrips() {
		SpeedometerOverlay speedometer = open();
		fix(48.1370, 11.5750, 5.5f, 520);
		fix(48.1380, 11.5750, 7.0f, 523);
		// Two points were recorded, enough to be saved.
		speedometer.findViewById(R.id.speedometer_save_to_gpx_button).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_save_to_gpx_description)).setText("Evening ride");
		click(R.id.dialog_options_buttonbar_ok_button);
		idle();

		shadowOf(activity).clickMenuItem(R.id.menu_my_trips);
		idle();
		ListView list = (ListView) activity.findViewById(R.id.persistent_trips_list_view);
		assertEquals(1, list.getAdapter().getCount());
		PersistentGpxTrack track = (PersistentGpxTrack) list.getAdapter().getItem(0);
		assertEquals("Evening ride", track.getGpxTrack().getName());
		// The saved track keeps both fixes as points in its first segment.
		assertEquals(2, track.getGpxTrack().getTrackSegments().get(0).getTrackPoints().size());
	}

	@Test
	public void rideOfOnePointIsTooShortToSave() {
		SpeedometerOverlay speedometer = open();
		fix(48.1370, 11.5750, 5.5f, 520);
		speedometer.findViewById(R.id.speedometer_save_to_gpx_button).performClick();
		// A single point gets a toast instead of the save dialog.
		assertEquals(activity.getString(R.string.speedometer_route_to_short), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void closingAsksWhetherTheRideIsStillRecorded() {
		open();
		activity.onBackPressed();
		idle();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.speedometer_close_speedometer_overlay_dialog_title),
				((TextView) ask.findViewById(com.ixvatro.common.R.id.custom_dialog_designer_title)).getText().toString());
		// "Yes" keeps it: the closed speedometer's service goes on taking fixes.
		click(R.id.dialog_options_buttonbar_ok_button);
		fix(48.1370, 11.5750, 5.5f, 520);
		// The kept service still computes from the next fix, so exactly one max-speed broadcast
		// has been sent.
		assertEquals(1, broadcasts(SpeedometerItemMaxSpeed.ACTION_NEW_MAX_SPEED_CALCULATED));

		open();
		activity.onBackPressed();
		idle();
		// Cancel stops recording: the service is unbound, and the next fix adds no broadcast.
		click(R.id.dialog_options_buttonbar_cancel_button);
		idle();
		fix(48.1380, 11.5750, 7.0f, 523);
		assertEquals(1, broadcasts(SpeedometerItemMaxSpeed.ACTION_NEW_MAX_SPEED_CALCULATED));
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void closedSpeedometerLetsGoOfItsReceivers() {
		open();
		activity.onBackPressed();
		idle();
		// Closing must unregister the overlay's and the tiles' receivers, or they would keep the
		// closed overlay alive.
		shadowOf(app).assertNoBroadcastListenersOfActionRegistered(activity, SpeedometerOverlay.ACTION_NEW_CURRENT_GPX_TRACK_SEGMENT_UPDATED);
		shadowOf(app).assertNoBroadcastListenersOfActionRegistered(activity, SpeedometerItemMaxSpeed.ACTION_NEW_MAX_SPEED_CALCULATED);
	}

	private SpeedometerOverlay open() {
		shadowOf(activity).clickMenuItem(R.id.menu_speedometer);
		idle();
		// Depth-first over the window's views; only overlays that are shown are collected, so one
		// closed earlier but still in the tree is skipped.
		ArrayList<View> found = new ArrayList<View>();
		collect(activity.getWindow().getDecorView(), found);
		SpeedometerOverlay speedometer = (SpeedometerOverlay) found.get(0);
		opened.add(speedometer);
		return speedometer;
	}

	private static void collect(View view, ArrayList<View> found) {
		// isShown also requires every ancestor to be visible.
		if (view instanceof SpeedometerOverlay && view.isShown())
			found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), found);
	}

	static void idle() {
		// Runs everything already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One GPS fix a second later than the last, as the providers are asked for. */
	static void fix(double latitude, double longitude, float speed, double altitude) {
		// The clock moves a second first, so each fix gets a later time and elapsed time than the
		// one before it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setSpeed(speed);
		// A fixed 10 m accuracy gives every fix the same accuracy.
		location.setAccuracy(10);
		location.setAltitude(altitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	private void sensorEvent(int type, float x, float y, float z) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The event goes to the listeners registered for the sensor added in setUp, the same path
		// a real device uses.
		Sensor sensor = sensors.getDefaultSensor(type);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build(), sensor);
	}

	private int broadcasts(String action) {
		// Counts every broadcast with that action sent since the test began, not only the latest
		// one.
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				count++;
		return count;
	}

	private static void click(int id) {
		// Always acts on the latest dialog, so it must be called after the dialog to answer has
		// opened.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** Taps the row of the add/replace dialog that names the tile. */
	private static void pick(String description) {
		// Each row is a TextView. A row whose text matches is clicked, and a name that matches no
		// row clicks nothing.
		LinearLayout rows = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.available_items_list);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i)).getText().toString().equals(description))
				rows.getChildAt(i).performClick();
	}

	private static ArrayList<String> descriptions(SpeedometerOverlay speedometer) {
		ArrayList<String> result = new ArrayList<String>();
		for (SpeedometerItem item : speedometer.getVisibleItems())
			result.add(item.getDescriptionText());
		return result;
	}

	private static ArrayList<String> values(SpeedometerOverlay speedometer) {
		ArrayList<String> result = new ArrayList<String>();
		for (SpeedometerItem item : speedometer.getVisibleItems())
			result.add(item.itemValue.getText().toString());
		return result;
	}
}
