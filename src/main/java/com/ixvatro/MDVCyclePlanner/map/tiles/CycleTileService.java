/*
 * Hosts tile downloads and deletions for routes as an Android service that in-process clients
 * reach through LocalBinder. The map configurations need to be set before the first
 * enqueueDownload or enqueueDelete, because that first call builds the CycleTileManager from them.
 * The same call registers the service as the manager's listener, along with any listeners added
 * while no manager existed. Manager callbacks update the notification text. Once a finished or
 * cancelled job leaves zero active workers, the service stops itself and tells the ServiceListener
 * given through setListener.
 */
package com.ixvatro.MDVCyclePlanner.map.tiles;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.map.tiles.CycleTileManager.CycleTileManagerListener;
import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ServiceListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CycleTileService extends Service implements CycleTileManagerListener {

	private static final String LOG_TAG = "CycleTileDownloadService";
	private static final int NOTIFICATION_ID = 42;

	private CycleTileManager cycleTileManager;

	/**
	 * Handed to every binding client; its getService returns this same instance, so clients call
	 * the service's methods directly.
	 */
	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(final Intent intent) {
		return this.binder;
	}

	private PendingIntent contentIntent;

	private ServiceListener listener;

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		// The manager exists only after a first enqueue, hence the null check before shutting it
		// down.
		if (this.cycleTileManager != null) this.cycleTileManager.shutDown();
	}

	@Override
	public void onRebind(final Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// The service stays its manager's listener: the work goes on without a client, and its end
		// stops the service.
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// START_STICKY asks the system to recreate the service if its process is killed; the
		// intent, flags and id are not used.
		return START_STICKY;
	}

	@Override
	public void onDeleteProgress(final PersistentCycleRoute trip, final long progress, final long total) {
		MDVLogger.d(LOG_TAG, "onDeleteProgress");
	}

	@Override
	public void onDeleteFinished(final PersistentCycleRoute trip) {
		MDVLogger.d(LOG_TAG, "onDeleteFinished");

		updateNotificationbar(this.getString(R.string.map_deletion_finished));

		// Other jobs may still be running: the service stops only when the manager reports none
		// left, e.g. a deletion ending while a download runs keeps it alive.
		if (this.cycleTileManager.getActiveWorkers() == 0) {
			stopAndNotifyApp();
		}
	}

	@Override
	public void onDeleteStarted(final PersistentCycleRoute trip) {
		MDVLogger.d(LOG_TAG, "onDeleteStarted");
		updateNotificationbar("Delete started#");
	}

	@Override
	public void onDownloadStarted(final PersistentCycleRoute trip) {
		MDVLogger.d(LOG_TAG, "onDownloadStarted");
		updateNotificationbar("Download started#");

	}

	@Override
	public void onDownloadProgress(final PersistentCycleRoute trip, final long progress, final long total) {
		MDVLogger.d(LOG_TAG, "onDownloadProgress");
	}

	@Override
	public void onDownloadFinished(final PersistentCycleRoute trip) {
		MDVLogger.d(LOG_TAG, "onDownloadFinished");

		updateNotificationbar(this.getString(R.string.map_download_finished));

		if (this.cycleTileManager.getActiveWorkers() == 0) {
			stopAndNotifyApp();
		}
	}

	@Override
	public void onDownloadCancelled(final PersistentCycleRoute trip) {
		// A cancelled job ends the service the same way a finished one does, once no worker is
		// left.
		if (this.cycleTileManager.getActiveWorkers() == 0) {
			stopAndNotifyApp();
		}
	}

	@Override
	public void onDownloadError(final PersistentCycleRoute trip, final int errorCode) {
	}

	@Override
	public void onDownloadPaused(final PersistentCycleRoute trip) {
	}

	private void updateNotificationbar(final String text) {
	}

	public void enqueueDownload(final PersistentCycleRoute trip, final boolean genereateKml) {
		// The first enqueue of either kind creates the manager from the map configuration fields
		// as they stand now; a later setter call does not reach a manager already built.
		if (this.cycleTileManager == null) {

			this.cycleTileManager = new CycleTileManager(this.mapConfig, this.satMapConfig, this.hybridMapConfig);
			this.cycleTileManager.addListener(this);
			this.cycleTileManager.setContext(getApplicationContext());

			// Register the listeners that were added before the manager existed
			final Iterator<CycleTileManagerListener> iterator = this.managerListenersWaitingToBeAdded.iterator();
			while (iterator.hasNext()) {
				final CycleTileManagerListener cycleTileManagerListener = iterator.next();
				this.cycleTileManager.addListener(cycleTileManagerListener);
				// Removing through the iterator empties the pending set without a
				// ConcurrentModificationException, so each waiting listener is registered once.
				iterator.remove();
			}
		}
		this.cycleTileManager.enqueueDownload(trip, genereateKml);
	}

	public void enqueueDelete(final PersistentCycleRoute trip) {
		if (this.cycleTileManager == null) {

			this.cycleTileManager = new CycleTileManager(this.mapConfig, this.satMapConfig, this.hybridMapConfig);
			this.cycleTileManager.addListener(this);
			this.cycleTileManager.setContext(getApplicationContext());

			// As for a download: listeners added before the manager existed hear of the deletion too
			for (final CycleTileManagerListener cycleTileManagerListener : this.managerListenersWaitingToBeAdded)
				this.cycleTileManager.addListener(cycleTileManagerListener);
			// Cleared after the loop rather than inside it, since removing from the set while the
			// for-each walks it would throw.
			this.managerListenersWaitingToBeAdded.clear();
		}
		this.cycleTileManager.enqueueDelete(trip, true);
	}

	protected MapConfiguration mapConfig;
	protected MapConfiguration satMapConfig;
	protected MapConfiguration hybridMapConfig;

	/**
	 * Holds listeners added before the manager exists; as a HashSet it keeps one entry for a
	 * listener added twice.
	 */
	private Set<CycleTileManagerListener> managerListenersWaitingToBeAdded = new HashSet<CycleTileManagerListener>();

	public void addListener(final CycleTileManagerListener cycleTileManagerListener) {
		// Once the manager exists, listeners go straight to it; before that they wait in the
		// pending set until the first enqueue.
		if (this.cycleTileManager != null) {
			this.cycleTileManager.addListener(cycleTileManagerListener);
		} else {
			this.managerListenersWaitingToBeAdded.add(cycleTileManagerListener);
		}
	}

	protected void stopAndNotifyApp() {
		// stopSelf only asks the system to stop the service; the listener, if one was set, is told
		// right after.
		stopSelf();

		if (this.listener != null) {
			this.listener.onServiceStopped(this);
		}
	}

	public void setMapConfig(final MapConfiguration mapConfig) {
		this.mapConfig = mapConfig;

	}

	public void setSatMapConfig(final MapConfiguration mapConfig) {
		this.satMapConfig = mapConfig;
	}

	public void setHybridMapConfig(final MapConfiguration mapConfig) {
		this.hybridMapConfig = mapConfig;
	}

	public void setListener(final ServiceListener listener) {
		this.listener = listener;
	}

	public void removeListener(final CycleTileManagerListener managerListener) {
		if (this.cycleTileManager != null) {
			this.cycleTileManager.removeListener(managerListener);
		} else {
			// Before the manager exists, dropping the listener from the pending set keeps it from
			// ever being registered.
			this.managerListenersWaitingToBeAdded.remove(managerListener);
		}
	}

	public class LocalBinder extends Binder {
		public CycleTileService getService() {
			return CycleTileService.this;
		}
	}

}
