package com.ixvatro.common.vehiclesharing;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A view of a vehicle-sharing provider that a booking overlay hosts: the vehicle to book or the
 * booking to confirm. The overlay shows the provider's refusals in it.
 */
public abstract class AbstractVehicleBookingView extends LinearLayout {

	public AbstractVehicleBookingView(Context context) {
		super(context);
	}

	/** Shows why the provider refused; the view stays usable so that the user can try again. */
	public abstract void showError(String message);
}
