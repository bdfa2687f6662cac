/*
 * Robolectric tests of themed routes, which PersistentTripManager loads from the server, stores
 * under persistantTrips/1/predefinedTrips on external storage and lists in an AllTripsListOverlay.
 * Each test starts the app through OfflineTilesTest.start. It then waits with awaitRoutes until
 * every expected route is listed with both of its images and no HttpRequest thread is left. Only
 * then are lists and files inspected. Tests then change a route's metadata, the home region's
 * changelog URL or a stored meta file, and check how the manager describes, reloads, removes and
 * re-saves routes.
 */
package com.ixvatro.MDVCyclePlanner;

import static com.ixvatro.MDVCyclePlanner.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.MDVCyclePlanner.model.PersistentTripManager;
import com.ixvatro.MDVCyclePlanner.model.TripMetaData;
import com.ixvatro.MDVCyclePlanner.ui.AllTripsListOverlay;
import com.ixvatro.MDVCyclePlanner.ui.ITTripView;
import com.ixvatro.MDVCyclePlanner.ui.PersistentTripView;
import com.ixvatro.MDVCyclePlanner.ui.TripDetailsOverlay;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.common.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Themed routes: loaded from the region's server at start, listed from the menu, opened and kept
 * with their map.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemedRoutesTest {

	/** Idles the main looper until the condition holds, for at most 20 s. */
	static void await(Callable<Boolean> condition) throws Exception {
		// Reaching 20 s does not fail by itself; the assertions that follow do. A last 100 ms idle
		// runs anything the final round posted.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/**
	 * The themed routes once the stand-in's list of the given ids is loaded with their profiles and
	 * stored: no request (each runs on a thread of that name) is left.
	 */
	private static List<PersistentTrip> awaitRoutes(final MVVCyclePlannerActivity app, final String... ids) throws Exception {
		// Loaded means one listed route per id, each id with both its elevation image and its
		// route image on disk, and no thread named HttpRequest still running.
		final File stored = new File(app.getExternalFilesDir(null), "persistantTrips/1/predefinedTrips");
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<PersistentTrip> routes = app.persistentTripManager.getPredefinedTrips(PersistentTripManager.PersistentTripSorting.BY_NAME);
				if (routes.size() != ids.length)
					return false;
				for (String id : ids)
					if (!new File(stored, id + ".elevation.png").exists() || !new File(stored, "route" + id + ".png").exists())
						return false;
				for (Thread thread : Thread.getAllStackTraces().keySet())
					if (thread.getName().equals("HttpRequest"))
						return false;
				return true;
			}
		});
		// Fetched anew after the wait, sorted by name.
		return app.persistentTripManager.getPredefinedTrips(PersistentTripManager.PersistentTripSorting.BY_NAME);
	}

	private static ListView openThemedRoutes(MVVCyclePlannerActivity app) {
		// The menu item shows an AllTripsListOverlay; 100 ms of idle lets it appear before it is
		// read as the top overlay.
		shadowOf(app).clickMenuItem(R.id.menu_themed_routes);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return ((AllTripsListOverlay) app.getTopOverlay()).findViewById(R.id.persistent_trips_list_view);
	}

	@Test
	public void atStartTheThemedRoutesAreLoadedFromTheServerAndListed() throws Exception {
		MVVCyclePlannerActivity app = OfflineTilesTest.start().get();
		List<PersistentTrip> routes = awaitRoutes(app, "3", "6", "9", "11");
		ListView list = openThemedRoutes(app);
		// Four ids were awaited, so the list must have four rows.
		assertEquals(4, list.getAdapter().getCount());
		List<String> labels = new ArrayList<String>();
		for (PersistentTrip route : routes) {
			assertTrue(route.getElevationData().getMaxHeightMeters() > 0);
			labels.add(route.getTrip().getLabel());
			// its figures from its own length and elevation, as the app's description shows them
			ITTripView card = new ITTripView(app);
			card.setDescriptionBuilder(app.itTripIndiv);
			card.setTrip(route.getTrip());
			String description = text(card, R.id.trip_description);
			assertTrue(description, description.matches("\\d+ m uphill\n[1-9]\\d* kcal burnt, that is \\d+ muesli bars\n[1-9]\\d* g CO2 saved against a car"));
		}
		// Each row removes one matching label, so an empty list at the end means the rows show
		// exactly the routes' labels, duplicates included.
		for (int i = 0; i < 4; i++) {
			PersistentTripView row = (PersistentTripView) list.getAdapter().getView(i, null, list);
			labels.remove(((TextView) row.findViewById(R.id.it_trip_label)).getText().toString());
		}
		assertTrue(labels.isEmpty());
		assertEquals("Monastery Trail: Odeonsplatz - Pasing", route(routes, "3").getTrip().getLabel());
	}

	@Test
	public void aDescriptionBuilderSetOnTheListDescribesItsPlainTrips() throws Exception {
		MVVCyclePlannerActivity app = OfflineTilesTest.start().get();
		// Route 3's metadata marks it as not themed, so the builder set on the list must describe
		// it as a plain trip.
		route(awaitRoutes(app, "3", "6", "9", "11"), "3").getMetaData().set("THEMED_ROUTE", false);
		AllTripsListOverlay overlay = new AllTripsListOverlay(app);
		overlay.setPersistentTripManager(app.persistentTripManager);
		overlay.setDescriptionBuilder(app.itTripIndiv);
		app.showOverlay(overlay);
		ListView list = overlay.findViewById(R.id.persistent_trips_list_view);
		String description = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PersistentTripView row = (PersistentTripView) list.getAdapter().getView(i, null, list);
			if (row.getPersistentTrip().getId().equals("3"))
				description = text(row.findViewById(R.id.it_trip_view), R.id.trip_description);
		}
		// The description of route 3's row must end with the CO2 line that the builder writes.
		assertTrue(description, description.endsWith("g CO2 saved against a car"));
	}

	@Test
	public void aChangedRouteIsLoadedAgainAndOneNoLongerListedIsRemoved() throws Exception {
		final MVVCyclePlannerActivity app = OfflineTilesTest.start().get();
		// Route 6's LastUpdate as first loaded is the mark that the reload is checked against.
		final long loaded = (Long) route(awaitRoutes(app, "3", "6", "9", "11"), "6").getMetaData().get("LastUpdate");
		// The new changelog URL asks, through its query, for routes 3 and 6 only, with 6 changed;
		// checkPredefinedTrips then checks the routes against it.
		app.persistentTripManager.setActiveHomeRegion(new CyclePlannerActivity.HomeRegion(AppConfig.getInstance().CyclePaths_ChangelogUrl + "?routes=3,6&changed=6"));
		app.persistentTripManager.checkPredefinedTrips();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				PersistentTrip changed = route(app.persistentTripManager.getPredefinedTrips(null), "6");
				// Holds until route 6 has a later LastUpdate and its elevation data again.
				return changed != null && (Long) changed.getMetaData().get("LastUpdate") > loaded && changed.getElevationData() != null;
			}
		});
		List<PersistentTrip> routes = app.persistentTripManager.getPredefinedTrips(null);
		// Only routes 3 and 6 remain, and the .trip files of 9 and 11 are gone from the store.
		assertEquals(2, routes.size());
		assertTrue((Long) route(routes, "6").getMetaData().get("LastUpdate") > loaded);
		assertTrue(route(routes, "3") != null);
		File stored = new File(app.getExternalFilesDir(null), "persistantTrips/1/predefinedTrips");
		assertFalse(new File(stored, "9.trip").exists());
		assertFalse(new File(stored, "11.trip").exists());
	}

	private static PersistentTrip route(List<PersistentTrip> routes, String id) {
		// Linear search by id; gives null when no route has it.
		for (PersistentTrip route : routes)
			if (route.getId().equals(id))
				return route;
		return null;
	}

	@Test
	public void aTappedRouteOpensAsThemedRouteAndSavingKeepsItsMap() throws Exception {
		MVVCyclePlannerActivity app = OfflineTilesTest.start().get();
		awaitRoutes(app, "3", "6", "9", "11");
		ListView list = openThemedRoutes(app);
		PersistentTripView row = (PersistentTripView) list.getAdapter().getView(0, null, list);
		PersistentTrip route = row.getPersistentTrip();
		row.performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// A themed route opens in trip details with its button labelled for saving.
		Button save = ((TripDetailsOverlay) app.getTopOverlay()).findViewById(R.id.save_button);
		assertEquals(app.getString(R.string.tripdetails_save), save.getText());

		save.performClick();
		// Saving caches the route's map tiles. awaitCached waits until all of them are stored, and
		// the button then reads delete.
		Set<String> tiles = OfflineTilesTest.tilesOf(route);
		OfflineTilesTest.awaitCached(tiles, tiles);
		assertEquals(app.getString(R.string.tripdetails_delete), save.getText());
		// marked in its stored copy, so that the next start keeps its map too
		final File meta = new File(app.getExternalFilesDir(null), "persistantTrips/1/predefinedTrips/" + route.getId() + ".meta");
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// TILES_SAVED is read from the stored meta file itself, not from the route held in
				// memory.
				return Boolean.TRUE.equals(storedMeta(meta).get("TILES_SAVED"));
			}
		});
		assertEquals(true, storedMeta(meta).get("TILES_SAVED"));
	}

	@Test
	public void aRouteWhoseSaveWasCutShortIsLoadedAgain() throws Exception {
		MVVCyclePlannerActivity app = OfflineTilesTest.start().get();
		awaitRoutes(app, "3", "6", "9", "11");
		File meta = new File(app.getExternalFilesDir(null), "persistantTrips/1/predefinedTrips/6.meta");
		// With 6.meta deleted, initAsync must load route 6 again and write a new meta file for it.
		assertTrue(meta.delete());
		app.persistentTripManager.initAsync();
		await(meta::exists);
		assertTrue(route(awaitRoutes(app, "3", "6", "9", "11"), "6").getMetaData() != null);
	}

	private static TripMetaData storedMeta(File file) {
		// Reads the file as one serialized TripMetaData. Any failure, such as a file not yet
		// written, gives an empty TripMetaData, so await keeps polling.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (TripMetaData) in.readObject();
		} catch (Exception e) {
			return new TripMetaData();
		}
	}
}
