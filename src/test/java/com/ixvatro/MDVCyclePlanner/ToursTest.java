/*
 * Checks the tour search of the themed routes screen through MVVCyclePlannerActivity under
 * Robolectric. setUp switches the tour search on in CyclePlannerConfig and gives every EFA config
 * the same tour base URL. It then opens the screen from the menu and waits until the filter's
 * choices are stored in the app preferences. Tests search, page and filter the result list, open a
 * tour's details and share its track, reading rows through the list adapter and waiting with
 * waitForTicks.
 */
package com.ixvatro.MDVCyclePlanner;

import static com.ixvatro.MDVCyclePlanner.AppTestSupport.text;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.waitForTicks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.ixvatro.MDVCyclePlanner.ui.AllTripsListOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TourDetailsImageViewPagerAdapter;
import com.ixvatro.MDVCyclePlanner.ui.TourDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TourView;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.common.gpx.GPXFileParser;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.basic.outdooractive.TourImage;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import server.StandInServer;

/**
 * The tour search of the themed routes, which this app's config leaves off: searched page by
 * page at the stand-in's tour portal, filtered, a tour's details with its pictures, and its track
 * shared as a GPX file.
 */
@RunWith(RobolectricTestRunner.class)
public class ToursTest {

	private MVVCyclePlannerActivity app;
	private AllTripsListOverlay tours;
	/**
	 * The overlay's list of results; its adapter holds one row per tour and, while more pages may
	 * follow, a load-more button at the end.
	 */
	private ListView list;

	@Before
	public void setUp() {
		StandInServer.start();
		// The share test reads its GPX file from getExternalFilesDir, so external storage is
		// reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup().get();
		CyclePlannerConfig config = CyclePlannerConfig.getInstance();
		config.AllTrips_EnableOutdoorActive = true;
		// The filter dialog's distance and rise limits come from these lists; the filter test
		// expects 30 km and 500 m, both taken from them.
		config.AllTrips_DistanceValues = new int[] { 10, 30, 50, -1 };
		config.AllTrips_RiseValues = new int[] { 100, 300, 500, -1 };
		for (AppConfig.EfaConfig efa : config.EfaConfigs.values())
			efa.OutdoorActive_BaseUrl = "https://rad.transit.example/outdooractive";
		// Robolectric's clickMenuItem selects the menu entry as a tap would, putting the tour list
		// overlay on top.
		shadowOf(app).clickMenuItem(R.id.menu_themed_routes);
		tours = (AllTripsListOverlay) app.getTopOverlay();
		list = tours.findViewById(R.id.persistent_trips_list_view);
		// The filter's choices are loaded when the list is shown, and kept for the next time.
		SharedPreferences prefs = ProfileManager.getInstance().getAppPreferences();
		waitForTicks(() -> prefs.contains("OutdoorActive.Categories") && prefs.contains("OutdoorActive.Regions"));
	}

	@Test
	public void aSearchListsAPageAndMoreLoadsTheNextUntilThereIsNone() {
		tours.findViewById(R.id.search_button).performClick();
		// 21 rows: a full first page of 20 tours and the load-more button.
		waitForTicks(() -> list.getAdapter().getCount() == 21);
		assertTrue(row(0) instanceof TourView);
		Button more = (Button) row(20);
		assertEquals(app.getString(R.string.outdoor_active_load_more), more.getText());

		more.performClick();
		// The second page adds 6 tours: 26 tours and the button make 27.
		waitForTicks(() -> list.getAdapter().getCount() == 27);
		((Button) row(26)).performClick();
		// an empty page ends the list without a button
		waitForTicks(() -> list.getAdapter().getCount() == 26);
		// The rows keep search order across pages: the first page's first tour stays at 0, and
		// tour 26 ends the list.
		assertEquals("Lakeside Ride 1", text(row(0), R.id.tour_label));
		assertEquals("Hill Climb 26", text(row(25), R.id.tour_label));
	}

	@Test
	public void theWhatAndWhereChoicesFilterTheSearch() {
		tours.findViewById(R.id.categories_button).performClick();
		ListView categories = ShadowDialog.getLatestDialog().findViewById(R.id.categories_listview);
		// The adapter builds the item view, and the test clicks that view itself, not an item of
		// the dialog's list.
		categories.getAdapter().getView(1, null, categories).performClick();
		tours.findViewById(R.id.regions_button).performClick();
		ListView regions = ShadowDialog.getLatestDialog().findViewById(R.id.regions_listview);
		CheckedTextView fiveLakes = (CheckedTextView) regions.getAdapter().getView(0, null, regions);
		// sorted by title
		assertEquals("Five Lakes", fiveLakes.getText().toString());
		fiveLakes.performClick();
		assertEquals("Mountain bike", ((TextView) tours.findViewById(R.id.categories_button)).getText().toString());

		tours.findViewById(R.id.search_button).performClick();
		// the stand-in's mountain bike tours in the Five Lakes, and the button for more (the four
		// themed routes, listed at start, are no tours)
		waitForTicks(() -> list.getAdapter().getCount() == 4 && row(0) instanceof TourView);
		assertEquals("Meadow Tour 4", text(row(0), R.id.tour_label));
		assertEquals("Lakeside Ride 13", text(row(1), R.id.tour_label));
		assertEquals("Meadow Tour 22", text(row(2), R.id.tour_label));
	}

	@Test
	public void closingTheFilterUntouchedKeepsItsLimits() {
		TextView filter = tours.findViewById(R.id.categories_button);
		filter.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.distance_seekbar)).setProgress(40);
		((SeekBar) dialog.findViewById(R.id.rise_seekbar)).setProgress(60);
		dialog.findViewById(R.id.close_button).performClick();
		// opened again with 30 km and 500 m, and closed as it came
		filter.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
		// The label joins the two limits with ", ", each as its string, a colon and the value with
		// its unit.
		assertEquals(app.getString(R.string.outdoor_active_max_distance) + ": 30 km, "
				+ app.getString(R.string.outdoor_active_max_rise) + ": 500 m", filter.getText().toString());
	}

	@Test
	public void aTappedTourShowsItsDetailsWithItsPictures() {
		TourDetailsOverlay details = openTour(1);
		assertEquals("Hill Climb 2", text(details, R.id.tour_label));
		assertEquals(app.getString(R.string.outdoor_active_ascent) + ": 114 m", text(details, R.id.ascent));
		assertEquals(app.getString(R.string.outdoor_active_lowest_point) + ": 520 m", text(details, R.id.lowest_point));
		assertEquals(app.getString(R.string.outdoor_active_highest_point) + ": 634 m", text(details, R.id.highest_point));
		// three pictures, a dot for each; the first is shown with its credits
		ViewPager pager = details.findViewById(R.id.image_view_pager);
		assertEquals(3, ((RadioGroup) details.findViewById(R.id.indicator_radio_group)).getChildCount());
		// A ViewPager holds its page views as children, so child 0 is the first page added, with
		// the image as its own first child.
		LinearLayout page = (LinearLayout) pager.getChildAt(0);
		assertEquals("© Photographer 1, CC BY 4.0, Stand-in tour portal", text(page, R.id.copyright_note));
		NetworkImageView picture = (NetworkImageView) page.getChildAt(0);
		assertTrue(picture.getImageURL(), picture.getImageURL().endsWith("/@@rrp.comm.outdooractive-image/t2-1/mobile"));
		// Waiting for the drawable also lets the download finish within this test, for the reason
		// given in the sharing test.
		waitForTicks(() -> picture.getDrawable() != null);
	}

	@Test
	public void aRowReusedForATourWithoutSourceShowsNone() {
		TourView row = new TourView(app);
		// Gson fills only title and sourceName, enough for the source line to show.
		row.setTour(new Gson().fromJson("{\"title\":\"Isar\",\"sourceName\":\"Portal\"}", Tour.class));
		assertEquals(View.VISIBLE, row.findViewById(R.id.tour_source).getVisibility());
		// A fresh Tour has no source, so reusing the row must hide the line rather than keep the
		// earlier one.
		row.setTour(new Tour());
		assertEquals(View.GONE, row.findViewById(R.id.tour_source).getVisibility());
	}

	@Test
	public void theDetailsPicturesOfEachTourShareTheirDownloadThreads() {
		// The first adapter may start the download threads; the count is taken only after it, so
		// two more adapters must add none.
		new TourDetailsImageViewPagerAdapter(app, new ArrayList<TourImage>());
		int threads = downloadThreads();
		new TourDetailsImageViewPagerAdapter(app, new ArrayList<TourImage>());
		new TourDetailsImageViewPagerAdapter(app, new ArrayList<TourImage>());
		assertEquals(threads, downloadThreads());
	}

	private static int downloadThreads() {
		int n = 0;
		// getAllStackTraces covers live threads; Volley's dispatcher threads are Thread subclasses
		// in its own package, so the class name tells them apart.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith("com.android.volley."))
				n++;
		return n;
	}

	@Test
	public void sharingATourSendsItsTrackAsAGpxFile() throws Exception {
		TourDetailsOverlay details = openTour(1);
		// The pictures' request queue outlives a test, and a picture whose answer a test's end drops
		// stays in flight there, holding back the same picture in a later test: so it is waited for.
		NetworkImageView picture = (NetworkImageView) ((LinearLayout) ((ViewPager) details.findViewById(R.id.image_view_pager)).getChildAt(0)).getChildAt(0);
		waitForTicks(() -> picture.getDrawable() != null);
		Tour tour = (Tour) GlobalDataManager.getInstance().getGlobalValue("SelectedTour");
		details.findViewById(R.id.share_button).performClick();
		// Runs what the share click posted to the main looper before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();

		// The started activity is a chooser carrying the send intent in EXTRA_INTENT.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Hill Climb 2", send.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString().trim());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI's path is resolved under the external files directory, where the GPX file
		// was written.
		File file = new File(app.getExternalFilesDir(null), stream.getPath());
		assertEquals("t2.gpx", file.getName());
		GPXFileParser parser = new GPXFileParser(true, null);
		parser.parseGPX(Files.readAllBytes(file.toPath()));
		// Only the first segment's point count is compared between the tour's track and the parsed
		// file.
		assertEquals(tour.getGpxTrack().getTrackSegments().get(0).getTrackPoints().size(),
				parser.getGPXList().get(0).getTracks().get(0).getTrackSegments().get(0).getTrackPoints().size());
	}

	/** Searches and taps the tour in a row of the first page. */
	private TourDetailsOverlay openTour(int position) {
		tours.findViewById(R.id.search_button).performClick();
		// Waits for the full first page, so position must be below 20.
		waitForTicks(() -> list.getAdapter().getCount() == 21);
		row(position).performClick();
		waitForTicks(() -> app.getTopOverlay() instanceof TourDetailsOverlay);
		return (TourDetailsOverlay) app.getTopOverlay();
	}

	private View row(int position) {
		// No view is passed for reuse, so each call asks the adapter for a row view of its own
		// rather than the one on screen.
		return list.getAdapter().getView(position, null, list);
	}
}
