/*
 * Shows the booking screen for one shared vehicle. On creation it loads the place's details with a
 * coordinate detail request, and when the answer arrives it builds the provider's booking overview
 * inside the overlay's content area. Booking runs through a sharing manager picked by the odv's
 * type. That manager reports start, finish and errors back here, which show a progress dialog,
 * hand a confirmation command to the overlay listener, or show an error in the booking view. When
 * the user isn't logged in, the overlay asks its listener for the login view and sets a pending
 * flag that onComingToFront reads to resume the booking.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.vehiclesharing.AbstractVehicleBookingView;
import com.ixvatro.common.vehiclesharing.IVehicleSharingManager;
import com.ixvatro.common.vehiclesharing.VehicleBookingData;
import com.ixvatro.common.vehiclesharing.VehicleSharing;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordInfoDetailRequest;
import com.ixvatro.efa.profile.ProfileManager;

public class VehicleBookingOverlay extends OverlayView implements View.OnClickListener, IVehicleSharingManager.VehicleSharingProcessListener, IHttpListener {

	/**
	 * Chosen once from the odv's type; every booking and login step of this overlay goes through
	 * it.
	 */
	private final IVehicleSharingManager sharingManager;
	private final Odv odv;
	private Button backButton;
	public static final String LOG_TAG = "VehicleBookingOverlay";
	/**
	 * Set whenever the login view is requested; onComingToFront resumes the booking only if it is
	 * set and the user is logged in by then.
	 */
	private boolean bookingProcessPending = false;
	/**
	 * Null until a detail response with a result odv arrives; it is built from that result, not
	 * from the odv passed in.
	 */
	private VehicleBookingData bookingData;
	private LinearLayout bookingOverlayContent;
	/**
	 * Created only in onResponseReceived; error texts from the sharing process are shown in it.
	 */
	private AbstractVehicleBookingView bookingView;
	
	public VehicleBookingOverlay(Context context, Odv odv) {
		super(context);
		this.odv = odv;
		sharingManager = VehicleSharing.createVehicleSharingManagerForType(odv.getType());
		// Registering here sends the manager's start, finish and error callbacks to the onProcess
		// methods below.
		sharingManager.setListener(this);
		init(R.layout.vehicle_booking_overlay);
	}
	
	@Override
	public String getLabel() {
		return getContext().getString(R.string.overlay_vehicle_booking);
	}
	
	private void init(int layoutResId) {	
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutResId, null);
		backButton = (Button)v.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(getOverlayListener() != null)
					getOverlayListener().onCloseOverlay(VehicleBookingOverlay.this);
			}			
		});
		ImageView providerIconImageView = (ImageView)v.findViewById(R.id.sharing_provider_icon);
		// The icon is set and made visible only when the manager gives an id other than -1;
		// otherwise the view keeps what the layout declares.
		if(sharingManager.getProviderIconID() != -1) {
			providerIconImageView.setImageResource(sharingManager.getProviderIconID());
			providerIconImageView.setVisibility(View.VISIBLE);
		}
		
		bookingOverlayContent = (LinearLayout)v.findViewById(R.id.booking_overlay_content);
		
		this.addView(v);		
		
		// The progress dialog stays up until the detail response arrives or the request fails.
		// onResponseReceived or onAborted hides it on the UI thread.
		showProgressDialog();
		CoordInfoDetailRequest detailRequest = new CoordInfoDetailRequest(getContext(), odv, this);
		detailRequest.start();
	}

	@Override
	public void onClick(View v) {		
		if(sharingManager.isLoggedIn()) {
			sharingManager.prepareVehicleBooking(bookingData);
		} 
		else {
			// The booking is not started here; it waits until the overlay comes back to the front
			// after the login view.
			bookingProcessPending = true;
			Command command = new Command("SHOW_BOOK_VEHICLE_LOGINVIEW");
			command.setParameter("TYPE", odv.getType());
			getOverlayListener().onCommandTriggered(this, command);
		}
		
	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();
		// The flag is cleared even when login did not succeed, so the user must click again to
		// book.
		if(bookingProcessPending && sharingManager.isLoggedIn())
			sharingManager.prepareVehicleBooking(bookingData);
		
		bookingProcessPending = false;
	}

	@Override
	public void onProcessError(String processType, int errorType, int errorKey, String errorMessage) {
		hideProgressDialog();
		// -18: user is not logged in
		if(errorType == -18) {			
			// With the saved login preference the manager logs in by itself; without it the login
			// view is requested as in onClick.
			if(ProfileManager.getInstance().hasAppPreference("PREF_VEHICLE_SHARING_LOGIN"))
				sharingManager.autoLogin();
			else {
				bookingProcessPending = true;
				UI.post(new Runnable() {
					@Override
					public void run() {				
						Command command = new Command("SHOW_BOOK_VEHICLE_LOGINVIEW");
						command.setParameter("TYPE", odv.getType());
						getOverlayListener().onCommandTriggered(VehicleBookingOverlay.this, command);
					}
				});
			}
		}
		else {
			// For processType "Booking" and errorKey 3 the key is "Error_Booking_3"; when I18n
			// gives that key back unchanged, no translation exists and the generic message plus
			// the raw errorMessage is shown.
			String errorKeyCode = "Error_" + processType + "_" + errorKey;
			String translatedError = I18n.get(errorKeyCode);
			if(!translatedError.equals(errorKeyCode))
				bookingView.showError(translatedError);
			else
				bookingView.showError(I18n.get("Error_VehicleSharing_Unknown") + ": " + errorMessage);
		}
		
	}

	@Override
	public void onProcessFinished(String processType) {
		hideProgressDialog();
		// The confirmation command carries bookingData; nothing is sent when no overlay listener
		// is set.
		UI.post(new Runnable() {
			@Override
			public void run() {		
				if(getOverlayListener() != null) 
				{
					Command command = new Command("SHOW_BOOK_VEHICLE_CONFIRMATIONVIEW");
					command.setParameter("BOOKING_DATA", bookingData);
					getOverlayListener().onCommandTriggered(VehicleBookingOverlay.this, command);
				}
			}
		});
    }

	@Override
	public void onProcessStarted(final String processType) {
		UI.post(new Runnable() {
			@Override
			public void run() {
				// The text key is the process type plus "_started", e.g. "Booking_started" for
				// processType "Booking".
				showProgressDialog(I18n.get(processType + "_started" ), sharingManager);				
			}
		});
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(final HttpRequest request) {
		// Only the detail request started in init is handled; answers from other requests are
		// ignored.
		if(request instanceof CoordInfoDetailRequest)
		{
			UI.post(new Runnable() {
				@Override
				public void run() {
					hideProgressDialog();
					final CoordInfoDetailRequest detailRequest = (CoordInfoDetailRequest)request;
					// Cleared first so the answer, or the error text, replaces whatever the
					// content area held.
					bookingOverlayContent.removeAllViews();
					if(detailRequest.getResultOdv() != null) {
						// The attributes the overlay was opened with are copied onto the result
						// odv, so the booking data holds both sets.
						detailRequest.getResultOdv().getAttributes().putAll(odv.getAttributes());
						bookingData = new VehicleBookingData(detailRequest.getResultOdv());
						
						// Trip times left in the global store are used once: only the start key is
						// checked, both values are read as Long, and both are removed so a later
						// overlay does not reuse them.
						if(GlobalDataManager.getInstance().hasGlobalValue("VehicleSharingFromTripStartTime")) {
							long timeFrom = (Long)GlobalDataManager.getInstance().getGlobalValue("VehicleSharingFromTripStartTime");
							long timeTo = (Long)GlobalDataManager.getInstance().getGlobalValue("VehicleSharingFromTripEndTime");
							GlobalDataManager.getInstance().removeGlobalValue("VehicleSharingFromTripStartTime");
							GlobalDataManager.getInstance().removeGlobalValue("VehicleSharingFromTripEndTime");
							bookingData.setTimeFrom(timeFrom);
							bookingData.setTimeTo(timeTo);
						}
						
						bookingView = sharingManager.createBookingOverviewView(getContext(), bookingData, VehicleBookingOverlay.this);
						bookingOverlayContent.addView(bookingView);
					}
					else {
						TextView errorTextView = new TextView(getContext());
						errorTextView.setText(I18n.get("Error_General"));
						bookingOverlayContent.addView(errorTextView);
					}
				}
			});
		}
			
	}

	@Override
	public void onAborted(HttpRequest request) {
		// A failed detail request ends the waiting with the general error, as an empty answer does.
		UI.post(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
				TextView errorTextView = new TextView(getContext());
				errorTextView.setText(I18n.get("Error_General"));
				bookingOverlayContent.addView(errorTextView);
			}
		});
	}

}
