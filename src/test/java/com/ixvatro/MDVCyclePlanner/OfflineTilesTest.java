package com.ixvatro.MDVCyclePlanner;

import static com.ixvatro.MDVCyclePlanner.AppTestSupport.idle;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.settle;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.ListView;

import com.ixvatro.MDVCyclePlanner.map.tiles.CycleTileManager;
import com.ixvatro.MDVCyclePlanner.map.tiles.CycleTileService;
import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.MDVCyclePlanner.ui.MyTripsListOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TripDetailsOverlay;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tiles.TileDownloader;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.efa.basic.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import server.StandInServer;

/**
 * Offline map tiles: saved routes keep the tiles along them in the map tile cache, for the app's
 * zoom levels; deleting a route lets go of those no other route keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTilesTest {

	/**
	 * The main screen, with the tile service it binds and the stand-in server running, once its
	 * trip managers have read what is stored.
	 */
	public static ActivityController<MVVCyclePlannerActivity> start() throws InterruptedException {
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CycleTileService service = Robolectric.buildService(CycleTileService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), CycleTileService.class), service.onBind(null));
		ActivityController<MVVCyclePlannerActivity> app = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith("com.ixvatro.MDVCyclePlanner.model."))
				thread.join(5000);
		idle();
		return app;
	}

	/** The keys of the map tiles along a route at the app's zoom levels, on the server's grid. */
	public static Set<String> tilesOf(PersistentCycleRoute route) throws Exception {
		Set<String> tiles = new TreeSet<String>();
		for (int zoom : AppConfig.getInstance().CyclePath_PersistentZoomLevels)
			tiles.addAll(TileDownloader.tilesForRoute(route.getRoutePoints(), grid(), zoom));
		return tiles;
	}

	/** The server's tile grid. */
	private static MapConfiguration grid() throws Exception {
		return MapConfiguration.fromConfigFile(new String(new URL(AppConfig.getInstance().Map_Layer1_ConfigFile).openStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Those of the tiles that are in the map tile cache. */
	public static Set<String> cached(Set<String> tiles) {
		LinkedCache cache = ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
		Set<String> cached = new TreeSet<String>();
		for (String tile : tiles)
			if (cache != null && cache.inCache(tile))
				cached.add(tile);
		return cached;
	}

	/**
	 * Idles the main looper until the tile work asked for is done and the cache holds just these of
	 * the tiles (20 s at most).
	 */
	public static void awaitCached(Set<String> tiles, Set<String> expected) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		do {
			idle();
			Thread.sleep(50);
		} while (!(CycleTileManager.pendingWorkers() == 0 && cached(tiles).equals(expected)) && System.currentTimeMillis() < end);
		idle();
		assertEquals(expected, cached(tiles));
	}

	/** The texts a button shows from now on. */
	private static List<String> textsOf(Button button) {
		final List<String> texts = new ArrayList<String>();
		button.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		return texts;
	}

	private static boolean showsPercentages(List<String> texts) {
		for (String text : texts)
			if (text.matches("\\d+%"))
				return true;
		return false;
	}

	/** A track of about 5 km from Garching towards Freising, over the given share of the way. */
	private static GPXTrack track(double share) {
		GPXTrackSegment segment = new GPXTrackSegment();
		segment.addTrackPoint(new GPXWaypoint(48.2652, 11.6713));
		segment.addTrackPoint(new GPXWaypoint(48.2652 + 0.04 * share, 11.6713 + 0.023 * share));
		GPXTrack track = new GPXTrack();
		track.setName("Garching - Freising");
		track.addTrackSegment(segment);
		return track;
	}

	/** Notes the starts and ends of the tile work that it hears of. */
	private static class Heard implements CycleTileManager.CycleTileManagerListener {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		public void onDownloadStarted(PersistentCycleRoute trip) { events.add("started " + trip.getId()); }
		public void onDownloadFinished(PersistentCycleRoute trip) { events.add("finished " + trip.getId()); }
		public void onDownloadError(PersistentCycleRoute trip, int errorCode) { events.add("error " + errorCode); }
		public void onDownloadCancelled(PersistentCycleRoute trip) { }
		public void onDownloadPaused(PersistentCycleRoute trip) { }
		public void onDeleteStarted(PersistentCycleRoute trip) { }
		public void onDeleteFinished(PersistentCycleRoute trip) { }
		public void onDeleteProgress(PersistentCycleRoute trip, long progress, long total) { }
		public void onDownloadProgress(PersistentCycleRoute trip, long progress, long total) { }
	}

	/**
	 * The tile service works one route after another, also past one whose tiles are all cached and
	 * past one with satellite and hybrid layers, the latter without its grid; it fetches each
	 * satellite tile once, and stops itself when done, also after its client has left.
	 */
	@Test
	public void routesAreWorkedOneAfterAnotherAndTheServiceStopsWhenDone() throws Exception {
		start();
		AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
		ServiceController<CycleTileService> client = Robolectric.buildService(CycleTileService.class).create().bind();
		CycleTileService service = client.get();
		service.setMapConfig(grid());
		service.setSatMapConfig(grid());
		// a listener taken back before there is any work hears nothing
		Heard gone = new Heard(), heard = new Heard();
		service.addListener(gone);
		service.removeListener(gone);
		service.addListener(heard);

		PersistentGpxTrack ride = new PersistentGpxTrack(track(0.5), "1700000000001");
		service.enqueueDownload(ride, false);
		awaitCached(tilesOf(ride), tilesOf(ride));
		service.enqueueDownload(new PersistentGpxTrack(track(0.5), "1700000000002"), false);
		service.enqueueDownload(new PersistentGpxTrack(track(1), "1700000000003") {
			@Override
			public boolean isSatelliteTilesSupport() {
				return true;
			}

			@Override
			public boolean isHybridTilesSupport() {
				return true;
			}
		}, false);
		service.enqueueDownload(new PersistentGpxTrack(track(0.5), "1700000000004"), false);
		client.unbind();
		final boolean[] stopped = { false };
		service.setListener(s -> stopped[0] = true);
		waitFor(() -> heard.events.size() >= 8);
		// time for a late second finish
		settle(300);
		assertEquals(Arrays.asList("started 1700000000001", "finished 1700000000001", "started 1700000000002", "finished 1700000000002",
				"started 1700000000003", "finished 1700000000003", "started 1700000000004", "finished 1700000000004"), heard.events);
		assertTrue(stopped[0]);
		assertTrue(gone.events.isEmpty());
	}

	@Test
	public void aSavedTripKeepsTheTilesAlongItAndDeletingItLetsGoOfThoseNoOtherRouteKeeps() throws Exception {
		ActivityController<MVVCyclePlannerActivity> started = start();
		MVVCyclePlannerActivity app = started.get();
		// opened on a GPX file while running
		GPX gpx = new GPX();
		gpx.addTrack(track(1));
		Trip trip = gpx.toTrips().get(0);
		trip.getPartialTrip(0).setMot(107);
		GlobalDataManager.getInstance().saveGlobalValue("IMPORTED_TRIP", trip);
		started.pause().resume();
		idle();
		PersistentTrip route = new PersistentTrip();
		route.setTrip(trip);
		Set<String> tiles = tilesOf(route);
		// Tiles that other tests' routes keep stay, whatever happens here.
		Set<String> keptBefore = cached(tiles);

		Button save = app.getTopOverlay().findViewById(R.id.save_button);
		List<String> shown = textsOf(save);
		save.performClick();
		awaitCached(tiles, tiles);
		assertTrue(showsPercentages(shown));

		// a ride recorded along the first half of the way keeps its tiles too
		PersistentGpxTrack ride = new PersistentGpxTrack(track(0.5), "1700000000000");
		Command saveRide = new Command("SAVE_GPX_TRACK");
		saveRide.setParameter("PERSISTENT_GPX_TRACK", ride);
		saveRide.setParameter("SAVE_MAP_TILES", true);
		app.onCommandTriggered(null, saveRide);
		Set<String> kept = new TreeSet<String>(keptBefore);
		kept.addAll(tilesOf(ride));
		awaitCached(tiles, tiles);
		assertTrue(kept.size() < tiles.size());

		// deleted on a later start, from My trips
		app = start().get();
		shadowOf(app).clickMenuItem(R.id.menu_my_trips);
		idle();
		ListView list = ((MyTripsListOverlay) app.getTopOverlay()).findViewById(R.id.persistent_trips_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof PersistentTrip)
				list.getAdapter().getView(i, null, list).performClick();
		idle();
		save = ((TripDetailsOverlay) app.getTopOverlay()).findViewById(R.id.save_button);
		assertEquals(app.getString(R.string.tripdetails_delete), save.getText());
		shown = textsOf(save);
		save.performClick();
		kept.retainAll(tiles);
		awaitCached(tiles, kept);
		assertTrue(showsPercentages(shown));
		assertEquals(app.getString(R.string.tripdetails_save), save.getText().toString());

		// and saved again
		save.performClick();
		awaitCached(tiles, tiles);
	}
}
