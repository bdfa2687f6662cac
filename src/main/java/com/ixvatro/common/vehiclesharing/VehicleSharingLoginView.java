/*
 * Collects a user name and password and signs in through the manager that made this view, standing
 * between the manager and the login overlay's listener. Each callback goes on unchanged to that
 * listener, and an error is first written into the view's error line. A button click hides any
 * earlier error before a new attempt, so an old refusal is not left under a new one.
 */
package com.ixvatro.common.vehiclesharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;

/**
 * User name and password for a vehicle-sharing provider. Signing in reports to the listener the
 * view was made for; a refusal is also shown here, since the login overlay only hides its
 * progress dialog then.
 */
class VehicleSharingLoginView extends LinearLayout implements IVehicleSharingManager.VehicleSharingProcessListener {

	private final VehicleSharingManager manager;
	private final IVehicleSharingManager.VehicleSharingProcessListener listener;
	private final TextView errorText;

	VehicleSharingLoginView(Context context, VehicleSharingManager manager, IVehicleSharingManager.VehicleSharingProcessListener listener) {
		super(context);
		this.manager = manager;
		this.listener = listener;
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.vehicle_sharing_login_view, this, true);
		// These are final so that the click handler reads the fields' text at click time.
		final EditText user = (EditText) findViewById(R.id.vehicle_sharing_user);
		final EditText password = (EditText) findViewById(R.id.vehicle_sharing_password);
		errorText = (TextView) findViewById(R.id.vehicle_sharing_login_error);
		// The view itself, not the overlay's listener, is handed to login, so a refusal reaches
		// onProcessError here before the overlay hears of it.
		findViewById(R.id.vehicle_sharing_login_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				errorText.setVisibility(GONE);
				VehicleSharingLoginView.this.manager.login(user.getText().toString(), password.getText().toString(), VehicleSharingLoginView.this);
			}
		});
	}

	@Override
	public void onProcessStarted(String type) {
		listener.onProcessStarted(type);
	}

	@Override
	public void onProcessError(String type, int errorType, int errorKey, String message) {
		errorText.setText(message);
		errorText.setVisibility(VISIBLE);
		listener.onProcessError(type, errorType, errorKey, message);
	}

	@Override
	public void onProcessFinished(String type) {
		listener.onProcessFinished(type);
	}
}
