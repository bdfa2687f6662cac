package com.ixvatro.common.vehiclesharing;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

import vehiclesharing.SharingProvider;

/**
 * Signs in and books at the vehicle-sharing provider of one type. The sign-in is kept in the app
 * preferences (CarSettings shows and removes it), so every manager of the type shares it.
 * <p>
 * A process is started on the calling thread, which the listener hears at once; the provider is
 * asked on a worker thread, and its answer reaches the listener on the main thread, after the
 * progress dialog that the listener posted for the start.
 */
class VehicleSharingManager implements IVehicleSharingManager {

	/** The key that signs in again without the password; its presence enables auto-login. */
	static final String PREF_LOGIN = "PREF_VEHICLE_SHARING_LOGIN";
	static final String PREF_SESSION = "mobility_sessiontoken";
	static final String PREF_USER = "mobility_username";

	private static final int ERROR_NOT_LOGGED_IN = -18;
	private static final int ERROR_REFUSED = -1;

	private interface ProviderCall {
		void run() throws SharingProvider.Refused;
	}

	private final String type;
	private VehicleSharingProcessListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	/** Marks the process whose answer is awaited; null once it is cancelled or answered. */
	private volatile Object running;

	VehicleSharingManager(String type) {
		this.type = type;
	}

	@Override
	public void setListener(VehicleSharingProcessListener listener) {
		this.listener = listener;
	}

	@Override
	public void getActiveBookings(final ArrayList<VehicleBookingData> bookings) {
		process("ActiveBookings", listener, new ProviderCall() {
			@Override
			public void run() throws SharingProvider.Refused {
				for (String vehicleId : SharingProvider.bookings(session())) {
					Odv vehicle = new Odv();
					vehicle.setID(vehicleId);
					vehicle.setType(type);
					bookings.add(new VehicleBookingData(vehicle));
				}
			}
		});
	}

	@Override
	public int getProviderIconID() {
		return -1;
	}

	@Override
	public boolean isLoggedIn() {
		return ProfileManager.getInstance().hasAppPreference(PREF_SESSION);
	}

	@Override
	public void prepareVehicleBooking(final VehicleBookingData bookingData) {
		process("PrepareBooking", listener, new ProviderCall() {
			@Override
			public void run() throws SharingProvider.Refused {
				SharingProvider.checkVehicle(session(), bookingData.getOdv().getID(), bookingData.getTimeFrom(), bookingData.getTimeTo());
			}
		});
	}

	@Override
	public void bookVehicle(final VehicleBookingData bookingData) {
		process("Booking", listener, new ProviderCall() {
			@Override
			public void run() throws SharingProvider.Refused {
				SharingProvider.book(session(), bookingData.getOdv().getID(), bookingData.getTimeFrom(), bookingData.getTimeTo());
			}
		});
	}

	@Override
	public void autoLogin() {
		process("Login", listener, new ProviderCall() {
			@Override
			public void run() throws SharingProvider.Refused {
				ProfileManager.getInstance().setAppPreference(PREF_SESSION, SharingProvider.renew(ProfileManager.getInstance().getAppPreference(PREF_LOGIN)));
			}
		});
	}

	/** Signs in with what the user typed into the login view. */
	void login(final String user, final String password, VehicleSharingProcessListener to) {
		process("Login", to, new ProviderCall() {
			@Override
			public void run() throws SharingProvider.Refused {
				SharingProvider.SignIn signIn = SharingProvider.signIn(user, password);
				ProfileManager.getInstance().setAppPreference(PREF_SESSION, signIn.session);
				ProfileManager.getInstance().setAppPreference(PREF_USER, user);
				ProfileManager.getInstance().setAppPreference(PREF_LOGIN, signIn.loginKey);
			}
		});
	}

	@Override
	public AbstractVehicleBookingView createBookingOverviewView(Context context, VehicleBookingData bookingData, View.OnClickListener listener) {
		return new VehicleBookingView(context, bookingData, R.string.vehicle_booking_book, listener);
	}

	@Override
	public AbstractVehicleBookingView createBookingConfirmationView(Context context, VehicleBookingData bookingData, View.OnClickListener listener) {
		return new VehicleBookingView(context, bookingData, R.string.vehicle_booking_confirm, listener);
	}

	@Override
	public View createBookingLoginView(Context context, String type, VehicleSharingProcessListener listener) {
		return new VehicleSharingLoginView(context, this, listener);
	}

	/** The user cancelled the progress dialog: the answer of the running process is dropped. */
	@Override
	public void onCancel(DialogInterface dialog) {
		running = null;
	}

	private String session() {
		return ProfileManager.getInstance().getAppPreference(PREF_SESSION);
	}

	private void process(final String name, final VehicleSharingProcessListener to, final ProviderCall call) {
		final Object process = new Object();
		running = process;
		to.onProcessStarted(name);
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharingProvider.Refused refused = null;
				try {
					call.run();
				} catch (SharingProvider.Refused e) {
					refused = e;
				}
				final SharingProvider.Refused answer = refused;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (running != process)
							return;
						running = null;
						if (answer == null)
							to.onProcessFinished(name);
						else
							to.onProcessError(name, answer.code == SharingProvider.NOT_SIGNED_IN ? ERROR_NOT_LOGGED_IN : ERROR_REFUSED, answer.code, answer.getMessage());
					}
				});
			}
		}, "VehicleSharing-" + name).start();
	}
}
