/*
 * Shows a provider's confirmation view for one VehicleBookingData and books through a vehicle
 * sharing manager chosen by the booking Odv's type. A click books at once when the manager is
 * logged in. Otherwise it sets bookingProcessPending and asks the overlay listener for the login
 * view, and the booking is retried when this overlay comes back to front. The manager reports back
 * through the process callbacks: a start shows a progress dialog, an error either leads to a login
 * or shows a message, and a finish asks for a completed view.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.vehiclesharing.AbstractVehicleBookingView;
import com.ixvatro.common.vehiclesharing.IVehicleSharingManager;
import com.ixvatro.common.vehiclesharing.VehicleBookingData;
import com.ixvatro.common.vehiclesharing.VehicleSharing;
import com.ixvatro.efa.profile.ProfileManager;

public class VehicleBookingConfirmationOverlay extends OverlayView implements View.OnClickListener, IVehicleSharingManager.VehicleSharingProcessListener {
	
	public static final String LOG_TAG = "VehicleBookingConfirmationOverlay";

	private Button backButton;

    private LinearLayout bookingConfirmationOverlayContent;

	private AbstractVehicleBookingView bookingConfirmationView;

	private final IVehicleSharingManager sharingManager;

	private final VehicleBookingData bookingData;
	/**
	 * True while a booking waits for the user to log in; onComingToFront acts on it and then
	 * always clears it.
	 */
	private boolean bookingProcessPending = false;

	public VehicleBookingConfirmationOverlay(Context context, VehicleBookingData bookingData) {
		super(context);
		this.bookingData = bookingData;
		// Registering this overlay as listener routes the manager's start, error and finish
		// reports to the callbacks below.
		this.sharingManager = VehicleSharing.createVehicleSharingManagerForType(bookingData.getOdv().getType());
		this.sharingManager.setListener(this);

		init(R.layout.vehicle_booking_confirmation_overlay);
	}

	@Override
	public String getLabel() {
		return getContext().getString(R.string.overlay_vehicle_booking);
	}

	private void init(int layoutResId) {
		super.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layoutResId, null);


		this.backButton = (Button) view.findViewById(R.id.back_button);
		this.backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null) {
					getOverlayListener().onCloseOverlay(VehicleBookingConfirmationOverlay.this);
				}
			}
		});

		ImageView iconView = (ImageView) view.findViewById(R.id.sharing_provider_icon);
		// -1 means the provider has no icon, and the icon view then keeps the visibility set in
		// the layout.
		if (sharingManager.getProviderIconID() != -1) {
			iconView.setImageResource(sharingManager.getProviderIconID());
			iconView.setVisibility(View.VISIBLE);
		}

		this.bookingConfirmationOverlayContent = (LinearLayout) view.findViewById(R.id.booking_confirmation_overlay_content);
		this.bookingConfirmationOverlayContent.removeAllViews();

		// This overlay is passed to the provider's view so that its confirm action reaches
		// onClick.
		this.bookingConfirmationView = sharingManager.createBookingConfirmationView(getContext(), this.bookingData, this);
		this.bookingConfirmationOverlayContent.addView(this.bookingConfirmationView);

		super.addView(view);
	}

	@Override
	public void onClick(View v) {

		if (sharingManager.isLoggedIn()) {
			sharingManager.bookVehicle(bookingData);
		} else {
			
			this.bookingProcessPending = true;
			
			Command command = new Command("SHOW_BOOK_VEHICLE_LOGINVIEW");
			command.setParameter("TYPE",this.bookingData.getOdv().getType());
			
			getOverlayListener().onCommandTriggered(this, command);
		}

	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();
		
		// If the user came back without logging in, nothing is booked and the flag is still
		// cleared, so the next click asks for a login again.
		if (bookingProcessPending) {

			if (sharingManager.isLoggedIn()) {
				
				sharingManager.bookVehicle(bookingData);
				
			} 
			
		}
		
		bookingProcessPending = false;
	}

	@Override
	public void onProcessError(String type, int error, int efaErrorParameterType, String efaErrorParameter) {

		hideProgressDialog();
		
		// -18: not logged in at the sharing provider
		if (error == -18) {
			
			// With a stored login preference the manager logs in on its own; otherwise the login
			// view is requested and the booking resumes in onComingToFront.
			if (ProfileManager.getInstance().hasAppPreference("PREF_VEHICLE_SHARING_LOGIN")) {
				
				sharingManager.autoLogin();
				
			} else {
				
				bookingProcessPending = true;
				
				UI.post(new Runnable() {
					@Override
					public void run() {
						Command command = new Command("SHOW_BOOK_VEHICLE_LOGINVIEW");
						command.setParameter("TYPE",VehicleBookingConfirmationOverlay.this.bookingData.getOdv().getType());
						getOverlayListener().onCommandTriggered(VehicleBookingConfirmationOverlay.this, command);
					}
				});
				
			}
			
		} else {
			
			// Looks up a localized text under "Error_<type>_<efaErrorParameterType>", for example
			// "Error_bike_3". When I18n.get returns the key unchanged, the text counts as missing,
			// and the generic unknown-error text plus efaErrorParameter is shown instead.
			String errorKey = "Error_" + type + "_" + efaErrorParameterType;
			String errorName = I18n.get(errorKey);

			if (!errorName.equals(errorKey)) {
				this.bookingConfirmationView.showError(errorName);
			} else {
				this.bookingConfirmationView.showError(I18n.get("Error_VehicleSharing_Unknown") + ": " + efaErrorParameter);
			}

			
		}
		
	}

	@Override
	public void onProcessFinished(String type) {
		hideProgressDialog();
		
		UI.post(new Runnable() {
			@Override
			public void run() {				
				Command command;
				
				// Bookings whose Odv attributes contain "FromTrip" get the trip variant of the
				// completed view.
				if (bookingData.getOdv().getAttributes().containsKey("FromTrip")) {
					command = new Command("SHOW_BOOK_VEHICLE_COMPLETEDVIEW_FROM_TRIP");
				} else {
					command = new Command("SHOW_BOOK_VEHICLE_COMPLETEDVIEW");
				}
				
				getOverlayListener().onCommandTriggered(VehicleBookingConfirmationOverlay.this, command);
			}
		});
		
	}

	@Override
	public void onProcessStarted(final String type) {
		
		UI.post(new Runnable() {
			@Override
			public void run() {
				// The dialog text is the localized string under the process type plus "_started".
				showProgressDialog(I18n.get(type + "_started"), sharingManager);
			}
		});
	}
}
