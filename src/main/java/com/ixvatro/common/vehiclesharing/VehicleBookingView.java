/*
 * Builds the booking card that a manager hands to a booking overlay. The constructor inflates the
 * layout into this view and fills in the vehicle's name, its description when there is one, and
 * the booked time from the VehicleBookingData. It labels the one button with the string resource
 * it is given and wires the button to the click listener. The error line is looked up once and
 * kept, so that showError can later reveal the provider's refusal below the rest.
 */
package com.ixvatro.common.vehiclesharing;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvatro.common.R;

import java.util.Date;

/**
 * The vehicle of a booking (its name and description from the routing server) and the time it is
 * booked for, with one button: book it (overview) or confirm the booking (confirmation).
 */
class VehicleBookingView extends AbstractVehicleBookingView {

	private final TextView errorText;

	VehicleBookingView(Context context, VehicleBookingData bookingData, int buttonText, View.OnClickListener listener) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.vehicle_booking_view, this, true);
		((TextView) findViewById(R.id.vehicle_name)).setText(bookingData.getOdv().getName());
		TextView description = (TextView) findViewById(R.id.vehicle_description);
		// An empty or missing description leaves the description view as the layout defines it.
		if (bookingData.getOdv().getDescription() != null && bookingData.getOdv().getDescription().length() > 0) {
			description.setText(bookingData.getOdv().getDescription());
			description.setVisibility(VISIBLE);
		}
		TextView time = (TextView) findViewById(R.id.vehicle_booking_time);
		// A start of 0 means from now on, so only a set start shows the from–to range.
		if (bookingData.getTimeFrom() > 0) {
			time.setText(context.getString(R.string.vehicle_booking_time, format(context, bookingData.getTimeFrom()), format(context, bookingData.getTimeTo())));
		} else {
			time.setText(R.string.vehicle_booking_from_now);
		}
		Button button = (Button) findViewById(R.id.vehicle_booking_button);
		button.setText(buttonText);
		button.setOnClickListener(listener);
		errorText = (TextView) findViewById(R.id.vehicle_booking_error);
	}

	private static String format(Context context, long time) {
		Date date = new Date(time);
		return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
	}

	@Override
	public void showError(String message) {
		errorText.setText(message);
		errorText.setVisibility(VISIBLE);
	}
}
