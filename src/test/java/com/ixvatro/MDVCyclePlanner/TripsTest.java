/*
 * Checks trip search and the trip screens of MVVCyclePlannerActivity under Robolectric against
 * StandInServer. setUp clears the search globals and any stored elevation profile, then saves
 * Origin and Destination. search and clickSearch tick the route-type boxes in panel order and
 * press search, and openBikeTripDetails adds a via and opens the first bike-only trip. Checks read
 * the top overlay, the globals the app writes into GlobalDataManager such as SelectedTrip and
 * SelectedTripElevationProfile, and the intents the activity starts. The last test builds cards
 * from trips made by knownTrip, so its figures are worked out without the server.
 */
package com.ixvatro.MDVCyclePlanner;

import static com.ixvatro.MDVCyclePlanner.AppTestSupport.place;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.settle;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.shown;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.text;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.ui.ElevationProfileOverlay;
import com.ixvatro.MDVCyclePlanner.ui.ITTripView;
import com.ixvatro.MDVCyclePlanner.ui.TripDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TripEventDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TripOverviewView;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.ui.views.trip.TripView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import map.MapView;
import server.StandInServer;

/**
 * The trip jobs from the main screen: search, trip list, trip details, trip event details, the
 * trip on the map with its elevation profile, and feedback, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {

	private MVVCyclePlannerActivity activity;

	@Before
	public void setUp() {
		StandInServer.start();
		activity = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup().get();
		// Globals outlive a test; each test gives the places it searches between.
		GlobalDataManager data = GlobalDataManager.getInstance();
		// SelectedTripElevationProfile is cleared too, since tests wait for it to become non-null
		// and a profile left by an earlier test would end that wait at once.
		for (String key : new String[] { "Via", "DateTime", "DepartureOrArrivalTime", "SelectedTripElevationProfile" })
			data.removeGlobalValue(key);
		data.saveGlobalValue("Origin", place("1000007", "Pasing"));
		data.saveGlobalValue("Destination", place("1000004", "Odeonsplatz"));
	}

	// Search

	@Test
	public void searchListsTheTripsOfEachCheckedRouteTypeWithDescriptionAndTicketLine() {
		// Bike only and bike on public transport are ticked, so two categories are stored and two
		// groups are labelled.
		TripOverviewView overview = search(true, true, false);
		assertEquals(2, ((List<?>) GlobalDataManager.getInstance().getGlobalValue("SelectedTripCategories")).size());
		assertEquals("Bike only\nBike on public transport", texts(overview, R.id.container_label));

		ITTripView bike = (ITTripView) shown(overview, ITTripView.class).get(0);
		// The bike-only card's description ends "against a car"; the train card's description
		// below does not.
		assertTrue(text(bike, R.id.trip_description).matches("\\d+ m uphill\n\\d+ kcal burnt, that is \\d+ muesli bars\n\\d+ g CO2 saved against a car"));

		List<View> onTrain = shown(overview, TripView.class);
		assertEquals(3, onTrain.size());
		assertTrue(text(onTrain.get(0), R.id.trip_description).matches("\\d+ m uphill\n\\d+ kcal burnt, that is \\d+ muesli bars\n\\d+ g CO2 saved"));
		// the fare and the day ticket for the bike
		assertTrue(text(onTrain.get(0), R.id.trip_ticket_info).matches("€\\d+\\.\\d\\d \\+ €3\\.20 \\(Bike\\)"));
	}

	@Test
	public void aSearchWithoutTripsOrWithAServerErrorShowsTheMessage() {
		// Both places lie at the same station: there is no train to take.
		GlobalDataManager.getInstance().saveGlobalValue("Origin", place("1000001", "Marienplatz"));
		GlobalDataManager.getInstance().saveGlobalValue("Destination", place("2000002", "Deutsches Museum"));
		// texts joins every shown text in the container, so the message must be its only text once
		// trimmed.
		assertEquals("No routes found.", texts(search(false, true, false), R.id.container).trim());

		activity.onBackPressed();
		Odv unknown = place("", "Nowhere at all");
		GlobalDataManager.getInstance().saveGlobalValue("Destination", unknown);
		assertEquals("No trips found", texts(search(false, true, false), R.id.container).trim());
	}

	@Test
	public void aSearchFromTheCurrentPositionWaitsForAFix() {
		Odv here = new Odv("MRCV");
		here.setType("current_position");
		GlobalDataManager.getInstance().saveGlobalValue("Origin", here);
		// Robolectric's grantPermissions makes the app see fine location as granted, so the search
		// can go on to wait for a position fix.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		clickSearch(true, false, false);
		View overview = activity.getTopOverlay();
		settle(500);
		// After settle(500) with no fix yet, a dialog is showing and no trip card is listed.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, shown(overview, ITTripView.class).size());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.13736);
		fix.setLongitude(11.57549);
		fix.setTime(System.currentTimeMillis());
		// Robolectric hands the fix to the location listeners registered with the LocationManager;
		// the search then runs and the dialog closes.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> shown(overview, ITTripView.class).size() == 1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theRouteTypeChosenInTheSettingsGoesIntoTheSearch() {
		// This preference value is set beforehand; the category's persistent parameters saved on
		// submit must not contain its key.
		ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_update_interval", "average");
		activity.findViewById(R.id.routing_settings_button).performClick();
		((Spinner) activity.getTopOverlay().findViewById(R.id.route_type_spinner)).setSelection(1);
		activity.getTopOverlay().findViewById(R.id.submit_button).performClick();
		settle(0);
		// The global is read as a list of TripCategoryMetaData, unchecked, and only its first
		// category is inspected.
		HashMap<String, String> parameters = ((List<TripCategoryMetaData>) GlobalDataManager.getInstance().getGlobalValue("TripCategories")).get(0).getPersistentTripParameters();
		assertFalse(parameters.containsKey("prefs_key_hermes_update_interval"));

		openBikeTripDetails();
		assertEquals("GREEN", text(activity.getTopOverlay(), R.id.route_environment_text));
	}

	// Trip details, trip events, map, feedback

	@Test
	public void aChosenTripOpensItsDetailsWithEventsTextsAndElevation() {
		Trip trip = openBikeTripDetails();
		GlobalDataManager data = GlobalDataManager.getInstance();
		// assertSame checks identity: the app stores the very Trip of the clicked card and the
		// activity's own itTripIndiv.
		assertSame(trip, data.getGlobalValue("SelectedTrip"));
		assertSame(activity.itTripIndiv, data.getGlobalValue("SelectedTripIndividualizer"));

		View details = activity.getTopOverlay();
		assertTrue(details instanceof TripDetailsOverlay);
		assertTrue(text(details.findViewById(R.id.it_trip_summary_view), R.id.trip_description).contains("m uphill"));
		assertEquals("ASPHALT", text(details, R.id.track_quality_text));
		assertEquals("URBAN", text(details, R.id.route_environment_text));
		// start, the turn at the via (with its direction icon), arrival
		List<View> events = shown(details, TripEventView.class);
		assertEquals(3, events.size());
		assertEquals("turn into Hauptbahnhof", text(events.get(1), R.id.trip_event_action_name));

		waitFor(() -> data.getGlobalValue("SelectedTripElevationProfile") != null);
		ElevationData elevation = (ElevationData) data.getGlobalValue("SelectedTripElevationProfile");
		assertNotNull(elevation.getElevationImage());
		// The profile's length may differ from the route length by at most 50, the delta argument
		// of assertEquals.
		assertEquals(trip.getRouteLength(), elevation.getLength(), 50);
	}

	@Test
	public void aChosenTripEventOpensItsDetails() {
		openBikeTripDetails();
		shown(activity.getTopOverlay(), TripEventView.class).get(0).performClick();
		settle(0);
		View eventDetails = activity.getTopOverlay();
		assertTrue(eventDetails instanceof TripEventDetailsOverlay);
		// The first event is the start, named after the origin.
		assertEquals("Cycle from München, Pasing", text(eventDetails, R.id.trip_event_action_name));
		assertEquals("ROAD", text(eventDetails, R.id.track_structure_text));
		// the icon of the surroundings
		assertEquals(1, ((ViewGroup) eventDetails.findViewById(R.id.property_icon_container)).getChildCount());
	}

	@Test
	public void tripEventDetailsInFrontAgainShowTheirIconOnce() {
		openBikeTripDetails();
		shown(activity.getTopOverlay(), TripEventView.class).get(0).performClick();
		settle(0);
		TripEventDetailsOverlay eventDetails = (TripEventDetailsOverlay) activity.getTopOverlay();
		eventDetails.onComingToFront();
		// The container must still hold one icon, so coming to front again replaces the icon
		// rather than adding another.
		assertEquals(1, ((ViewGroup) eventDetails.findViewById(R.id.property_icon_container)).getChildCount());
	}

	@Test
	public void theTripOnTheMapWithItsElevationProfile() {
		// The companion's bar, which would go on top of the profile, has its own test.
		AppConfig.getInstance().HERMES_Support_Enabled = false;
		Trip trip = openBikeTripDetails();
		// The map is opened only after the profile has arrived, so the overlay shows it at once.
		waitFor(() -> GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile") != null);
		activity.findViewById(R.id.map_button).performClick();
		settle(0);
		MapView map = (MapView) activity.findViewById(R.id.map_view);
		// One map line for each leg of the trip.
		assertEquals(trip.getPartialTripCount(), map.getLineCount());
		View profile = activity.getTopOverlay();
		assertTrue(profile instanceof ElevationProfileOverlay);
		ElevationData elevation = (ElevationData) GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile");
		assertEquals(new DecimalFormat("#0.0").format(elevation.getLength() / 1000) + " km", text(profile, R.id.length));

		// A tap on the profile marks that point on the map.
		ImageView image = (ImageView) shown(profile.findViewById(R.id.elevation_scroller_container), ImageView.class).get(0);
		// The image is given a 400 by 300 frame so that the touch at x 200, y 100 lands inside it,
		// halfway across its width.
		image.layout(0, 0, 400, 300);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap; the last argument is the meta
		// state.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 100, 0));
		settle(0);
		assertEquals(1, map.getMarkerCount());

		// From the figures a tap on the handle hides the profile.
		profile.findViewById(R.id.drag_area).performClick();
		settle(0);
		// The details are the top overlay again once the profile is hidden.
		assertTrue(activity.getTopOverlay() instanceof TripDetailsOverlay);
	}

	@Test
	public void aProfileThatArrivesAfterTheMapOpenedFillsItsOverlay() {
		AppConfig.getInstance().HERMES_Support_Enabled = false;
		shown(search(true, false, false), ITTripView.class).get(0).performClick();
		// At once: the profile's answer waits on the main thread until it runs.
		activity.findViewById(R.id.map_button).performClick();
		// Captured at once, so the checks below read the overlay that was shown before the profile
		// existed.
		View profile = activity.getTopOverlay();
		settle();
		assertEquals(activity.getString(R.string.elevation_data_none), text(profile, R.id.elevation_data_infoview));

		waitFor(() -> GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile") != null);
		ElevationData elevation = (ElevationData) GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile");
		// The same overlay, not a new one, now shows the length and hides the image's info view.
		assertEquals(new DecimalFormat("#0.0").format(elevation.getLength() / 1000) + " km", text(profile, R.id.length));
		assertFalse(profile.findViewById(R.id.elevation_image_infoview).isShown());
	}

	@Test
	public void feedbackOnATripIsAMailToSupport() {
		openBikeTripDetails();
		activity.findViewById(R.id.send_feedback_button).performClick();
		settle(0);
		// The started activity is a chooser whose EXTRA_INTENT holds the mail.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@transit.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Feedback: Android Radroutenplaner App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text opens with the trip's origin and destination names joined by " - ".
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("München, Pasing - München, Odeonsplatz"));
	}

	// Rules

	/**
	 * The card description of the app's builder: 105 kJ a km (by bike on a trip with public
	 * transport, over the whole length on a bike trip), kcal = kJ / 4.184, a muesli bar 216 kJ,
	 * 168 g CO2 a km less what the trip emits, never below 0.
	 */
	@Test
	public void theDescriptionCountsEnergyAndCo2OfTheTrip() {
		TripView card = new TripView(activity);
		// The activity's own itTripIndiv builds the description, the same object the app saves as
		// SelectedTripIndividualizer.
		card.setDescriptionBuilder(activity.itTripIndiv);
		// 10 km gives 1050 kJ: 1050 / 4.184 is 250.96, shown as 250, and 1050 / 216 is 4.86, shown
		// as 4, so both are cut down, not rounded; CO2 is 1680 less 500, which is 1180.
		card.setTrip(knownTrip(10000, "TotalCO2Emission", "500", "ElevationTotalUp", "120"));
		assertEquals("120 m uphill\n250 kcal burnt, that is 4 muesli bars\n1180 g CO2 saved", text(card, R.id.trip_description));
		// 1680 less 5000 would be negative, so 0 is shown.
		card.setTrip(knownTrip(10000, "TotalCO2Emission", "5000"));
		assertTrue(text(card, R.id.trip_description).endsWith("\n0 g CO2 saved"));

		// A bike trip without elevation drops the first line.
		ITTripView bikeCard = new ITTripView(activity);
		bikeCard.setDescriptionBuilder(activity.itTripIndiv);
		// 5 km gives 525 kJ: 125.48 kcal shown as 125, 2.43 bars shown as 2, and with no
		// TotalCO2Emission attribute the full 840 g.
		bikeCard.setTrip(knownTrip(5000));
		assertEquals("125 kcal burnt, that is 2 muesli bars\n840 g CO2 saved against a car", text(bikeCard, R.id.trip_description));
	}

	// helpers

	/** Over Hauptbahnhof, so that the ride has a turn. */
	private Trip openBikeTripDetails() {
		GlobalDataManager.getInstance().saveGlobalValue("Via", place("1000002", "Hauptbahnhof"));
		View bike = shown(search(true, false, false), ITTripView.class).get(0);
		bike.performClick();
		waitFor(() -> shown(activity.getTopOverlay(), TripEventView.class).size() == 3);
		// The card's own Trip, which the details test compares by identity with SelectedTrip.
		return ((ITTripView) bike).getTrip();
	}

	private TripOverviewView search(boolean cycleOnly, boolean cycleOnPt, boolean cycleAndRide) {
		clickSearch(cycleOnly, cycleOnPt, cycleAndRide);
		// final lets the lambda capture it; the overview is read right after the click, before any
		// result.
		final TripOverviewView overview = (TripOverviewView) activity.getTopOverlay();
		// Polls until no shown view in the overview has the id please_wait_group; the loop answers
		// false at the first one it finds.
		waitFor(() -> {
			for (View wait : shown(overview, View.class))
				if (wait.getId() == R.id.please_wait_group)
					return false;
			return true;
		});
		return overview;
	}

	/** Checks the route types in the routing panel's order and presses search. */
	private void clickSearch(boolean... checked) {
		List<View> boxes = shown(activity.getWindow().getDecorView(), CheckBox.class);
		// Only the first checked.length boxes are set; boxes past them keep their state.
		for (int i = 0; i < checked.length; i++)
			((CheckBox) boxes.get(i)).setChecked(checked[i]);
		activity.findViewById(R.id.search_button).performClick();
		settle(0);
	}

	/** One bike leg of the given length with the trip's attributes as key, value, ... */
	private static Trip knownTrip(float metres, String... attributes) {
		PartialTrip ride = new PartialTrip();
		// Mot 107 and both places are fixed; only the length and the attributes vary between
		// calls.
		ride.setMot(107);
		ride.setITDistance(metres);
		ride.setOrigin(place("1", "A"));
		ride.setDestination(place("2", "B"));
		Trip trip = new Trip();
		trip.addPartialTrip(ride);
		// The total length and the leg's distance are the same, so the energy comes out equal
		// whether it is worked out from the bike leg or from the whole length.
		trip.setTotalLength(metres);
		HashMap<String, String> generic = new HashMap<String, String>();
		// Pairs are read two at a time: ("TotalCO2Emission", "500", "ElevationTotalUp", "120")
		// gives two entries; an odd count throws ArrayIndexOutOfBoundsException on the last key,
		// and no attributes give an empty map.
		for (int i = 0; i < attributes.length; i += 2)
			generic.put(attributes[i], attributes[i + 1]);
		trip.setGenericAttributes(generic);
		return trip;
	}

	/** The shown texts inside every shown view with the id, one a line. */
	private static String texts(View parent, int id) {
		StringBuilder texts = new StringBuilder();
		// Unlike the texts of TicketsTest, this matches views of any type by id and then takes
		// every shown TextView inside each match.
		for (View view : shown(parent, View.class))
			if (view.getId() == id)
				for (View text : shown(view, TextView.class))
					texts.append(texts.length() > 0 ? "\n" : "").append(((TextView) text).getText());
		return texts.toString();
	}
}
