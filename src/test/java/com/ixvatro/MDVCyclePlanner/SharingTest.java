/*
 * Robolectric tests that share a searched bike trip or a saved GPX track from its details and
 * check the intent that is started. setUp runs StandInServer, marks external storage mounted,
 * builds the main activity and stores Pasing, Odeonsplatz and Hauptbahnhof as origin, destination
 * and via. searchAndOpenBikeTrip leaves only the first shown checkbox ticked, searches and opens
 * the first trip. shareTripBy then presses share, checks the ways offered in the chooser dialog
 * and picks one. The offered ways depend on AppConfig and on whether a WhatsApp package is
 * installed. The GPX test drives the activity through commands and reads the shared content URI
 * back.
 */
package com.ixvatro.MDVCyclePlanner;

import static com.ixvatro.MDVCyclePlanner.AppTestSupport.place;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.settle;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.shown;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.MDVCyclePlanner.ui.ITTripView;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.trip.TripEventView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/**
 * Sharing a searched trip from its details by e-mail, SMS or WhatsApp, and a recorded GPX track
 * from its details as a file.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	private MVVCyclePlannerActivity activity;

	@Before
	public void setUp() {
		StandInServer.start();
		// The GPX tracks are kept on external storage, which Robolectric's device has unmounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup().get();
		GlobalDataManager data = GlobalDataManager.getInstance();
		// Cleared so that no earlier date or arrival choice reaches the search.
		for (String key : new String[] { "DateTime", "DepartureOrArrivalTime" })
			data.removeGlobalValue(key);
		data.saveGlobalValue("Origin", place("1000007", "Pasing"));
		data.saveGlobalValue("Destination", place("1000004", "Odeonsplatz"));
		data.saveGlobalValue("Via", place("1000002", "Hauptbahnhof"));
	}

	@Test
	public void aTripGoesByMailWithItsPlacesInTheSubjectAndItsEventsAsText() {
		Trip trip = searchAndOpenBikeTrip();
		// The e-mail choice starts a chooser, and the mail itself is that chooser's EXTRA_INTENT.
		Intent mail = shareTripBy("E-mail", "E-mail", "SMS").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", mail.getType());
		// The via of the search is a turn of the ride, not a leg of the trip, so the header names none.
		assertEquals("Bike route from München, Pasing to München, Odeonsplatz ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body must equal the trip's HTML as Html.fromHtml turns it into text.
		assertEquals(Html.fromHtml(trip.toHTML(activity, true)).toString(), mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void aTripGoesBySmsToTheDefaultSmsAppWhenTheConfigOffersMoreThanMail() {
		// A default SMS package is set so the SMS intent can be addressed to that package
		// directly.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		Trip trip = searchAndOpenBikeTrip();
		Intent sms = shareTripBy("SMS", "E-mail", "SMS");
		assertEquals("com.example.sms", sms.getPackage());
		long departure = trip.getRealtimeDepartureStamp();
		// The text is the header, a blank line, then the date, the departure and arrival times in
		// HH:mm and the duration in parentheses, ending in a colon and a blank line.
		assertEquals("Bike route from München, Pasing to München, Odeonsplatz \n\n" + DateTimeHelper.getDateString(departure, null) + ", " + DateTimeHelper.getTimeString(departure, "HH:mm") + " - "
				+ DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(), "HH:mm") + " ("
				+ DateTimeHelper.getDurationString(departure, trip.getRealtimeArrivalStamp(), false) + "):\n\n", sms.getStringExtra(Intent.EXTRA_TEXT));

		// With multiple share providers turned off, only E-mail is offered.
		AppConfig.getInstance().CyclePlanner_MultipleShareProviders = false;
		activity.findViewById(R.id.share_button).performClick();
		settle(0);
		assertArrayEquals(new String[] { "E-mail" }, labels(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void aTripGoesByWhatsAppWithItsEventsAndTurnsOnlyWhenWhatsAppIsInstalled() {
		searchAndOpenBikeTrip();
		activity.findViewById(R.id.share_button).performClick();
		settle(0);
		// Without WhatsApp installed, only E-mail and SMS are offered.
		assertArrayEquals(new String[] { "E-mail", "SMS" }, labels(ShadowAlertDialog.getLatestAlertDialog()));

		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		// Installing a package named com.whatsapp in the shadow package manager adds WhatsApp as a
		// third way.
		shadowOf(activity.getPackageManager()).installPackage(whatsApp);
		Intent chooser = shareTripBy("WhatsApp", "E-mail", "SMS", "WhatsApp");
		Intent message = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp", message.getPackage());
		String text = message.getStringExtra(Intent.EXTRA_TEXT);
		// the header and time line as by SMS, then the start, the turn at the via and the arrival
		assertTrue(text, text.matches("Bike route from München, Pasing to München, Odeonsplatz \n\n\\d\\d\\.\\d\\d\\.\\d{4}, \\d\\d:\\d\\d - .*\\):\n"
				+ "\\d\\d:\\d\\d cycle from\nMünchen, Pasing\n\n\\w+ \\w+ into Hauptbahnhof, then ride \\d+ m\n\n"
				+ "\\d\\d:\\d\\d you have reached\nMünchen, Odeonsplatz\n\n"));
	}

	@Test
	public void aGpxTrackGoesAsAContentUriThatTheReceivingAppCanRead() throws Exception {
		// The second argument is the track's id. It names both the folder and the file under
		// persistentGpxTracks, as the stored path below shows.
		PersistentGpxTrack recorded = new PersistentGpxTrack(track("Morning ride"), "1700000000000");
		// The save command writes the track, and the load command shows it on the top overlay,
		// whose share button is pressed next.
		send("SAVE_GPX_TRACK", "PERSISTENT_GPX_TRACK", recorded);
		send("LOAD_PERSISTENT_GPX_TRACK", "PERSISTENT_GPX_TRACK", recorded);
		activity.getTopOverlay().findViewById(R.id.share_button).performClick();
		settle(0);

		// The file share also starts a chooser, and the wrapped intent holds the subject and the
		// stream.
		Intent file = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject is the track name with a trailing space.
		assertEquals("Morning ride ", file.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
		Uri uri = file.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		// Starting the intent gave the receiving app a read grant on the stream, which the
		// provider of the manifest honours.
		assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(activity.getPackageManager().resolveContentProvider(uri.getAuthority(), 0).grantUriPermissions);
		File stored = new File(activity.getExternalFilesDir(null), "persistentGpxTracks/1700000000000/1700000000000.gpx");
		// Reading the URI through the content resolver must give exactly the bytes of the stored
		// file.
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(Files.readAllBytes(stored.toPath()), in.readAllBytes());
		}
	}

	// helpers

	/** Searches bike trips (over the via, so that the ride has a turn) and opens the first. */
	private Trip searchAndOpenBikeTrip() {
		// Only the first shown checkbox stays ticked; all the others are cleared.
		List<View> boxes = shown(activity.getWindow().getDecorView(), CheckBox.class);
		for (int i = 0; i < boxes.size(); i++)
			((CheckBox) boxes.get(i)).setChecked(i == 0);
		activity.findViewById(R.id.search_button).performClick();
		waitFor(() -> shown(activity.getTopOverlay(), ITTripView.class).size() > 0);
		ITTripView bike = (ITTripView) shown(activity.getTopOverlay(), ITTripView.class).get(0);
		bike.performClick();
		// Three events are expected: the start, the turn at the via and the arrival, as the
		// WhatsApp text lists them.
		waitFor(() -> shown(activity.getTopOverlay(), TripEventView.class).size() == 3);
		return bike.getTrip();
	}

	/**
	 * Presses share in the trip details, checks the offered ways and picks one; returns the intent
	 * that it started.
	 */
	private Intent shareTripBy(String way, String... offered) {
		activity.findViewById(R.id.share_button).performClick();
		settle(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.share_trip_chooser_title), shadowOf(dialog).getTitle().toString());
		assertArrayEquals(offered, labels(dialog));
		// Clicks the item at the index of way in offered, so way must be one of the offered
		// labels.
		shadowOf(dialog).clickOnItem(Arrays.asList(offered).indexOf(way));
		settle(0);
		// For E-mail and WhatsApp this is a chooser that wraps the real intent, and for SMS the
		// intent itself.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String[] labels(AlertDialog dialog) {
		ListView list = dialog.getListView();
		// Reads the item labels from the dialog's list adapter, in list order.
		String[] labels = new String[list.getAdapter().getCount()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = list.getAdapter().getItem(i).toString();
		return labels;
	}

	private void send(String name, String key, Object value) {
		Command command = new Command(name);
		command.setParameter(key, value);
		// Delivers the command with no source view, then runs what it queued on the main looper.
		activity.onCommandTriggered(null, command);
		settle(0);
	}

	private static GPXTrack track(String name) {
		GPXTrackSegment segment = new GPXTrackSegment();
		// Two points 0.05° of latitude apart, about 5.6 km, form the track's one segment.
		segment.addTrackPoint(new GPXWaypoint(48.1, 11.5));
		segment.addTrackPoint(new GPXWaypoint(48.15, 11.5));
		GPXTrack track = new GPXTrack();
		track.setName(name);
		track.addTrackSegment(segment);
		return track;
	}
}
