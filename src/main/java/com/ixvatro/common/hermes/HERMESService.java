package com.ixvatro.common.hermes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service of the HERMES ride companion. It owns the companion's ongoing notification, which
 * opens the app's main activity, and hears the companion's events as a listener; subclasses turn
 * the events into notification texts.
 */
public abstract class HERMESService extends Service implements HermesListener {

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

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** The activity that the notification opens, and the tag it is opened with. */
	public void setMainActivityClass(Class<?> mainActivityClass, String tag) {
		this.mainActivityClass = mainActivityClass;
		this.mainActivityTag = tag;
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
