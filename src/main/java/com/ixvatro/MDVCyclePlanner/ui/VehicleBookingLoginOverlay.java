/*
 * Hosts the login view that a vehicle sharing manager builds for one booking type, and closes
 * itself once the login process finishes. The view is created with this overlay passed in, and the
 * process callbacks below handle its results. A start shows a progress dialog. An error only hides
 * the dialog, so the user can try again. A finish hides the dialog and asks the overlay listener
 * to close this overlay.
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
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.vehiclesharing.IVehicleSharingManager;
import com.ixvatro.common.vehiclesharing.VehicleSharing;

public class VehicleBookingLoginOverlay extends OverlayView implements IVehicleSharingManager.VehicleSharingProcessListener {
	
	public static final String LOG_TAG = "VehicleBookingLoginOverlay"; 

	private Button backButton;

	private LinearLayout loginOverlayContent;

	private final IVehicleSharingManager sharingManager;

	private final String bookingType;

	public VehicleBookingLoginOverlay(Context context, String bookingType) {
		super(context);

		this.bookingType = bookingType;
		// A new manager for the type; unlike the confirmation overlay, no listener is set on it
		// here.
		this.sharingManager = VehicleSharing.createVehicleSharingManagerForType(this.bookingType);

		init(R.layout.vehicle_booking_login_overlay);
	}

	@Override
	public String getLabel() {
		return getContext().getString(R.string.overlay_vehicle_booking_login);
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
					getOverlayListener().onCloseOverlay(VehicleBookingLoginOverlay.this);
				}
			}
		});

		this.loginOverlayContent = (LinearLayout) view.findViewById(R.id.login_overlay_content);

		ImageView iconView = (ImageView) view.findViewById(R.id.sharing_provider_icon);
		// -1 means the provider has no icon, and the icon view keeps the visibility set in the
		// layout.
		if (sharingManager.getProviderIconID() != -1) {
			iconView.setImageResource(sharingManager.getProviderIconID());
			iconView.setVisibility(View.VISIBLE);
		}

		// The inflated layout is attached before the provider's login view is added to its content
		// area.
		super.addView(view);

		// This overlay is passed as the last argument, matching the process listener role it
		// implements.
		loginOverlayContent.addView(sharingManager.createBookingLoginView(getContext(), this.bookingType, this));
	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();
	}

	@Override
	public void onProcessError(String type, int error, int efaErrorParameterType, String efaErrorParameter) {
		// Only the dialog closes, and the overlay stays open so the login can be tried again.
		hideProgressDialog();
	}

	@Override
	public void onProcessFinished(String type) {
		// After a successful login the overlay closes itself; nothing happens when no overlay
		// listener is set.
		hideProgressDialog();
		
		UI.post(new Runnable() {
			@Override
			public void run() {				
				if (getOverlayListener() != null) {
					getOverlayListener().onCloseOverlay(VehicleBookingLoginOverlay.this);
				}
			}
		});
	}

	@Override
	public void onProcessStarted(String type) {
		
		// Shows the progress dialog until an error or a finish hides it again.
		showPleaseWait();
	}

	private void showPleaseWait() {
		UI.post(new Runnable() {
			@Override
			public void run() {
				showProgressDialog();
			}
		});
	}
}
