/*
 * Tests an activity subclass whose first three trip categories carry settings objects. Each test
 * takes a category from the global "TripCategories" list, opens its CategorySettingsOverlay with a
 * long press on the category's check box, picks spinner entries and presses submit or cancel. It
 * then checks the category's persistent trip parameters or the overlay now on top. After each
 * click or selection the main looper is run on along its clock, because the app posts the
 * resulting work instead of doing it at once.
 */
package com.ixvatro.MDVCyclePlanner;

import static com.ixvatro.MDVCyclePlanner.AppTestSupport.settleAndTick;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.waitForTicks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.ui.CategorySettingsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.VehicleBookingLoginOverlay;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.MDVCyclePlanner.util.settings.AbstractTripCategorySettings;
import com.ixvatro.MDVCyclePlanner.util.settings.BikeSettings;
import com.ixvatro.MDVCyclePlanner.util.settings.CarSettings;
import com.ixvatro.MDVCyclePlanner.util.settings.PTSettings;
import com.ixvatro.MDVCyclePlanner.util.settings.ParkNRideSettings;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/**
 * The settings of a route type, which this app's route types have none of: opened by a long
 * press on the route type, kept on save and sent with its trip requests, put back on cancel; the
 * park and ride stations from the routing server, and the car-sharing sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CategorySettingsTest {

	/** This app with settings for its route types: bike, public transport, park and ride with car. */
	public static class SettingsApp extends MVVCyclePlannerActivity {
		@Override
		protected ArrayList<TripCategoryMetaData> initTripCategories() {
			// Index 2 gets two settings objects (park and ride, then car), so its overlay shows
			// both the station spinner and the car-sharing sign-in.
			ArrayList<TripCategoryMetaData> categories = super.initTripCategories();
			categories.set(0, withSettings(categories.get(0), new BikeSettings(this, R.string.route_type_cycle_only)));
			categories.set(1, withSettings(categories.get(1), new PTSettings(this, R.string.route_type_cycle_on_pt)));
			categories.set(2, withSettings(categories.get(2), new ParkNRideSettings(this, R.string.route_type_hire_cycle),
					new CarSettings(this, R.string.route_type_hire_cycle)));
			return categories;
		}

		/** The category again, with preferences of its own and the given settings. */
		private TripCategoryMetaData withSettings(TripCategoryMetaData plain, AbstractTripCategorySettings... settings) {
			// Only the settings list differs from the plain category; tag, label, check box,
			// config, container flag and description builder are copied. The long press in open()
			// therefore still reaches this category through the same check box.
			TripCategoryMetaData category = new TripCategoryMetaData(this, plain.getTag());
			category.setLabel(plain.getLabel());
			category.setCheckBox(plain.getCheckBox());
			category.setEfaConfig(plain.getEfaConfig());
			category.setITTripContainer(plain.isITTripContainer());
			category.setTripViewIndivilualizationBuilder(plain.getTripViewIndivilualizationBuilder());
			category.setTripCategorySettings(new ArrayList<AbstractTripCategorySettings>(Arrays.asList(settings)));
			return category;
		}
	}

	private SettingsApp app;

	@Before
	public void setUp() {
		// The server starts before the activity is built, so requests sent while the activity
		// starts up already get answers.
		StandInServer.start();
		app = Robolectric.buildActivity(SettingsApp.class).setup().get();
	}

	@Test
	public void aChangeKeptOnSaveIsSentWithTheTripRequests() {
		TripCategoryMetaData bike = category(0);
		CategorySettingsOverlay settings = open(bike);
		select(settings, R.id.cyclespeed_spinner, 2);
		settings.findViewById(R.id.submit_button).performClick();
		settleAndTick();
		// Submit closes the overlay; position 2 of the speed spinner is stored as "fast".
		assertTrue(app.getTopOverlay() != settings);
		assertEquals("fast", bike.getPersistentTripParameters().get("mobileBikeSpeedMacro"));
	}

	@Test
	public void cancelPutsBackWhatTheSettingsHeld() {
		TripCategoryMetaData bike = category(0);
		CategorySettingsOverlay settings = open(bike);
		select(settings, R.id.cyclespeed_spinner, 2);
		settings.findViewById(R.id.submit_button).performClick();
		settings = open(bike);
		// Selecting writes the parameter at once, before any save, as the next assertion shows. So
		// cancel has to put back the value held when the overlay opened.
		select(settings, R.id.cyclespeed_spinner, 0);
		assertEquals("slow", bike.getPersistentTripParameters().get("mobileBikeSpeedMacro"));
		settings.findViewById(R.id.cancel_button).performClick();
		settleAndTick();
		assertEquals("fast", bike.getPersistentTripParameters().get("mobileBikeSpeedMacro"));
	}

	@Test
	public void theParkAndRideStationsComeFromTheRoutingServer() {
		TripCategoryMetaData parkAndRide = category(2);
		CategorySettingsOverlay settings = open(parkAndRide);
		Spinner stations = settings.findViewById(R.id.station_spinner);
		// the best station, then the seven park and ride stations of the stand-in's place list
		waitForTicks(() -> stations.getAdapter().getCount() == 8);
		assertEquals(app.getString(R.string.pnr_stations_best_spot), stations.getAdapter().getItem(0));
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < 8; i++)
			names.add(stations.getAdapter().getItem(i));
		// The entry is picked by name, not by position, because the order of the stations after
		// the first one comes from the server's answer.
		select(settings, R.id.station_spinner, names.indexOf("Pasing"));
		settings.findViewById(R.id.submit_button).performClick();
		// Choosing a named station stores its id and switches the macro from the best-station
		// choice to "custom".
		assertEquals("1000007", parkAndRide.getPersistentTripParameters().get("paID"));
		assertEquals("custom", parkAndRide.getPersistentTripParameters().get("mobilePRMacro"));
	}

	@Test
	public void theStationsLoadedOnceFillTheSettingsOpenedAgain() {
		TripCategoryMetaData parkAndRide = category(2);
		CategorySettingsOverlay settings = open(parkAndRide);
		waitForTicks(() -> ((Spinner) settings.findViewById(R.id.station_spinner)).getAdapter().getCount() == 8);
		settings.findViewById(R.id.cancel_button).performClick();
		CategorySettingsOverlay again = open(parkAndRide);
		// The second opening must reach the same eight entries as the first.
		waitForTicks(() -> ((Spinner) again.findViewById(R.id.station_spinner)).getAdapter().getCount() == 8);
	}

	@Test
	public void cancelAfterASaveWithNoNewSnapshotKeepsTheSettings() {
		// Drives the settings object directly on a preferences file of its own, without an
		// overlay. The snapshot is taken and then cleared, so restore finds nothing and must leave
		// the saved value as it is.
		SharedPreferences prefs = app.getSharedPreferences("shelved", Context.MODE_PRIVATE);
		prefs.edit().putString("mobileBikeSpeedMacro", "fast").commit();
		BikeSettings settings = new BikeSettings(app, R.string.route_type_cycle_only);
		settings.setCategoryPreferences(prefs);
		settings.shelvePreferences();
		settings.clearShelvedPreferences();
		settings.restoreShelvedPreferences();
		assertEquals("fast", prefs.getString("mobileBikeSpeedMacro", null));
	}

	@Test
	public void theCarSharingSignInGoesThroughTheBookingScreens() {
		// With a sharing provider registered, the car settings show the sign-in line, which starts
		// out asking the user to log in.
		AppConfig.getInstance().VehicleSharingProviders.put("mobisys", "Mobility");
		CategorySettingsOverlay settings = open(category(2));
		TextView status = settings.findViewById(R.id.car_vehicle_sharing_login_status_text);
		assertEquals(app.getString(R.string.vehicle_sharing_please_login), status.getText().toString());
		settings.findViewById(R.id.car_vehicle_sharing_login_logout_button).performClick();
		settleAndTick();
		assertTrue(app.getTopOverlay() instanceof VehicleBookingLoginOverlay);
		((EditText) app.getTopOverlay().findViewById(R.id.vehicle_sharing_user)).setText("anna");
		((EditText) app.getTopOverlay().findViewById(R.id.vehicle_sharing_password)).setText("secret");
		app.getTopOverlay().findViewById(R.id.vehicle_sharing_login_button).performClick();
		// The login overlay closes on its own once the sign-in is answered. Until then the
		// settings overlay is not on top.
		waitForTicks(() -> app.getTopOverlay() == settings);
		// the panel is built again, signed in
		status = settings.findViewById(R.id.car_vehicle_sharing_login_status_text);
		// Signed in, the status reads the provider's number label followed by the user name, and
		// the button turns into logout.
		assertEquals(app.getString(R.string.vehicle_sharing_mobility_number) + " anna", status.getText().toString());
		assertEquals(app.getString(R.string.logout), ((TextView) settings.findViewById(R.id.car_vehicle_sharing_login_logout_button)).getText().toString());
	}

	@Test
	public void theBikeRouteTypeSavedIsShownWhenTheSettingsOpenAgain() {
		TripCategoryMetaData bike = category(0);
		CategorySettingsOverlay settings = open(bike);
		select(settings, R.id.bike_routetype_spinner, 2);
		settings.findViewById(R.id.submit_button).performClick();
		settings = open(bike);
		// The saved position comes back in the reopened spinner, and position 2 maps to "quiet".
		assertEquals(2, ((Spinner) settings.findViewById(R.id.bike_routetype_spinner)).getSelectedItemPosition());
		assertEquals("quiet", bike.getPersistentTripParameters().get("mobileBikeRouteOptimizationMacro"));
	}

	@Test
	public void theLongestWalkIsStoredInMinutes() {
		TripCategoryMetaData publicTransport = category(1);
		CategorySettingsOverlay settings = open(publicTransport);
		select(settings, R.id.pt_maxwalktime_spinner, 2);
		// Position 2 of the walk-time spinner is stored as "10" minutes, again without pressing
		// submit.
		assertEquals("10", publicTransport.getPersistentTripParameters().get("trITMOTvalue100"));
	}

	@SuppressWarnings("unchecked")
	private static TripCategoryMetaData category(int index) {
		// The index follows the order set in initTripCategories: 0 bike, 1 public transport, 2
		// park and ride.
		return ((List<TripCategoryMetaData>) GlobalDataManager.getInstance().getGlobalValue("TripCategories")).get(index);
	}

	/** A long press on the route type in the routing panel. */
	private CategorySettingsOverlay open(TripCategoryMetaData category) {
		// Runs the work left over from earlier steps first, so the long press lands on a settled
		// panel. The tick after it lets the overlay come up before it is checked.
		settleAndTick();
		category.getCheckBox().performLongClick();
		settleAndTick();
		assertTrue(app.getTopOverlay() instanceof CategorySettingsOverlay);
		return (CategorySettingsOverlay) app.getTopOverlay();
	}

	/** Chooses an entry of a spinner, as the user does. */
	private static void select(CategorySettingsOverlay settings, int spinner, int position) {
		((Spinner) settings.findViewById(spinner)).setSelection(position);
		// Lets the work the selection posts run, so the parameters are written before the test
		// reads them.
		settleAndTick();
	}
}
