package com.ixvatro.common.vehiclesharing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

/**
 * Signs in at one vehicle-sharing provider and books its vehicles. Every process (sign-in,
 * preparing a booking, booking, listing bookings) runs at the provider and reports to the process
 * listener from a worker thread. A manager is also the cancel listener of the progress dialog
 * that its processes show: cancelling the dialog drops the running process's answer.
 */
public interface IVehicleSharingManager extends DialogInterface.OnCancelListener {

	/**
	 * Reports a process of a manager. Type names the process ("Login", "PrepareBooking",
	 * "Booking", "ActiveBookings"); the overlays build the I18n keys of their texts from it.
	 */
	interface VehicleSharingProcessListener {
		void onProcessStarted(String type);

		/**
		 * @param errorType -18 when the user is not signed in at the provider, else -1
		 * @param errorKey the provider's code for the refusal
		 * @param message the provider's text for the refusal
		 */
		void onProcessError(String type, int errorType, int errorKey, String message);

		void onProcessFinished(String type);
	}

	void setListener(VehicleSharingProcessListener listener);

	/**
	 * Adds the signed-in user's bookings at the provider to the list, then finishes the process.
	 */
	void getActiveBookings(ArrayList<VehicleBookingData> bookings);

	/** The provider's logo, or -1 when it has none. */
	int getProviderIconID();

	/** Whether the user is signed in at the provider; the sign-in is kept in the app preferences. */
	boolean isLoggedIn();

	/** Asks the provider whether the vehicle can be booked for the booking's times. */
	void prepareVehicleBooking(VehicleBookingData bookingData);

	void bookVehicle(VehicleBookingData bookingData);

	/** Signs in again with the stored login, without asking the user. */
	void autoLogin();

	/** The vehicle with a button to book it; the click goes to the listener. */
	AbstractVehicleBookingView createBookingOverviewView(Context context, VehicleBookingData bookingData, View.OnClickListener listener);

	/** What is about to be booked, with a button to confirm it; the click goes to the listener. */
	AbstractVehicleBookingView createBookingConfirmationView(Context context, VehicleBookingData bookingData, View.OnClickListener listener);

	/** User name and password for the provider; the sign-in reports to the given listener. */
	View createBookingLoginView(Context context, String type, VehicleSharingProcessListener listener);
}
