/*
 * Tests the ride companion, which is started from its overlay on a shown trip or from the menu's
 * dialog. Robolectric runs the real services. setUp shows one two-leg L-shaped trip on the map.
 * Location fixes are simulated through the shadow LocationManager, each one a second apart on the
 * main looper's clock. The tests read what the companion reports from the shadow
 * NotificationManager and from the last TextToSpeech instance. tearDown destroys the activity and
 * unregisters, by reflection, every listener left in the process-wide GlobalDataManager.
 */
package com.ixvatro.MDVCyclePlanner.hermes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.widget.Button;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.util.coords.CoordinateConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The ride companion from the main screen: started from its overlay on a trip, it shows in its
 * notification how far the rider is from the route, or that there is no position, speaks the next
 * turn, and stops again; or started from the dialog form of the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HermesCompanionTest {

	/**
	 * Kept so that tearDown can take the activity through pause, stop and destroy.
	 */
	private ActivityController<MVVCyclePlannerActivity> controller;
	private MVVCyclePlannerActivity activity;

	@Before
	public void setUp() {
		// The companion uses fine location, so the permission is granted before the activity
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Robolectric creates and binds the manifest's services only when asked to.
		System.setProperty("robolectric.bindRealServices", "true");
		controller = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup();
		activity = controller.get();
		// The companion's overlay comes with a trip shown on the map.
		Command show = new Command("SHOW_TRIP_ON_MAP");
		show.setParameter("TRIP", trip());
		// The command is triggered with a null source, as only its name and TRIP parameter are
		// needed to put the trip on the map.
		activity.onCommandTriggered(null, show);
		// Runs the tasks the command posted without moving the looper clock forward.
		idle(0);
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		System.clearProperty("robolectric.bindRealServices");
		// GlobalDataManager keeps its listeners in a private map that outlives the activity, so
		// the test reaches it by reflection.
		Field listeners = GlobalDataManager.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		// The keys are copied into a new list first, because removeLocationListener changes the
		// map while the loop runs over it.
		for (Object listener : new ArrayList<Object>(((Map<?, ?>) listeners.get(GlobalDataManager.getInstance())).keySet()))
			GlobalDataManager.getInstance().removeLocationListener((GlobalDataManager.CurrentOdvListener) listener);
	}

	/** 810 m north, with a right turn into Leopoldstraße, then 740 m east. */
	private static Trip trip() {
		// From 48.1427 to 48.15 is 0.0073° of latitude, about 810 m. From 11.58 to 11.59 at 48.15°
		// north is 0.01° × 111.3 km × cos 48.15°, about 740 m.
		PartialTrip leg = new PartialTrip();
		leg.setMot(107);
		leg.setRoute(new Route("MRCV"));
		for (double[] latLon : new double[][] { { 48.1427, 11.58 }, { 48.15, 11.58 }, { 48.15, 11.59 } }) {
			double[] xy = CoordinateConverter.fromWGS84(latLon[0], latLon[1], "MRCV");
			leg.getRoute().getPoints().add(new RoutePoint(xy[0], xy[1]));
		}
		List<RoutePoint> points = leg.getRoute().getPoints();
		leg.setOrigin(odv(points.get(0)));
		leg.setDestination(odv(points.get(2)));
		TurnInstruction turn = new TurnInstruction();
		turn.setAction("RIGHT");
		turn.setLocationName("Leopoldstraße");
		// The turn sits on the middle route point, the corner of the L.
		turn.setX((float) points.get(1).x);
		turn.setY((float) points.get(1).y);
		leg.getTurnInstructions().add(turn);
		Trip trip = new Trip();
		trip.addPartialTrip(leg);
		return trip;
	}

	private static Odv odv(RoutePoint point) {
		Odv odv = new Odv("MRCV");
		odv.setCoords(point.x, point.y);
		return odv;
	}

	private void ride() {
		// The same button starts the companion and, pressed again, stops it.
		activity.findViewById(R.id.hermes_settings_overlay_ride_button).performClick();
		idle(0);
	}

	/** A fix from the receiver, which gives one a second. */
	private static void fix(double lat, double lon) {
		// Moves the clock a second before each fix, so successive fixes are one second apart.
		idle(1000);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle(0);
	}

	private static void idle(long ms) {
		// With 0 ms, only the tasks already due run; with more, the clock advances and the tasks
		// due in that time run too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String notificationText() {
		// Exactly one notification is expected, so a stale or duplicate one fails here before its
		// text is read.
		assertEquals(1, notifications().size());
		return notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The device's speech engine reports that it has started. */
	private static ShadowTextToSpeech speech() {
		ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The companion speaks only after the engine reports success through this listener.
		speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return speech;
	}

	@Test
	public void overlayStartsTheCompanionWhichShowsTheDistanceToTheRoute() {
		ride();
		assertTrue(activity.isHermesRunning());
		assertEquals(activity.getString(R.string.turn_off), ((Button) activity.findViewById(R.id.hermes_settings_overlay_ride_button)).getText().toString());

		// 80.5 m east of the first stretch.
		fix(48.146, 11.581084);

		// 0.001084° of longitude at 48.146° north is about 80.5 m from the first stretch; the
		// notification shows the current time followed by " 80 m".
		assertEquals(DateTimeHelper.getTimeString(System.currentTimeMillis(), true, activity.getString(R.string.timeformat)) + " 80 m", notificationText());
		Intent opens = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(MVVCyclePlannerActivity.class.getName(), opens.getComponent().getClassName());
		// The notification's intent opens the main activity and carries the tag "HermesRouting".
		assertEquals("HermesRouting", opens.getStringExtra("tag"));
	}

	@Test
	public void withoutAFixTheNotificationAndTheVoiceTellOfNoPosition() {
		ride();
		ShadowTextToSpeech speech = speech();

		// A full minute passes without any fix.
		idle(60 * 1000);

		assertEquals(activity.getString(R.string.hermes_status_no_current_position), notificationText());
		assertEquals("Your position is not known.", speech.getLastSpokenText());
	}

	@Test
	public void theNextTurnIsSpoken100mAhead() {
		// Every fix is measured.
		activity.findViewById(R.id.dialog_hermes_settings_high_battery_consumption).performClick();
		ride();
		ShadowTextToSpeech speech = speech();

		// 48.146 lies about 0.004° of latitude, some 445 m, south of the turn, beyond 100 m, so
		// nothing is spoken yet.
		fix(48.146, 11.58);
		assertTrue(speech.getSpokenTextList().isEmpty());
		// 60 m before the turn.
		fix(48.14946, 11.58);

		assertEquals(2, speech.getSpokenTextList().size());
		// The announcement is spoken in two parts: the instruction, then the street name.
		assertEquals("In 60 metres turn right into", speech.getSpokenTextList().get(0).trim());
		assertEquals("Leopoldstraße", speech.getSpokenTextList().get(1));
	}

	/** The dialog form, from the menu for the trip chosen last: with warnings off it is silent. */
	@Test
	public void menuDialogStartsTheCompanionWithTheChosenWarning() {
		// The menu dialog works on the trip saved under "SelectedTrip" in GlobalDataManager.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip());
		shadowOf(activity).clickMenuItem(R.id.menu_companion_mode);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Tapping the warning title turns warnings off, so no speech engine is created at all.
		dialog.findViewById(R.id.dialog_hermes_settings_warn_title).performClick();
		dialog.findViewById(R.id.dialog_options_buttonbar_ok_button).performClick();
		idle(0);

		assertTrue(activity.isHermesRunning());
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		fix(48.146, 11.581084);
		assertTrue(notificationText().endsWith(" 80 m"));
	}

	@Test
	public void rideButtonStopsTheCompanion() {
		ride();
		fix(48.146, 11.581084);
		assertEquals(1, notifications().size());

		// The second press stops the companion.
		ride();

		assertFalse(activity.isHermesRunning());
		// Stopping removes the notification, and a later fix does not bring it back.
		assertTrue(notifications().isEmpty());
		fix(48.146, 11.581084);
		assertTrue(notifications().isEmpty());
	}
}
