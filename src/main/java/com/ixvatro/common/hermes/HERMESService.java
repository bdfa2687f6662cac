package com.ixvatro.common.hermes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.util.TwoReturnValues;
import com.ixvatro.efa.util.coords.CoordinateConverter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Bound service of the HERMES ride companion. It owns the companion's ongoing notification, which
 * opens the app's main activity, and hears the companion's events as a listener; subclasses turn
 * the events into notification texts.
 * <p>
 * While bound it watches the rider's position against the route of a trip: every fix is measured
 * against the route and sent to the listeners as CLOSEST_POINT_ON_ROUTE_CALCULATED, and a round
 * without a fix as NO_CURRENT_POSITION. With warnings on, it also speaks the loss of the position
 * and each trip event once the rider comes within the warning distance of it along the route.
 * The binding intent carries the watch's settings (the EXTRA_ keys) and the trip is taken from
 * the global value TRIP_KEY, since a whole trip may be too big for an intent.
 */
public abstract class HERMESService extends Service implements HermesListener {

	/** Milliseconds between two measurements, long; 0 measures every fix. */
	public static final String EXTRA_UPDATE_RATE = "HERMES_UPDATERATE";
	/** Metres before a trip event at which it is spoken, int. */
	public static final String EXTRA_WARNING_DISTANCE = "HERMES_WARNING_DISTANCE";
	/** Whether the companion speaks, boolean. */
	public static final String EXTRA_WARNING_ENABLED = "HERMES_WARNING_ENABLED";
	/** Global value holding the trip the companion rides along. */
	public static final String TRIP_KEY = "HermesTrip";

	/**
	 * How long a round waits for a fix before it tells of no position; a receiver's first fix
	 * after it was switched on may take this long.
	 */
	static final long POSITION_TIMEOUT_MS = 60 * 1000;

	private static final String CHANNEL_ID = "hermes";
	private static final int NOTIFICATION_ID = 1;

	/** Hands the bound client this service. */
	public class LocalBinder extends Binder {
		public HERMESService getService() {
			return HERMESService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private Class<?> mainActivityClass;
	private String mainActivityTag;

	private final ArrayList<HermesListener> listeners = new ArrayList<HermesListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private long updateRate;
	private int warningDistance;
	/** All points of the trip's legs in riding order, as the trip events count them. */
	private ArrayList<RoutePoint> routePoints;
	private String mapName;
	private ArrayList<TripEvent> tripEvents;
	private final HashSet<TripEvent> spokenEvents = new HashSet<TripEvent>();
	/** Only while warnings are on. */
	private TextToSpeechEngine textToSpeechEngine;
	/** The loss of the position is spoken once, not at every round without a fix. */
	private boolean positionLost = false;

	private final GlobalDataManager.CurrentOdvListener positionListener = new GlobalDataManager.CurrentOdvListener() {
		@Override
		public void onNewCurrentOdv(Odv currentOdv) {
			positionLost = false;
			onPosition(currentOdv.getCoordX(), currentOdv.getCoordY());
			nextRound();
		}

		@Override
		public void onUpdatesStopped(LocationErrors error) {
			sendEvent(MessageHeaders.NO_CURRENT_POSITION);
			if (textToSpeechEngine != null && !positionLost) {
				textToSpeechEngine.speakNoCurrentLocation();
			}
			positionLost = true;
			nextRound();
		}
	};

	private final Runnable requestPosition = new Runnable() {
		@Override
		public void run() {
			// Registering again also restarts the listener's timeout.
			GlobalDataManager.getInstance().startLocationListeners(positionListener, POSITION_TIMEOUT_MS);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		startRouteWatch(intent.getLongExtra(EXTRA_UPDATE_RATE, 0), intent.getIntExtra(EXTRA_WARNING_DISTANCE, 0),
				intent.getBooleanExtra(EXTRA_WARNING_ENABLED, false), (Trip) GlobalDataManager.getInstance().getGlobalValue(TRIP_KEY));
		return binder;
	}

	@Override
	public void onDestroy() {
		stopRouteWatch();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	/** The activity that the notification opens, and the tag it is opened with. */
	public void setMainActivityClass(Class<?> mainActivityClass, String tag) {
		this.mainActivityClass = mainActivityClass;
		this.mainActivityTag = tag;
	}

	public void addHermesListener(HermesListener listener) {
		listeners.add(listener);
	}

	public void removeHermesListener(HermesListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Watches the position against the trip's route from now on, in place of any earlier watch.
	 */
	public void startRouteWatch(long updateRate, int warningDistance, boolean warningEnabled, Trip trip) {
		stopRouteWatch();
		this.updateRate = updateRate;
		this.warningDistance = warningDistance;
		routePoints = new ArrayList<RoutePoint>();
		for (PartialTrip partialTrip : trip.getPartialTrips()) {
			routePoints.addAll(partialTrip.getRoute().getPoints());
			mapName = partialTrip.getRoute().getMapName();
		}
		tripEvents = TripEvent.generateFromTrip(trip, true);
		spokenEvents.clear();
		positionLost = false;
		if (warningEnabled) {
			// Place names of the region are spoken in the engine's default map language.
			textToSpeechEngine = new TextToSpeechEngine(this, I18n.usedLanguage, null);
		}
		requestPosition.run();
	}

	public void stopRouteWatch() {
		handler.removeCallbacks(requestPosition);
		GlobalDataManager.getInstance().removeLocationListener(positionListener);
		if (textToSpeechEngine != null) {
			textToSpeechEngine.shutdown();
			textToSpeechEngine = null;
		}
	}

	/**
	 * Between two rounds the position updates are let go, so that the receiver can rest; at the
	 * highest rate they keep running.
	 */
	private void nextRound() {
		if (updateRate > 0) {
			GlobalDataManager.getInstance().removeLocationListener(positionListener);
			handler.postDelayed(requestPosition, updateRate);
		} else {
			requestPosition.run();
		}
	}

	private void onPosition(double x, double y) {
		if (routePoints.isEmpty()) {
			return;
		}
		TwoReturnValues<Integer, RoutePoint> closest = closestPointOnRoute(routePoints, mapName, x, y);
		double distance = CoordinateConverter.distance(x, y, closest.secondValue.x, closest.secondValue.y, mapName);
		sendEvent(MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED, new TwoReturnValues<RoutePoint, Double>(closest.secondValue, distance));
		if (textToSpeechEngine != null) {
			speakNextTripEvent(closest.firstValue, closest.secondValue);
		}
	}

	/**
	 * Speaks the first trip event ahead of the rider once it is within the warning distance along
	 * the route; each event is spoken once.
	 */
	private void speakNextTripEvent(int segment, RoutePoint closest) {
		for (TripEvent event : tripEvents) {
			int index = event.getRoutePointIndex();
			if (index <= segment) {
				continue;
			}
			double ahead = CoordinateConverter.distance(closest.x, closest.y, routePoints.get(segment + 1).x, routePoints.get(segment + 1).y, mapName);
			for (int i = segment + 1; i < index; i++) {
				ahead += CoordinateConverter.distance(routePoints.get(i).x, routePoints.get(i).y, routePoints.get(i + 1).x, routePoints.get(i + 1).y, mapName);
			}
			if (ahead <= warningDistance && spokenEvents.add(event)) {
				textToSpeechEngine.speakTripEventDistance(event, (int) ahead);
			}
			return;
		}
	}

	private void sendEvent(MessageHeaders event, Object... values) {
		Log.write(this, event.name() + (values.length > 0 && values[0] instanceof TwoReturnValues ? " " + ((TwoReturnValues<?, ?>) values[0]).secondValue : ""));
		for (HermesListener listener : new ArrayList<HermesListener>(listeners)) {
			listener.onSomethingHappened(event, values);
		}
	}

	/**
	 * The point of the route nearest to (x, y) (firstValue: the index i of the segment from point
	 * i to point i + 1 it lies on; secondValue: the point). Each segment is searched in map
	 * coordinates, which keep angles, and the segments are compared in metres on the ground. A
	 * route of one point has that point, on segment 0.
	 */
	static TwoReturnValues<Integer, RoutePoint> closestPointOnRoute(List<RoutePoint> route, String mapName, double x, double y) {
		TwoReturnValues<Integer, RoutePoint> best = new TwoReturnValues<Integer, RoutePoint>(0, route.get(0));
		double bestDistance = CoordinateConverter.distance(x, y, route.get(0).x, route.get(0).y, mapName);
		for (int i = 0; i < route.size() - 1; i++) {
			RoutePoint a = route.get(i);
			RoutePoint b = route.get(i + 1);
			double dx = b.x - a.x;
			double dy = b.y - a.y;
			double lengthSquared = dx * dx + dy * dy;
			double t = lengthSquared == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / lengthSquared;
			t = Math.max(0, Math.min(1, t));
			RoutePoint point = new RoutePoint(a.x + t * dx, a.y + t * dy);
			double distance = CoordinateConverter.distance(x, y, point.x, point.y, mapName);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = new TwoReturnValues<Integer, RoutePoint>(i, point);
			}
		}
		return best;
	}

	/** Shows the text in the companion's notification. */
	protected void updateNotficationbar(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
		Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(getIconResId())
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(text)
				.setOngoing(true);
		if (mainActivityClass != null) {
			Intent intent = new Intent(this, mainActivityClass).putExtra("tag", mainActivityTag).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/** The notification's icon. */
	protected abstract int getIconResId();
}
