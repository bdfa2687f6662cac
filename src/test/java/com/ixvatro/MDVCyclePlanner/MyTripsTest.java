/*
 * Drives the my trips screens through the app's own start path. A helper writes a GPX file into
 * the app's external files dir and opens it through the shared file provider and the splash
 * screen, then waits for the model threads that load stored trips and tracks. Trips and tracks are
 * saved either from the UI or by sending SAVE_TRIP and SAVE_GPX_TRACK commands to the main screen.
 * The tests then check the files written, the list in the my trips overlay, its sorting and
 * deletion, the map lines a track draws, and the import of good, oversized and broken GPX files.
 */
package com.ixvatro.MDVCyclePlanner;

import static com.ixvatro.MDVCyclePlanner.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.model.DefaultPersistentTripManager;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.MDVCyclePlanner.model.PersistentTripManager;
import com.ixvatro.MDVCyclePlanner.ui.MyTripsListOverlay;
import com.ixvatro.MDVCyclePlanner.ui.PersistentGpxTrackDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.PersistentGpxTrackView;
import com.ixvatro.MDVCyclePlanner.ui.TripDetailsOverlay;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.MVVCyclePlanner.StartupScreen;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.sharing.SharedFileProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * My trips: saving a trip from its details, listing saved trips and recorded GPX tracks, opening
 * and deleting them, and opening the app on a GPX file.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTripsTest {

	/** A GPX file of one track of the given points, northwards from 48.1/11.5 over about km kilometres. */
	private static String gpxFile(String name, double km, int points) {
		StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>" + name + "</name><trkseg>");
		// Latitude rises by km/111.2 degrees over the whole track, spread evenly over the points.
		// For km 3 and 3 points, the latitudes are 48.1, about 48.1135 and about 48.1270.
		for (int i = 0; i < points; i++)
			gpx.append("<trkpt lat=\"").append(48.1 + km / 111.2 * i / (points - 1)).append("\" lon=\"11.5\"/>");
		return gpx.append("</trkseg></trk></gpx>").toString();
	}

	private static GPXTrack track(String name, double km) {
		// The two points are km/111.2 degrees apart, so a 5 km track runs from 48.1 to about
		// 48.145.
		GPXTrackSegment segment = new GPXTrackSegment();
		segment.addTrackPoint(new GPXWaypoint(48.1, 11.5));
		segment.addTrackPoint(new GPXWaypoint(48.1 + km / 111.2, 11.5));
		GPXTrack track = new GPXTrack();
		track.setName(name);
		track.addTrackSegment(segment);
		return track;
	}

	/** A trip of one leg of the given mot along a track, as the app makes one from a GPX file. */
	private static Trip trip(String name, double km, int mot) {
		GPX gpx = new GPX();
		gpx.addTrack(track(name, km));
		// The first trip that the GPX conversion yields is used, and its first leg gets the given
		// mot.
		Trip trip = gpx.toTrips().get(0);
		trip.getPartialTrip(0).setMot(mot);
		return trip;
	}

	/**
	 * Opens the app as its launcher does, on a file when one is given, and returns the main screen.
	 * The file comes as a file manager hands it on: a content URI of a provider whose openFile
	 * returns a ParcelFileDescriptor, here the app's own shared file provider.
	 */
	private static MVVCyclePlannerActivity open(String gpx) throws Exception {
		// Robolectric's device has no mounted storage by default, and the managers list only from one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (gpx != null) {
			// The file goes into the app's external files dir, where the shared file provider can
			// hand out a content URI for it.
			File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "tour.gpx");
			Files.write(file.toPath(), gpx.getBytes(StandardCharsets.UTF_8));
			intent = new Intent(Intent.ACTION_VIEW, SharedFileProvider.getUriForFile(RuntimeEnvironment.getApplication(), file));
		}
		StartupScreen splash = Robolectric.buildActivity(StartupScreen.class, intent).setup().get();
		// Advances the main looper clock by two seconds so the splash screen's posted work runs
		// and it starts the main screen. That started intent, carrying any file, is then used to
		// build the main activity.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		MVVCyclePlannerActivity app = Robolectric.buildActivity(MVVCyclePlannerActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		awaitLoading();
		idle();
		return app;
	}

	/** The managers read the stored trips and tracks on threads of their own. */
	private static void awaitLoading() throws InterruptedException {
		// Joins every live thread whose class lies in the model package, for up to 5 s each, so
		// stored trips and tracks are loaded before the test looks. With no such thread running,
		// it returns at once.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith("com.ixvatro.MDVCyclePlanner.model."))
				thread.join(5000);
	}

	private static ListView openMyTrips(MVVCyclePlannerActivity app) {
		shadowOf(app).clickMenuItem(R.id.menu_my_trips);
		idle();
		// The my trips overlay is the top overlay after the menu click and idling.
		return ((MyTripsListOverlay) app.getTopOverlay()).findViewById(R.id.persistent_trips_list_view);
	}

	private static void send(MVVCyclePlannerActivity app, String name, String key, Object value) {
		Command command = new Command(name);
		command.setParameter(key, value);
		// The command goes straight to the main screen's handler with no source, and the looper is
		// then idled so its effects happen.
		app.onCommandTriggered(null, command);
		idle();
	}

	@Test
	public void aTripSavedFromItsDetailsIsListedReopenedAndDeleted() throws Exception {
		MVVCyclePlannerActivity app = open(gpxFile("Isar tour", 3, 3));
		Button save = ((TripDetailsOverlay) app.getTopOverlay()).findViewById(R.id.save_button);
		assertEquals(app.getString(R.string.tripdetails_save), save.getText());

		// Saving turns the button into a delete button and writes the trip under the app's
		// external files dir.
		save.performClick();
		idle();
		File stored = new File(app.getExternalFilesDir(null), "persistantTrips/1/customTrips");
		assertEquals(2, stored.list().length); // .trip and .meta
		assertEquals(app.getString(R.string.tripdetails_delete), save.getText());

		app.onBackPressed();
		ListView list = openMyTrips(app);
		assertEquals(1, list.getAdapter().getCount());
		// Tapping the listed trip reopens its details, where the button offers deletion because
		// the trip is stored.
		list.getAdapter().getView(0, null, list).performClick();
		idle();
		save = ((TripDetailsOverlay) app.getTopOverlay()).findViewById(R.id.save_button);
		assertEquals(app.getString(R.string.tripdetails_delete), save.getText());

		save.performClick();
		idle();
		assertEquals(0, stored.list().length);
		assertEquals(app.getString(R.string.tripdetails_save), save.getText());
		app.onBackPressed();
		idle();
		// The same list's adapter now reports no trips.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aRecordedTrackIsListedShownOnTheMapAndDeleted() throws Exception {
		PersistentGpxTrack recorded = new PersistentGpxTrack(track("Morning ride", 5), "1700000000000");
		// The main screen from open(null) has nothing imported and only serves to receive the save
		// command.
		send(open(null), "SAVE_GPX_TRACK", "PERSISTENT_GPX_TRACK", recorded);

		// read back from its file by the next start
		MVVCyclePlannerActivity app = open(null);
		ListView list = openMyTrips(app);
		PersistentGpxTrackView row = (PersistentGpxTrackView) list.getAdapter().getView(0, null, list);
		assertEquals("Morning ride", ((TextView) row.findViewById(R.id.persistent_gpx_bundle_label)).getText().toString());
		row.performClick();
		idle();

		PersistentGpxTrackDetailsOverlay details = (PersistentGpxTrackDetailsOverlay) app.getTopOverlay();
		details.findViewById(R.id.map_button).performClick();
		idle();
		// Showing the track on the map adds exactly one line to the map view; deleting it below
		// removes its file, its list row and that line.
		assertEquals(1, app.mapView.getLineCount());

		details.findViewById(R.id.delete_button).performClick();
		idle();
		assertFalse(new File(app.getExternalFilesDir(null), "persistentGpxTracks/1700000000000").exists());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, app.mapView.getLineCount());
	}

	@Test
	public void openingAGpxFileShowsItsTripOrTellsWhyNot() throws Exception {
		MVVCyclePlannerActivity app = open(gpxFile("Isar tour", 3, 3));
		assertTrue(app.getTopOverlay() instanceof TripDetailsOverlay);
		Trip shown = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		assertEquals("Isar tour", shown.getLabel());
		assertEquals(107, shown.getPartialTrip(0).getMot());
		assertFalse(GlobalDataManager.getInstance().hasGlobalValue("IMPORTED_TRIP"));

		// A track of 10001 points is refused with the too-many-points toast, and no trip details
		// are opened.
		app = open(gpxFile("Too long", 3, 10001));
		assertEquals(app.getString(R.string.gpx_track_has_to_many_points), ShadowToast.getTextOfLatestToast());
		assertFalse(app.getTopOverlay() instanceof TripDetailsOverlay);

		// Truncated GPX fails to import and yields the import failed toast.
		open("<gpx><trk><trkseg><trkpt");
		assertEquals(app.getString(R.string.error_gpx_import_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myTripsSortsByLengthDateAndDuration() throws Exception {
		MVVCyclePlannerActivity app = open(null);
		// saved in this order, some ms apart; a 2 km walk takes longer than 5 km by bike
		send(app, "SAVE_TRIP", "TRIP", trip("walk", 2, 100));
		// A short sleep keeps the save timestamps apart, so the order by save time is defined.
		Thread.sleep(5);
		send(app, "SAVE_GPX_TRACK", "PERSISTENT_GPX_TRACK", new PersistentGpxTrack(track("ride", 5), Long.toString(System.currentTimeMillis())));
		Thread.sleep(5);
		send(app, "SAVE_TRIP", "TRIP", trip("tour", 10, 107));

		// Sorting 0 is stored before the list opens, so the list starts in save order.
		ProfileManager.getInstance().getAppPreferences().edit().putInt("MY_TRIPS_LIST_SORTING", 0).commit();
		ListView list = openMyTrips(app);
		assertOrder(list.getAdapter(), "walk", "ride", "tour");
		Spinner sorting = app.getTopOverlay().findViewById(R.id.sorting_spinner);
		// Position 1 sorts by length, longest first: 10, 5, then 2 km. Position 2 sorts by
		// duration, shortest first, so the 5 km ride comes before the 2 km walk.
		sorting.setSelection(1);
		idle();
		assertOrder(list.getAdapter(), "tour", "ride", "walk");
		sorting.setSelection(2);
		idle();
		assertOrder(list.getAdapter(), "ride", "walk", "tour");
		// The chosen sorting is written back to the app preferences.
		assertEquals(2, ProfileManager.getInstance().getAppPreferences().getInt("MY_TRIPS_LIST_SORTING", 0));
	}

	private static void assertOrder(ListAdapter adapter, String... names) {
		assertEquals(names.length, adapter.getCount());
		for (int i = 0; i < names.length; i++) {
			Object route = adapter.getItem(i);
			// List items are either saved trips or recorded GPX tracks, named by their trip label
			// or their track name.
			assertEquals(names[i], route instanceof PersistentTrip ? ((PersistentTrip) route).getTrip().getLabel() : ((PersistentGpxTrack) route).getGpxTrack().getName());
		}
	}

	@Test
	public void aSavedTripReadsBackFromItsFiles() throws Exception {
		MVVCyclePlannerActivity app = open(null);
		Trip trip = trip("Isar tour", 3, 107);
		HashMap<String, String> figures = new HashMap<String, String>();
		figures.put(ElevationData.KEY_ELEVATION_URL, "profile.png");
		figures.put(ElevationData.KEY_MAX_HEIGHT, "612");
		ElevationData elevation = new ElevationData();
		elevation.fillFromAttributes(figures);
		Command save = new Command("SAVE_TRIP");
		save.setParameter("TRIP", trip);
		save.setParameter("ELEVATION_DATA", elevation);
		app.onCommandTriggered(null, save);
		idle();
		PersistentTrip saved = app.persistentTripManager.getCustomTrips(PersistentTripManager.PersistentTripSorting.BY_SAVE_TIMESTAMP).get(0);

		// A second manager, built apart from the app's own, loads the stored files on its own
		// thread, which awaitLoading joins before the trip is read.
		PersistentTripManager manager = new DefaultPersistentTripManager(app, null, null);
		manager.initAsync();
		awaitLoading();
		PersistentTrip read = manager.getCustomTrips(null).get(0);
		assertEquals(saved.getId(), read.getId());
		assertEquals("Isar tour", read.getTrip().getLabel());
		assertEquals(trip.getPartialTrip(0).getRoute().getPoints(), read.getTrip().getPartialTrip(0).getRoute().getPoints());
		assertEquals(107, read.getTrip().getPartialTrip(0).getMot());
		// The max height of 612 came in through the elevation attributes and must survive the
		// round trip; a delta of 0 asks for exact equality.
		assertEquals(612, read.getElevationData().getMaxHeightMeters(), 0);
		assertEquals(saved.getMetaData().get("DATETIME_SAVED"), read.getMetaData().get("DATETIME_SAVED"));
		assertEquals(false, read.getMetaData().get("THEMED_ROUTE"));
		assertTrue(read.checkTripEquality(trip));
	}
}
