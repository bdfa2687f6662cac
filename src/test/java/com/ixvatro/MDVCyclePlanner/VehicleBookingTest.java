/*
 * Tests booking a shared vehicle from a place's details, against StandInServer and
 * SharingProvider. Each test builds a fresh activity and registers the provider key "mobisys" in
 * the AppConfig singleton, so that a place of that type offers booking. openVehicle leads from the
 * details overlay to a VehicleBookingOverlay whose vehicle has been looked up. From there the
 * tests go through sign-in, confirmation and an unpaid or a paid booking. They also check where
 * the booking button shows, and what happens when the vehicle lookup fails.
 */
package com.ixvatro.MDVCyclePlanner;

import static com.ixvatro.MDVCyclePlanner.AppTestSupport.settle;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.ui.OdvDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.VehicleBookingConfirmationOverlay;
import com.ixvatro.MDVCyclePlanner.ui.VehicleBookingLoginOverlay;
import com.ixvatro.MDVCyclePlanner.ui.VehicleBookingOverlay;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.CoordInfoDetails;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import server.StandInServer;
import vehiclesharing.SharingProvider;

/**
 * Booking the shared vehicle at a place from its details: the vehicle from the routing server,
 * signing in at the provider, the confirmation, and the booking, which the stand-in provider
 * answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleBookingTest {

	/**
	 * Built anew for each test in setUp, so no overlay stack carries over between tests.
	 */
	private MVVCyclePlannerActivity activity;

	@Before
	public void setUp() {
		StandInServer.start();
		// The field is static and aPaidBookingClosesTheBookingScreens sets it to true, so each
		// test starts from an unpaid provider again.
		SharingProvider.paid = false;
		activity = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup().get();
		// The app offers no provider of its own; this one lets places of type "mobisys" be booked.
		AppConfig.getInstance().VehicleSharingProviders.put("mobisys", "Mobility");
	}

	@Test
	public void aBookingSignsInConfirmsAndIsRefusedUnpaid() {
		// No session token is stored here, so the booking button on the vehicle overlay leads to
		// the login overlay first.
		openVehicle();
		activity.getTopOverlay().findViewById(R.id.vehicle_booking_button).performClick();
		settle();
		View login = activity.getTopOverlay();
		assertTrue(login instanceof VehicleBookingLoginOverlay);
		((EditText) login.findViewById(R.id.vehicle_sharing_user)).setText("anna");
		((EditText) login.findViewById(R.id.vehicle_sharing_password)).setText("secret");
		login.findViewById(R.id.vehicle_sharing_login_button).performClick();
		// The booking resumes after the sign-in: checked, then up for confirmation.
		waitFor(() -> activity.getTopOverlay() instanceof VehicleBookingConfirmationOverlay);
		// A successful sign-in leaves the user name in the app preferences under
		// "mobility_username".
		assertEquals("anna", ProfileManager.getInstance().getAppPreference("mobility_username"));

		View confirmation = activity.getTopOverlay();
		confirmation.findViewById(R.id.vehicle_booking_button).performClick();
		TextView error = (TextView) confirmation.findViewById(R.id.vehicle_booking_error);
		waitFor(error::isShown);
		// The error text doubles as the failure message, so a different refusal shows up in the
		// test report.
		assertTrue(error.getText().toString(), error.getText().toString().contains("not paid"));
		// A refused booking leaves the confirmation overlay on top, and the latest dialog,
		// presumably the wait indicator, no longer showing.
		assertSame(confirmation, activity.getTopOverlay());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aPaidBookingClosesTheBookingScreens() throws Exception {
		SharingProvider.paid = true;
		// Signing in directly and storing the session token up front lets the booking button skip
		// the login overlay.
		ProfileManager.getInstance().setAppPreference("mobility_sessiontoken", SharingProvider.signIn("anna", "secret").session);
		openVehicle();
		activity.getTopOverlay().findViewById(R.id.vehicle_booking_button).performClick();
		waitFor(() -> activity.getTopOverlay() instanceof VehicleBookingConfirmationOverlay);
		activity.getTopOverlay().findViewById(R.id.vehicle_booking_button).performClick();
		// With payment accepted, the booking overlays close and the place details are on top
		// again.
		waitFor(() -> activity.getTopOverlay() instanceof OdvDetailsOverlay);
	}

	@Test
	public void placeDetailsOfferBookingOnlyWhereAVehicleCanBeBooked() {
		OdvDetailsOverlay details = new OdvDetailsOverlay(activity);
		activity.showOverlay(details);
		details.setOdv(station());
		// The station's type "mobisys" matches the provider key added in setUp, so booking is
		// offered there.
		assertEquals(View.VISIBLE, details.findViewById(R.id.booking_button).getVisibility());
		// another place tapped while the details are shown
		details.setOdv(AppTestSupport.place("1000007", "Pasing"));
		// The same overlay is reused, so setOdv must hide the button again for a place that has no
		// bookable vehicle.
		assertEquals(View.GONE, details.findViewById(R.id.booking_button).getVisibility());
	}

	@Test
	public void aFailedVehicleLookupEndsTheWaitWithAnError() throws Exception {
		// nothing answers there
		for (AppConfig.EfaConfig efa : AppConfig.getInstance().EfaConfigs.values())
			efa.CoordRequest_BaseUrl = "https://127.0.0.1:9/";
		Odv station = station();
		// Every EFA configuration now points at a host where nothing answers, so the lookup of
		// this station's vehicle can only fail.
		VehicleBookingOverlay booking = new VehicleBookingOverlay(activity, station);
		activity.showOverlay(booking);
		settle();
		// The wait is over once the latest dialog has closed; the error text is then the first
		// child of the overlay's content area.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		TextView error = (TextView) ((ViewGroup) booking.findViewById(R.id.booking_overlay_content)).getChildAt(0);
		assertEquals(I18n.get("Error_General"), error.getText().toString());
	}

	/** The place where the vehicle stands. */
	private static Odv station() {
		// The type matches the provider key from setUp, and the coordinate-info details carry the
		// provider and operating-area ids that the booking overlay looks the vehicle up by.
		Odv station = new Odv("MRCV");
		station.setID("1000004");
		station.setName("Odeonsplatz");
		station.setType("mobisys");
		CoordInfoDetails ref = new CoordInfoDetails();
		ref.providerID = "MOBILITY";
		ref.operatingAreaID = "MUC";
		station.setCoordInfoDetails(ref);
		return station;
	}

	/** The details of the place where the vehicle stands, then its booking overlay. */
	private void openVehicle() {
		OdvDetailsOverlay details = new OdvDetailsOverlay(activity);
		activity.showOverlay(details);
		details.setOdv(station());

		// The booking overlay is on top at once, but its vehicle name view exists only after the
		// lookup has been answered, hence the wait before the name is read.
		details.findViewById(R.id.booking_button).performClick();
		settle();
		assertTrue(activity.getTopOverlay() instanceof VehicleBookingOverlay);
		waitFor(() -> activity.getTopOverlay().findViewById(R.id.vehicle_name) != null);
		assertEquals("Vehicle at Odeonsplatz", ((TextView) activity.getTopOverlay().findViewById(R.id.vehicle_name)).getText().toString());
	}
}
