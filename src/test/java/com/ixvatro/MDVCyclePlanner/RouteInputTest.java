/*
 * Robolectric tests of the routing panel on the main activity, each starting from the same state.
 * setUp starts StandInServer, grants fine location, removes the route values held in
 * GlobalDataManager, clears its current position by reflection and builds the main activity, whose
 * top overlay is the panel. Tests press the panel's views and read the outcome from
 * GlobalDataManager, ProfileManager, started intents, dialogs, toasts and overlays.
 * startedOdvInput builds OdvInputActivity from the intent the panel started, and backFromOdvInput
 * brings the main activity back to the front. idle advances the main looper's clock, which drives
 * timeouts and position ages, and waitFor polls for answers posted from other threads.
 */
package com.ixvatro.MDVCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvatro.MDVCyclePlanner.ui.OdvDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.RoutingPanelView;
import com.ixvatro.MDVCyclePlanner.ui.RoutingSettingsOverlay;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.common.map.tooltip.DeparturesTooltip;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.efa.util.coords.CoordinateConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Callable;

import map.MapView;
import server.StandInServer;

/**
 * The routing panel's inputs, each from the main screen: places typed or taken from the map,
 * the user's position, swap, date and time, routing settings and reset.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteInputTest {

	/** Odeonsplatz of the stand-in's place list, in degrees. */
	private static final double ODEONSPLATZ_LAT = 48.14265, ODEONSPLATZ_LON = 11.57750;

	/**
	 * Kept so that backFromOdvInput can drive the main activity through its lifecycle again.
	 */
	private ActivityController<MVVCyclePlannerActivity> controller;
	private MVVCyclePlannerActivity activity;
	/**
	 * The routing panel, taken as the top overlay right after the activity is set up.
	 */
	private RoutingPanelView panel;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Removed before the activity is built, so that the panel starts with no places, no date
		// and no arrival choice.
		for (String key : new String[] { "Origin", "Destination", "Via", "DateTime", "DepartureOrArrivalTime" })
			GlobalDataManager.getInstance().removeGlobalValue(key);
		// The position of an earlier test is recent on this test's clock; these tests start without one.
		currentOdvField().set(GlobalDataManager.getInstance(), null);
		controller = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup();
		activity = controller.get();
		panel = (RoutingPanelView) activity.getTopOverlay();
		// Whatever the main screen starts by itself (the message of the day) is not ours.
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
	}

	/** The panel never ends its position updates; later tests must not get its fixes. */
	@After
	public void tearDown() throws Exception {
		// Reads GlobalDataManager's listeners field by reflection; the keys of that map are the
		// registered listeners.
		Field listeners = GlobalDataManager.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		// The keys are copied into a list first, because removing listeners while iterating the
		// map's own key set could throw ConcurrentModificationException.
		for (Object listener : new ArrayList<Object>(((Map<?, ?>) listeners.get(GlobalDataManager.getInstance())).keySet()))
			GlobalDataManager.getInstance().removeLocationListener((GlobalDataManager.CurrentOdvListener) listener);
	}

	@Test
	public void placesAreChosenFromSuggestionsOfTheServer() throws Exception {
		// The origin field is opened by a touch event; touch sends only an ACTION_DOWN at (1, 1).
		touch(panel.findViewById(R.id.routing_origin));
		OdvInputActivity input = startedOdvInput("origin");
		EditText box = input.findViewById(R.id.odv_box);
		ListView list = input.findViewById(R.id.odv_list);
		box.setText("odeon");
		// Advances the looper clock by 600 ms so that any delay before asking for suggestions has
		// passed; waitFor then lets the server's answer be applied.
		idle(600);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The list label switches from the history text to the matches text once suggestions are
		// shown.
		assertEquals(input.getString(R.string.odv_suggest_matches), ((TextView) input.findViewById(R.id.odv_list_label)).getText().toString());

		// The row is built from the adapter and clicked directly, without a laid-out ListView.
		OdvView row = (OdvView) list.getAdapter().getView(0, null, list);
		assertEquals("Odeonsplatz", row.getOdv().getName());
		row.performClick();
		// Choosing a row finishes the input, stores the place as Origin and puts it first among
		// the last chosen places.
		assertTrue(input.isFinishing());
		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		assertEquals("Odeonsplatz", origin.getName());
		assertEquals(origin, ProfileManager.getInstance().getLastOdvs().get(0));

		backFromOdvInput();
		// After the return, the panel shows the stored origin by its full name.
		assertEquals(origin.getFullName(), ((EditText) panel.findViewById(R.id.routing_origin)).getText().toString());

		touch(panel.findViewById(R.id.routing_destination));
		startedOdvInput("destination");
		// The via label opens the input as the destination field does, each with its own type
		// extra.
		panel.findViewById(R.id.via_label).performClick();
		startedOdvInput("via");
	}

	@Test
	public void viaIsShownAndRemoved() {
		Odv via = place("Marienplatz");
		GlobalDataManager.getInstance().saveGlobalValue("Via", via);
		// The via is saved straight into GlobalDataManager; the return to the front makes the
		// panel show it at the end of its label.
		backFromOdvInput();
		TextView label = panel.findViewById(R.id.via_label);
		assertTrue(label.getText().toString().endsWith(via.getFullName()));

		panel.findViewById(R.id.via_icon).performClick();
		assertFalse(GlobalDataManager.getInstance().hasGlobalValue("Via"));
		// Tapping the via icon while a via is set removes it and resets the label to the plain via
		// text.
		assertEquals(activity.getString(R.string.via), label.getText().toString());
		// Without a via the icon asks for one.
		panel.findViewById(R.id.via_icon).performClick();
		startedOdvInput("via");
	}

	@Test
	public void emptyFieldShowsTheLastChosenPlacesNewestFirst() {
		Odv marienplatz = place("Marienplatz"), pasing = place("Pasing");
		ProfileManager.getInstance().updateLastOdv(marienplatz);
		ProfileManager.getInstance().updateLastOdv(pasing);
		// Choosing Marienplatz again after Pasing moves it back to the front without listing it
		// twice, so the list holds two entries, Marienplatz then Pasing.
		ProfileManager.getInstance().updateLastOdv(marienplatz);

		// Built directly from an intent that carries only the type extra, without going through
		// the panel.
		OdvInputActivity input = Robolectric.buildActivity(OdvInputActivity.class, new Intent().putExtra("type", "destination")).setup().get();
		ListView list = input.findViewById(R.id.odv_list);
		assertEquals(input.getString(R.string.odv_suggest_history), ((TextView) input.findViewById(R.id.odv_list_label)).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(marienplatz, list.getAdapter().getItem(0));
		assertEquals(pasing, list.getAdapter().getItem(1));
	}

	@Test
	public void clearingTheFieldBeforeItsSuggestionsAreAskedKeepsTheHistory() {
		ProfileManager.getInstance().updateLastOdv(place("Pasing"));
		OdvInputActivity input = Robolectric.buildActivity(OdvInputActivity.class, new Intent().putExtra("type", "destination")).setup().get();
		((EditText) input.findViewById(R.id.odv_box)).setText("odeon");
		// The clear comes before the 600 ms wait, so no suggestions are asked for the typed text
		// and the list keeps the whole history.
		input.findViewById(R.id.clear_odv_input).performClick();
		idle(600);
		assertEquals(input.getString(R.string.odv_suggest_history), ((TextView) input.findViewById(R.id.odv_list_label)).getText().toString());
		assertEquals(ProfileManager.getInstance().getLastOdvs().size(), ((ListView) input.findViewById(R.id.odv_list)).getAdapter().getCount());
	}

	@Test
	public void suggestionsAreSortedByMatchQualityThenNameUnlessServerOrderIsAsked() {
		OdvListAdapter adapter = new OdvListAdapter(activity);
		// With ADDRESSES_FIRST the rows go by match quality, highest first, then by name.
		// Odeonsplatz (900) leads, then Marienplatz and Pasing (both 500) in alphabetical order.
		// Nowhere also has 900 but its type is unknown, so it is left out and three rows remain.
		adapter.setSortOder("ADDRESSES_FIRST");
		adapter.add(odv("Pasing", 500));
		adapter.add(odv("Odeonsplatz", 900));
		adapter.add(odv("Marienplatz", 500));
		adapter.add(odv("Nowhere", 900, "unknown"));
		assertEquals("Odeonsplatz", adapter.getItem(0).getName());
		assertEquals("Marienplatz", adapter.getItem(1).getName());
		assertEquals("Pasing", adapter.getItem(2).getName());
		assertEquals(3, adapter.getCount());

		adapter.clear();
		// With SERVER_ORDER the rows stay in the order they were added, so Pasing (500) stays
		// ahead of Odeonsplatz (900).
		adapter.setSortOder("SERVER_ORDER");
		adapter.add(odv("Pasing", 500));
		adapter.add(odv("Odeonsplatz", 900));
		assertEquals("Pasing", adapter.getItem(0).getName());
	}

	@Test
	public void locateMeTakesTheNearestPlaceToTheFixAsOrigin() throws Exception {
		// The click starts position updates; idle(0) lets that request be registered before a fix
		// is simulated.
		panel.findViewById(R.id.my_location_button).performClick();
		idle(0);
		// A fix 0.0003° east of Odeonsplatz is about 0.0003 × 111320 m × cos 48.14° ≈ 22 m away,
		// close enough that Odeonsplatz must be taken as the nearest place.
		simulateFix(ODEONSPLATZ_LAT, ODEONSPLATZ_LON + 0.0003);
		waitFor(() -> GlobalDataManager.getInstance().hasGlobalValue("Origin"));

		Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		assertEquals("Odeonsplatz", origin.getName());
		assertEquals(origin.getFullName(), ((EditText) panel.findViewById(R.id.routing_origin)).getText().toString());

		// Ten minutes later the first fix is no longer where the device is: it waits for a new one.
		idle(600000);
		panel.findViewById(R.id.my_location_button).performClick();
		idle(0);
		// The second fix is elsewhere; waitFor holds until Origin names Münchner Freiheit instead
		// of the earlier place.
		simulateFix(48.16180, 11.58640);
		waitFor(() -> "Münchner Freiheit".equals(((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getName()));
	}

	@Test
	public void searchWithoutBothPlacesStaysOnThePanel() {
		GlobalDataManager.getInstance().saveGlobalValue("Origin", place("Pasing"));
		panel.findViewById(R.id.search_button).performClick();
		idle(0);
		// With only Origin set, search keeps the panel on top and shows a toast asking for both
		// places.
		assertTrue(activity.getTopOverlay() instanceof RoutingPanelView);
		assertEquals(activity.getString(R.string.search_needs_origin_and_destination), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locateMeWithoutAFixInTimeTellsThatThePositionIsUnavailable() {
		panel.findViewById(R.id.my_location_button).performClick();
		// After 30 s of looper time with no fix, the panel shows the unavailable toast and leaves
		// Origin unset.
		idle(30000);
		assertEquals(activity.getString(R.string.current_location_unavailable), ShadowToast.getTextOfLatestToast());
		assertFalse(GlobalDataManager.getInstance().hasGlobalValue("Origin"));
	}

	@Test
	public void swapExchangesOriginAndDestination() {
		Odv a = place("Marienplatz"), b = place("Pasing");
		GlobalDataManager.getInstance().saveGlobalValue("Origin", a);
		GlobalDataManager.getInstance().saveGlobalValue("Destination", b);
		backFromOdvInput();

		// Swap exchanges both the stored values and the texts of the two fields.
		panel.findViewById(R.id.swap_button).performClick();
		assertEquals(b, GlobalDataManager.getInstance().getGlobalValue("Origin"));
		assertEquals(a, GlobalDataManager.getInstance().getGlobalValue("Destination"));
		assertEquals(b.getFullName(), ((EditText) panel.findViewById(R.id.routing_origin)).getText().toString());
		assertEquals(a.getFullName(), ((EditText) panel.findViewById(R.id.routing_destination)).getText().toString());
	}

	@Test
	public void dateDialogStoresDateTimeAndArrival() {
		Button dateTime = panel.findViewById(R.id.date_time_picker);
		dateTime.performClick();
		// The dialog's date and time pickers are set directly, and the positive button then stores
		// the choice.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2030, Calendar.MAY, 17);
		TimePicker time = dialog.findViewById(R.id.time_picker);
		time.setCurrentHour(14);
		time.setCurrentMinute(45);
		((RadioButton) dialog.findViewById(R.id.arrival_radio)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);

		// clear() zeroes every field, seconds and milliseconds included, so the stored DateTime
		// must be exactly the chosen day at 14:45:00.000 in the default time zone, in
		// milliseconds.
		Calendar expected = Calendar.getInstance();
		expected.clear();
		expected.set(2030, Calendar.MAY, 17, 14, 45);
		assertEquals(expected.getTimeInMillis(), GlobalDataManager.getInstance().getGlobalValue("DateTime"));
		// Arrival is stored as arr. The button text then starts with the arrival label and ends
		// with the time.
		assertEquals("arr", GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime"));
		assertTrue(dateTime.getText().toString().startsWith(activity.getString(R.string.arrival)));
		assertTrue(dateTime.getText().toString().endsWith("14:45"));
	}

	@Test
	public void routingSettingsAreStoredAndShownOnThePanel() {
		Button settings = panel.findViewById(R.id.routing_settings_button);
		assertEquals(activity.getString(R.string.default_settings_label), settings.getText().toString());
		settings.performClick();
		// Selecting position 1 of the route type spinner must save cycle_mode normalgreen in the
		// current profile's preferences right away, before submit.
		RoutingSettingsOverlay overlay = (RoutingSettingsOverlay) activity.getTopOverlay();

		((Spinner) overlay.findViewById(R.id.route_type_spinner)).setSelection(1);
		idle(0);
		assertEquals("normalgreen", ProfileManager.getInstance().getCurrentEfaPrefs().getString("cycle_mode", null));

		// Submit returns to the panel, and the panel's settings button then names the chosen route
		// type.
		overlay.findViewById(R.id.submit_button).performClick();
		assertTrue(activity.getTopOverlay() instanceof RoutingPanelView);
		assertEquals(activity.getString(R.string.settings_routetypeoptions_normalgreen), settings.getText().toString());
	}

	@Test
	public void resetRestoresTheDefaultsAndClearsTheMap() {
		GlobalDataManager.getInstance().saveGlobalValue("Origin", place("Pasing"));
		// commit() writes the preference at once, so only the reset below can bring it back to
		// normalfast.
		ProfileManager.getInstance().getCurrentEfaPrefs().edit().putString("cycle_mode", "normalgreen").commit();
		MapView map = activity.findViewById(R.id.map_view);
		map.addMarker(0, 0, 0);

		panel.findViewById(R.id.reset_button).performClick();
		assertNull(GlobalDataManager.getInstance().getGlobalValue("Origin"));
		assertEquals("normalfast", ProfileManager.getInstance().getCurrentEfaPrefs().getString("cycle_mode", null));
		// Reset also removes the map's markers, as the one added at 0, 0 shows.
		assertEquals(0, map.getMarkerCount());
	}

	@Test
	public void tappedStopOnTheMapBecomesTheDestination() throws Exception {
		MapView map = activity.findViewById(R.id.map_view);
		// Odeonsplatz is converted into the map's coordinate system and put at the centre, so a
		// tap in the middle of the view lands on its stop.
		double[] xy = CoordinateConverter.fromWGS84(ODEONSPLATZ_LAT, ODEONSPLATZ_LON, "MRCV");
		map.setCenter(xy[0], xy[1], 1000);
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
		waitFor(() -> activity.getTopOverlay() instanceof OdvDetailsOverlay);

		OdvDetailsOverlay details = (OdvDetailsOverlay) activity.getTopOverlay();
		assertEquals("Odeonsplatz", details.getOdv().getName());
		// The whole window's view tree is searched, and exactly one DeparturesTooltip must be in
		// it.
		assertEquals(1, count(activity.getWindow().getDecorView(), DeparturesTooltip.class));

		// Choosing the stop as destination stores its Odv, returns to the panel and fills the
		// destination field.
		details.findViewById(R.id.odv_as_destination_button).performClick();
		idle(0);
		assertEquals(details.getOdv(), GlobalDataManager.getInstance().getGlobalValue("Destination"));
		assertTrue(activity.getTopOverlay() instanceof RoutingPanelView);
		assertEquals(details.getOdv().getFullName(), ((EditText) panel.findViewById(R.id.routing_destination)).getText().toString());
	}

	@Test
	public void aPlaceDescriptionLineTooShortForAColourIsShownAsItIs() {
		Odv odv = place("Odeonsplatz");
		// The first line, #5, is too short to hold a colour and is shown as written. The second
		// line starts with #FF0000, which does not appear in the shown text.
		odv.setDescription("#5\n#FF0000Closed");
		OdvDetailsOverlay details = new OdvDetailsOverlay(activity);
		activity.showOverlay(details);
		details.setOdv(odv);
		assertTrue(((TextView) details.findViewById(R.id.odv_description)).getText().toString().startsWith("#5\nClosed"));
	}

	private static void simulateFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The fix is stamped with the current wall time, so it counts as fresh when it arrives.
		fix.setTime(System.currentTimeMillis());
		// Robolectric's LocationManager shadow hands the fix to the listeners registered for
		// location updates.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/**
	 * Returns GlobalDataManager's currentOdv field, made accessible so that setUp can set it to
	 * null on the instance.
	 */
	private static Field currentOdvField() throws NoSuchFieldException {
		Field field = GlobalDataManager.class.getDeclaredField("currentOdv");
		field.setAccessible(true);
		return field;
	}

	/** The OdvInputActivity that the main screen started last, built with its intent. */
	private OdvInputActivity startedOdvInput(String type) {
		// The next started intent must name OdvInputActivity and carry the expected type before
		// the activity is built from it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(OdvInputActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(type, intent.getStringExtra("type"));
		return Robolectric.buildActivity(OdvInputActivity.class, intent).setup().get();
	}

	/** The main screen returns to the front, as after OdvInputActivity. */
	private void backFromOdvInput() {
		// Drives the activity from paused through restart back to resumed, as when another
		// activity closes over it.
		controller.pause().stop().restart().start().resume();
		idle(0);
	}

	private static Odv place(String name) {
		Odv odv = odv(name, 0);
		odv.setType("stop");
		return odv;
	}

	private static Odv odv(String name, int quality) {
		return odv(name, quality, "stop");
	}

	private static Odv odv(String name, int quality, String type) {
		Odv odv = new Odv("MRCV");
		// The name doubles as the id.
		odv.setID(name);
		odv.setName(name);
		odv.setType(type);
		odv.setMatchQuality(quality);
		return odv;
	}

	private static int count(View view, Class<?> type) {
		// Counts matching views depth first over the whole tree, the view itself included.
		int n = type.isInstance(view) ? 1 : 0;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				n += count(((ViewGroup) view).getChildAt(i), type);
		return n;
	}

	private static void touch(View view) {
		// Sends only a down event, with both of its times set to 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	private static void tap(View view, float x, float y) {
		// Down and up at the same point, 50 ms apart on the uptime clock, so the map gets a short
		// tap.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void idle(long ms) {
		// Moves the paused main looper's clock forward by ms and runs what falls due; idle(0) runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the main thread run what the stand-in's answers post to it until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails with timed out after 20 s of wall time. Each round sleeps 20 ms so that other
		// threads can work, then runs what they posted to the main thread.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
