package com.ixvatro.common.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.util.coords.CoordinateConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values that the screens of the app hand to each other ("Origin", "SelectedTrip", ...), kept in
 * memory for the life of the process, and the device's current position.
 * <p>
 * The position comes from Android's location providers (GPS and network) while at least one
 * {@link CurrentOdvListener} is registered. Every fix becomes the current Location and a new
 * current-position Odv (type "current_position") with the fix converted into the coordinates of
 * AppConfig.Map_Name, and is then handed to all listeners on the main thread. A listener is
 * registered with a timeout and then waits for one position: the first fix reaches it and ends
 * its registration, and if none comes in time it gets onUpdatesStopped(TIMEOUT) instead. A
 * listener registered without a timeout (Long.MAX_VALUE) gets every fix until it is removed.
 */
public class GlobalDataManager {

	/**
	 * Receives the current position.
	 */
	public interface CurrentOdvListener {

		enum LocationErrors {
			/** No position arrived within the listener's timeout. */
			TIMEOUT
		}

		/**
		 * A new fix; the Odv has coordinates, and getCurrentLocation() holds the fix itself.
		 */
		void onNewCurrentOdv(Odv currentOdv);

		/**
		 * No more positions come to this listener; it has been removed.
		 */
		void onUpdatesStopped(LocationErrors error);
	}

	private static final String CURRENT_POSITION_TYPE = "current_position";

	private static final String LOG_TAG = "GlobalDataManager";
	/** Shortest time between two fixes asked of a provider. */
	private static final long MIN_UPDATE_INTERVAL_MS = 1000;
	/** How long a fix stands for where the device is now. */
	private static final long MAX_FIX_AGE_MS = 60000;

	private static final GlobalDataManager instance = new GlobalDataManager();

	private final Map<String, Object> globalValues = Collections.synchronizedMap(new HashMap<String, Object>());

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Each listener with its pending timeout (null for none). */
	private final Map<CurrentOdvListener, Runnable> listeners = new LinkedHashMap<CurrentOdvListener, Runnable>();
	/** The manager the updates are registered with, null while there are none. */
	private LocationManager locationManager = null;
	private Location currentLocation = null;
	private Odv currentOdv = null;
	/** SystemClock.elapsedRealtime() of the last fix. */
	private long currentFixTime;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onNewLocation(location);
		}

		// Still abstract before API level 30.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public static GlobalDataManager getInstance() {
		return instance;
	}

	public void saveGlobalValue(String key, Object value) {
		globalValues.put(key, value);
	}

	/**
	 * Null when no value is saved under the key.
	 */
	public Object getGlobalValue(String key) {
		return globalValues.get(key);
	}

	public boolean hasGlobalValue(String key) {
		return globalValues.containsKey(key);
	}

	public void removeGlobalValue(String key) {
		globalValues.remove(key);
	}

	/**
	 * The position of the last fix while it is recent; before the first fix, and once the updates
	 * have stopped long enough for the device to have moved on, an Odv of the same type without
	 * coordinates (hasValidCoordinates() false), never null.
	 */
	public synchronized Odv getCurrentOdv() {
		if (currentOdv == null || SystemClock.elapsedRealtime() - currentFixTime > MAX_FIX_AGE_MS) {
			currentOdv = newCurrentOdv();
		}
		return currentOdv;
	}

	/**
	 * The last fix as the provider gave it (speed, accuracy, altitude); null before the first one.
	 */
	public synchronized Location getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * Registers the listener for new positions and starts the providers if they are not running.
	 * Registering a listener again restarts its timeout. A timeout of Long.MAX_VALUE (or any too
	 * large to schedule) never runs out.
	 */
	public synchronized void startLocationListeners(final CurrentOdvListener listener, long timeoutMs) {
		cancelTimeout(listeners.remove(listener));
		Runnable timeout = null;
		// Handler.postDelayed adds the delay to the uptime, so a delay near Long.MAX_VALUE would
		// overflow into the past and fire at once.
		if (timeoutMs <= Long.MAX_VALUE - SystemClock.uptimeMillis()) {
			timeout = new Runnable() {
				@Override
				public void run() {
					onTimeout(listener, this);
				}
			};
			mainHandler.postDelayed(timeout, timeoutMs);
		}
		listeners.put(listener, timeout);
		if (locationManager == null) {
			requestUpdates();
		}
	}

	public synchronized void removeLocationListener(CurrentOdvListener listener) {
		if (!listeners.containsKey(listener)) {
			return;
		}
		cancelTimeout(listeners.remove(listener));
		if (listeners.isEmpty()) {
			stopUpdates();
		}
	}

	private void requestUpdates() {
		Context context = ContextProvider.getInstance().getContext().getApplicationContext();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationManager = manager;
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (!manager.getAllProviders().contains(provider)) {
				continue;
			}
			try {
				manager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MS, 0, locationListener, Looper.getMainLooper());
			} catch (SecurityException e) {
				// Without the location permission no fix comes, and the listeners time out.
				MDVLogger.w(LOG_TAG, "No permission for location provider " + provider);
			}
		}
	}

	private void stopUpdates() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}

	private void onNewLocation(Location location) {
		Odv odv = newCurrentOdv();
		double[] xy = CoordinateConverter.fromWGS84(location.getLatitude(), location.getLongitude(), odv.getMapName());
		odv.setCoords(xy[0], xy[1]);
		ArrayList<CurrentOdvListener> receivers;
		synchronized (this) {
			currentLocation = location;
			currentOdv = odv;
			currentFixTime = SystemClock.elapsedRealtime();
			receivers = new ArrayList<CurrentOdvListener>(listeners.keySet());
			// A listener with a timeout waited for this one position.
			for (Iterator<Map.Entry<CurrentOdvListener, Runnable>> i = listeners.entrySet().iterator(); i.hasNext();) {
				Runnable timeout = i.next().getValue();
				if (timeout != null) {
					cancelTimeout(timeout);
					i.remove();
				}
			}
			if (listeners.isEmpty()) {
				stopUpdates();
			}
		}
		// Called outside the lock: listeners may register or remove listeners in their callback.
		for (CurrentOdvListener listener : receivers) {
			listener.onNewCurrentOdv(odv);
		}
	}

	private void onTimeout(CurrentOdvListener listener, Runnable timeout) {
		synchronized (this) {
			// Only the listener's current registration times out, not one it was re-registered with.
			if (listeners.get(listener) != timeout) {
				return;
			}
			listeners.remove(listener);
			if (listeners.isEmpty()) {
				stopUpdates();
			}
		}
		listener.onUpdatesStopped(CurrentOdvListener.LocationErrors.TIMEOUT);
	}

	private void cancelTimeout(Runnable timeout) {
		if (timeout != null) {
			mainHandler.removeCallbacks(timeout);
		}
	}

	private static Odv newCurrentOdv() {
		Odv odv = new Odv();
		odv.setType(CURRENT_POSITION_TYPE);
		odv.setName(I18n.get("CurrentLocation"));
		return odv;
	}
}
