/*
 * Downloads every map, satellite and hybrid tile that a persistent cycle route covers into
 * link-counted tile caches, or deletes those tiles again, one route at a time on a single pool
 * thread. enqueueDownload and enqueueDelete register a DownloadState in a static map, cancel any
 * opposite job for the same route, and submit a DownloadRunnable or DeleteRunnable. A download
 * worker links tiles that are already cached, then keeps one request in flight per layer, with
 * each response triggering the next request. Meanwhile its thread waits until progress reaches
 * total or the task is cancelled. Progress, completion and errors flow from the workers through
 * this manager's on... methods to the registered listeners.
 */
package com.ixvatro.MDVCyclePlanner.map.tiles;

import android.content.Context;

import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tiles.ITiletStorageFormatter;
import com.ixvatro.common.map.tiles.MdvTileStorageFormatter;
import com.ixvatro.common.map.tiles.TileDownloader;
import com.ixvatro.common.map.tiles.TileRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.common.util.storage.LinkedHybridMapTilesCache;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.common.util.storage.LinkedSatMapTilesCache;
import com.ixvatro.efa.basic.RoutePoint;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/* This class is responsible for downloading or deleting all tiles
 * associated with a persistent route.
 * Add persistent routes by calling enqueueDownload (restarts a stopped download)
 * Abort download/deletion by calling cancelDownload/cancelDelete
 * Listeners are notified on changes to the persistent routes downloading/downloaded
 * status. */

public class CycleTileManager {

	protected static final String LOG_TAG = "CycleTileDownloader";

    /**
     * Maps each route to its download state and is shared by all instances. enqueueDownload adds
     * the entry, and onDownloadFinished and cancelDownload remove it. An entry that is still
     * present at the next enqueueDownload makes that run a resume.
     */
    static Map <PersistentCycleRoute,DownloadState> currentState 		= Collections.synchronizedMap(new HashMap<PersistentCycleRoute, DownloadState>() );
    /**
     * Same bookkeeping for deletions: enqueueDelete puts the entry, onDeleteFinished and
     * cancelDelete remove it, and its presence makes the next enqueueDelete a resume.
     */
    static Map <PersistentCycleRoute,DownloadState> currentDeletionState 	= Collections.synchronizedMap(new HashMap<PersistentCycleRoute, DownloadState>() );

    Context context;
	/**
	 * Copy-on-write, so the notify loops iterate a snapshot while listeners are added or removed
	 * from other threads. A listener added twice is called twice.
	 */
	private List<CycleTileManagerListener> listeners = new CopyOnWriteArrayList<CycleTileManagerListener>();

    /* Connection handling */
    int corePoolSize    = 1;
    /**
     * The pool has one core and one maximum thread, and every worker holds its thread until its
     * route is done. Downloads and deletions therefore run one after another in submission order,
     * and the rest wait in workQueue.
     */
    int maximumPoolSize = 1;
    long keepAliveTime  = 10;
    ThreadPoolExecutor threadPool = null;
    /**
     * Future of each submitted download, keyed by route, so removeEnqueuedDownload can cancel it
     * and pull it out of workQueue.
     */
    Map<PersistentCycleRoute, Future<Runnable>> futures = new ConcurrentHashMap<PersistentCycleRoute, Future<Runnable>>();
    /**
     * Worker of each submitted download. This is a plain HashMap, so every access goes through
     * synchronized (runnables).
     */
    Map<PersistentCycleRoute, DownloadRunnable> runnables = new HashMap<PersistentCycleRoute, DownloadRunnable>();

    /**
     * Futures of deletions, used the same way by removeEnqueuedDeletion.
     */
    Map<PersistentCycleRoute, Future<Runnable>> deleteFutures = new ConcurrentHashMap<PersistentCycleRoute, Future<Runnable>>();
    /**
     * Workers of deletions, guarded by synchronized (deleteRunnables).
     */
    Map<PersistentCycleRoute, DeleteRunnable> deleteRunnables = new HashMap<PersistentCycleRoute, DeleteRunnable>();

    /**
     * Holds at most 8 waiting tasks besides the running one. A submit beyond that is rejected, and
     * runDownloadTask or runDeleteTask logs the rejection.
     */
    final ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(8);


    /**
     * The satellite and hybrid configurations may be null. In that case the route's layer is left
     * out of both downloads and deletions.
     */
    private MapConfiguration mapConfig;
    private MapConfiguration satMapConfig;
    private MapConfiguration hybridMapConfig;

    /**
     * Build tile requests from the base URL and extension that the constructor reads from
     * AppConfig.
     */
    private ITiletStorageFormatter mapTilesFormatter;
    private ITiletStorageFormatter satTilesFormatter;
    private ITiletStorageFormatter hybridTilesFormatter;

    /**
     * Caches shared through ExternalStorageManager. Tiles are written, linked and removed per
     * route id, so a tile that is already present is linked to a route rather than fetched again.
     */
    private LinkedMapTilesCache mapTilesCache;
    private LinkedSatMapTilesCache satTilesCache;
    private LinkedHybridMapTilesCache hybridTilesCache;

    /**
     * Receives route status changes. Callbacks come from the pool worker thread and from
     * tile-response callbacks, not from the thread that enqueued the route.
     */
    public interface CycleTileManagerListener {

        public void onDownloadStarted(final PersistentCycleRoute trip);

        public void onDownloadCancelled(final PersistentCycleRoute trip);

        public void onDeleteStarted(final PersistentCycleRoute trip);

        public void onDeleteFinished(final PersistentCycleRoute trip);

        public void onDownloadPaused(final PersistentCycleRoute trip );

        /**
         * Called per failed tile. The manager follows it with onDownloadPaused and keeps the
         * route's state, so a later enqueueDownload resumes the route.
         */
        public void onDownloadError(final PersistentCycleRoute trip, int errorCode);

        public void onDownloadFinished(final PersistentCycleRoute trip);

        public void onDeleteProgress(final PersistentCycleRoute trip, long progress, long total);

        public void onDownloadProgress(final PersistentCycleRoute trip, long progress, long total);
    }

    /**
     * Appends without checking for duplicates. The loop only logs the listeners already
     * registered.
     */
    public void addListener( CycleTileManagerListener listener ){
        MDVLogger.v(LOG_TAG, "Adding listener " + listener.getClass());
        for(CycleTileManagerListener l : listeners) {
            MDVLogger.v(LOG_TAG, "Existing listeners: " + l.getClass());
        }
        this.listeners.add( listener );
    }

    /**
     * A listener that is not registered is simply not found by the list's remove.
     */
    public void removeListener( CycleTileManagerListener listener ){
        this.listeners.remove( listener );
    }

    /**
     * Removes a route's tiles from the three caches on the pool thread. It reports progress per
     * tile and holds the thread until the count reaches total or the task is cancelled.
     */
    class DeleteRunnable implements Runnable {
        /**
         * Computes the same tile sets as downloadAndSaveMapTiles and adds their sizes to total. It
         * then removes the tiles layer by layer, synchronously on the calling thread.
         */
        public void deleteMapTiles() {
            MDVLogger.d(LOG_TAG, "Deleting map tiles...");

            ArrayList<RoutePoint> points = trip.getRoutePoints();
            int[] zoomlevels = getPersistentZoomLevels();

            // Slots 0, 1 and 2 hold the map, satellite and hybrid sets. A slot stays null when its
            // layer is not used.
            Set[] allTilesToDelete = new Set[3];

            // A TreeSet, so a tile name produced at more than one zoom level is deleted and
            // counted once.
            Set<String> mapTilesForRoute = new TreeSet<String>();
            for( int i=0; i<zoomlevels.length; i++ )
                mapTilesForRoute.addAll( TileDownloader.tilesForRoute(points, mapConfig, zoomlevels[i] ) );
            total.addAndGet( mapTilesForRoute.size() );
            allTilesToDelete[0] = mapTilesForRoute;


            // Satellite tiles are counted only when the route supports them and a satellite
            // configuration exists.
            if( trip.isSatelliteTilesSupport() && satMapConfig != null ) {
                Set<String> satTilesForRoute = new TreeSet<String>();
                for (int i = 0; i < zoomlevels.length; i++)
                    satTilesForRoute.addAll(TileDownloader.tilesForRoute(points, satMapConfig, zoomlevels[i]));
                total.addAndGet(satTilesForRoute.size());
                allTilesToDelete[1] = satTilesForRoute;
            }
            if( trip.isHybridTilesSupport() && hybridMapConfig != null ) {
                Set<String> hybTilesForRoute = new TreeSet<String>();
                for (int i = 0; i < zoomlevels.length; i++)
                    hybTilesForRoute.addAll(TileDownloader.tilesForRoute(points, hybridMapConfig, zoomlevels[i]));
                total.addAndGet(hybTilesForRoute.size());
                allTilesToDelete[2] = hybTilesForRoute;
            }


            // Only non-empty sets reach deleteLinkedTiles. A null slot from a skipped layer is
            // passed over by the null check.
            mapTilesToDelete = allTilesToDelete[0];
            if(mapTilesToDelete!=null && !mapTilesToDelete.isEmpty()) {
                deleteLinkedTiles( mapTilesToDelete, mapTilesCache );
            }
            if(trip.isSatelliteTilesSupport()) {
                satTilesToDelete = allTilesToDelete[1];
                if (satTilesToDelete != null && !satTilesToDelete.isEmpty()) {
                    deleteLinkedTiles(satTilesToDelete, satTilesCache);
                }
            }
            if(trip.isHybridTilesSupport()) {
                hybridTilesToDelete = allTilesToDelete[2];
                if (hybridTilesToDelete != null && !hybridTilesToDelete.isEmpty()) {
                    deleteLinkedTiles(hybridTilesToDelete, hybridTilesCache);
                }
            }

            for( int i=0; i<3; i++ )
                allTilesToDelete[i] = null;

            MDVLogger.v(LOG_TAG, "Deleting map tiles done.");
        }

        /**
         * Removes each name from the cache under this route's id and stops as soon as isCancelled
         * is set. Every file advances progress by one, including a file whose removal failed.
         */
        protected void deleteLinkedTiles(Set<String> filenames, LinkedCache cache ) {
            MDVLogger.d( LOG_TAG, "deleteLinkedTiles...");
            for( String filename : filenames ) {
                if (isCancelled)
                    return;

                MDVLogger.v( LOG_TAG, "cache: \t" + cache.getClass().toString() + " in-Cache: " + cache.inCache(filename));
                try {
                     // Removal is keyed by route id and tile name, matching writeFile and
                     // increaseLinkCount in the download worker.
                     cache.removeFile(trip.getId(),filename);
                }
                catch ( IOException e ) {
                    MDVLogger.w(LOG_TAG, "Error during tile deletion!");   // Ignore - just don't delete the file
                }
                updateProgress();
            }
            MDVLogger.d( LOG_TAG, "deleteLinkedTiles done");
        }

        /**
         * Written by removeEnqueuedDeletion on the caller's thread and read before each file on
         * the worker thread.
         */
        private boolean isCancelled;

        /**
         * Setting it also wakes the worker from its wait in run, so the pool thread can move on to
         * the next task.
         */
        public void setCancelled(boolean aIsCancelled) {
            MDVLogger.d(LOG_TAG, "setCancelled " + aIsCancelled);
            isCancelled = aIsCancelled;
            if (isCancelled) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        }

        private PersistentCycleRoute trip;
		private CycleTileManager listener;
        private boolean resuming;
        private Set<String> mapTilesToDelete, satTilesToDelete, hybridTilesToDelete;

        /**
         * total is the tile count over all used layers. progress counts the tiles handled so far.
         */
        AtomicLong total = new AtomicLong();
        AtomicLong progress = new AtomicLong();

        AtomicInteger requestedMapTiles = new AtomicInteger();

		/**
		 * listener is the owning manager, whose on... methods forward to the registered listeners.
		 * resuming is true when a deletion state already existed for the route.
		 */
		public DeleteRunnable( PersistentCycleRoute trip, CycleTileManager listener, boolean resuming ) {
			this.trip = trip; this.listener = listener; this.resuming = resuming;
		}



        /**
         * Advances the count by one. Reaching total reports completion and wakes run. Otherwise
         * progress is reported, and when resuming it is reported only once it exceeds the progress
         * stored for the route. For example, with a stored progress of 40, counts 1 to 40 stay
         * silent and 41 is reported.
         */
        public void updateProgress() {
            MDVLogger.v( LOG_TAG,"Updating delete progress: " + progress.get() + " total: " + total.get() + " resuming: " + resuming);
            progress.getAndIncrement();
            if ( progress.get() >= total.get() ) {
                listener.onDeleteFinished( trip );
                synchronized(lock) {
                    lock.notify();
                }
            } else if ( resuming ) {
                try {
                    if ( progress.get() > currentDeletionState.get( trip ).getProgress() )
                        listener.onDeleteProgress( trip, progress.get(), total.get() );
                } catch ( NullPointerException ne) {
                    MDVLogger.e( LOG_TAG, "ERROR: currentDeletionState doesn't have trip to resume: " + trip.getId());
                }
            } else
                listener.onDeleteProgress( trip, progress.get(), total.get() );
            MDVLogger.v(LOG_TAG, "Updating delete progress done");
        }

        Object lock = new Object();
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);


            // enqueueDelete put this state before submitting the task.
            currentDeletionState.get(trip).setState(DownloadState.STATE_DOWNLOADING);
			deleteMapTiles();

            // With no tiles, updateProgress never runs, so completion is reported here.
            if (total.get() == 0)
                CycleTileManager.this.onDeleteFinished(trip);

			try {

				// Don't release the worker-thread
				synchronized(lock) {
					// As in the download worker, this wait holds the single pool thread until
					// deletion progress reaches total, setCancelled(true) notifies, or
					// Future.cancel(true) interrupts it. The deletion above runs on this thread,
					// so its notify has come already: the condition is checked first.
					while (progress.get() < total.get() && !isCancelled)
						lock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			MDVLogger.d(LOG_TAG, "***************************************************************************************** shouldn't be here");
			MDVLogger.d(LOG_TAG, "Executing done: " + trip.getId());
        }
	}

	/**
	 * Fetches a route's missing tiles into the caches and links the tiles that are already cached.
	 * Requests are issued from the pool thread, and responses arrive through the IHttpListener
	 * callbacks. run keeps the pool thread until every tile is counted or the task is cancelled.
	 */
	class DownloadRunnable implements Runnable {
        
        /**
         * One downloader per layer, each given a listener tagged with its layer so that responses
         * reach the matching cache.
         */
        private TileDownloader mapTileDownloader;
        private TileDownloader satTileDownloader;
        private TileDownloader hybridTileDownloader;


		/**
		 * Written from the canceller's thread. It is checked by the response callbacks, which drop
		 * responses once it is set, and by linkOrDownloadTiles.
		 */
		private boolean isCancelled;

		/**
		 * Setting it also wakes run, so the pool thread is released.
		 */
		public void setCancelled(boolean aIsCancelled) {
			MDVLogger.d(LOG_TAG, "setCancelled " + aIsCancelled);
			isCancelled = aIsCancelled;
			if (isCancelled) {
                synchronized ( lock ) {
                    lock.notify();
                }
            }
		}

		private PersistentCycleRoute trip;
		private CycleTileManager listener;
        private boolean resuming;
        /**
         * Tiles still to request, per layer. Each response removes the next name and requests it,
         * so a cleared set ends that layer's chain.
         */
        private Set<String> mapTilesToDownload, satTilesToDownload, hybridTilesToDownload;

        /**
         * total starts as the tile count of all used layers and is reduced once the linked map
         * tiles are known. progress counts tiles that were cached, fetched, skipped on 404 or
         * failed.
         */
        AtomicLong total = new AtomicLong();
        AtomicLong progress = new AtomicLong();

        AtomicInteger requestedMapTiles = new AtomicInteger();


        /**
         * The downloaders are built here, so the formatters must already be set, which the outer
         * constructor does.
         */
        public DownloadRunnable( PersistentCycleRoute trip, CycleTileManager listener, boolean resuming ) {
            this.trip = trip; this.listener = listener; this.resuming = resuming;

            // Turns HTTP callbacks into downloadSucceeded or downloadFailed calls for one layer.
            class TileDownloaderListener implements IHttpListener {

                private String type;
                public TileDownloaderListener( String type ) {
                    super();
                    this.type = type;
                }

                @Override
                public void onResponseReceived(HttpRequest request) {
                    MDVLogger.v( LOG_TAG, "onResponseReceived cancelled: " + isCancelled);
                    if ( isCancelled )
                        return;
                    if (request instanceof TileRequest) {
                        TileRequest tileRequest = (TileRequest) request;
                        byte[] array = HttpRequest.readStreamToArray(tileRequest.getInputStream());
                        downloadSucceeded( type, tileRequest.getKey(), array);
                    }

                }

                @Override
                public void onAborted(HttpRequest request) {
                    // A 404 counts as a tile with no content: nothing is written, but the chain
                    // moves on to the next tile and progress advances. Any other return code is
                    // reported as an error.
                    if ( isCancelled )
                        return;
                    int error = request.getReturnCode();
                    if ( error != HttpURLConnection.HTTP_NOT_FOUND ) {
                        downloadFailed(error);
                    } else {
                        if (request instanceof TileRequest) {
                            TileRequest tileRequest = (TileRequest) request;
                            downloadSucceeded(type, tileRequest.getKey(), null);
                        }
                    }

                }

                @Override
                public void onContentUpdate(HttpRequest request) {

                }
            };
            // map, sat and hyb are the layer tags that downloadSucceeded compares against.
            mapTileDownloader = new TileDownloader(new TileDownloaderListener("map"), mapTilesFormatter);
            satTileDownloader = new TileDownloader(new TileDownloaderListener("sat"), satTilesFormatter);
            hybridTileDownloader = new TileDownloader(new TileDownloaderListener("hyb"), hybridTilesFormatter);
		}
        /**
         * Empties the pending sets under this object's lock, so in-flight responses find no next
         * tile to request.
         */
        public void clearPendingDownloads() {
            synchronized( this ) {
                if ( mapTilesToDownload != null )
                    mapTilesToDownload.clear();
                if ( satTilesToDownload != null )
                    satTilesToDownload.clear();
                if ( hybridTilesToDownload != null )
                    hybridTilesToDownload.clear();
            }
        }
		/**
		 * Reports the code through the manager, which pauses the route, and still counts the tile.
		 * No next tile is requested for this layer.
		 */
		protected void downloadFailed( int errorCode) {
			listener.onDownloadError(trip, errorCode);
            updateProgress();
		}
        /**
         * Stores the tile in its layer's cache under this route's id, requests that layer's next
         * pending tile, then counts this tile. A write failure is logged, and the tile still
         * counts.
         */
        protected void downloadSucceeded( String type, String filename, byte[] content ){
            if ( content != null ) {
                MDVLogger.v(LOG_TAG, "downloadSucceeded ....");
                try {
                    if(type=="map") {
                        mapTilesCache.writeFile(trip.getId(), filename, content);
                    } else if(type=="sat") {
                        satTilesCache.writeFile(trip.getId(), filename, content);
                    } else if(type=="hyb") {
                        hybridTilesCache.writeFile(trip.getId(), filename, content);
                    }

                } catch (IOException e) {
                    MDVLogger.e(LOG_TAG, "Couldn't write to file: " + filename + " " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            } else {
                MDVLogger.v(LOG_TAG, "downloadFailed....but skip to next tile");
            }

            // Takes the first remaining name of the same layer, so each layer has at most one
            // request in flight while the layers run side by side.
            String tileFile = null;
            if("map".equals(type)&& mapTilesToDownload !=null && !mapTilesToDownload.isEmpty() ) {

                tileFile = mapTilesToDownload.iterator().next();
                mapTilesToDownload.remove( tileFile );
                mapTileDownloader.requestTile(tileFile, false);
                MDVLogger.v(LOG_TAG, "next tile requested: " + tileFile);
            } else if("sat".equals(type) && satTilesToDownload !=null && !satTilesToDownload.isEmpty() ) {
                tileFile = satTilesToDownload.iterator().next();
                satTilesToDownload.remove( tileFile );
                satTileDownloader.requestTile(tileFile, false);
                MDVLogger.v(LOG_TAG, "next tile requested: " + tileFile);
            } else if("hyb".equals(type) && hybridTilesToDownload !=null && !hybridTilesToDownload.isEmpty() ) {
                tileFile = hybridTilesToDownload.iterator().next();
                hybridTilesToDownload.remove( tileFile );
                hybridTileDownloader.requestTile(tileFile, false);
                MDVLogger.v(LOG_TAG, "next tile requested: " + tileFile);
            }
            MDVLogger.v(LOG_TAG, "downloadSucceeded done");


            updateProgress();
        }
        /**
         * Each handled tile adds one. At total, completion goes to the manager, which drops the
         * route's state, and run is woken. For example, with total 120, the 120th handled tile
         * finishes the route. When resuming, progress is reported only past the stored value, and
         * a missing state is logged as an error.
         */
        public void updateProgress() {
            MDVLogger.v( LOG_TAG,"Updating progress: " + progress.get() + " total: " + total.get() + " resuming: " + resuming);
            progress.getAndIncrement();
            if ( progress.get() >= total.get() ) {
                listener.onDownloadFinished( trip );
                synchronized ( lock ) {
                    lock.notify();
                }
            } else if ( resuming ) {
                try {
                    if ( progress.get() > currentState.get( trip ).getProgress() )
                        listener.onDownloadProgress( trip, progress.get(), total.get() );
                } catch ( NullPointerException ne) {
                    MDVLogger.e( LOG_TAG, "ERROR: currentState doesn't have cycle path to resume: " + trip.getId());
                    ne.printStackTrace();
                }
            } else
                listener.onDownloadProgress( trip, progress.get(), total.get() );
            MDVLogger.v(LOG_TAG, "Updating progress done");
        }






        Object lock = new Object();
		@Override
		public void run() {
            // Runs on the single pool thread at background priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			if ( listener !=null )
				listener.onDownloadStarted( trip );
			MDVLogger.d(LOG_TAG, "Executing: " + trip.getId());

            // enqueueDownload put this state before submitting the task.
            currentState.get(trip).setState(DownloadState.STATE_DOWNLOADING);

			downloadAndSaveMapTiles();

            // When the route yields no tiles at all, total is 0 and neither updateProgress nor
            // checkProgress fires, so completion is reported here.
            if (total.get() == 0)
                CycleTileManager.this.onDownloadFinished(trip);

			try {

				// Don't release the worker-thread
				synchronized(lock) {
					// The thread stays parked here while tile responses arrive on other threads.
					// It is released by notify from updateProgress or checkProgress once progress
					// reaches total, by setCancelled(true), or by the interrupt from
					// Future.cancel(true). Only after that can the next queued route start. The
					// notify may come before this thread gets here (every tile cached, or answered
					// fast), so the condition is checked first.
					while (progress.get() < total.get() && !isCancelled)
						lock.wait();
				}
			} catch (InterruptedException e) {
				// An interrupt from Future.cancel(true) in removeEnqueuedDownload lands here. With
				// a non-zero total, it is reported as error 9999, which also pauses the route
				// through onDownloadError.
				e.printStackTrace();
                if (total.get() != 0)
                    CycleTileManager.this.onDownloadError(trip, 9999);
			}

			MDVLogger.d(LOG_TAG, "***************************************************************************************** shouldn't be here");
			MDVLogger.d(LOG_TAG, "Executing done: " + trip.getId());

		}

        /**
         * Collects tile names for every persistent zoom level per layer and adds their counts to
         * total. It then links the cached tiles and requests the first missing tile of each layer.
         * The remaining tiles are requested one by one from the response callbacks.
         */
        public void downloadAndSaveMapTiles() {
            MDVLogger.d(LOG_TAG, "Downloading map tiles...");

            ArrayList<RoutePoint> points = trip.getRoutePoints();
            int[] zoomlevels = getPersistentZoomLevels();

            Set[] allTilesToDownload = new Set[3];

            // The TreeSet drops tiles listed at several zoom levels, so each tile is requested and
            // counted once.
            Set<String> mapTilesForRoute = new TreeSet<String>();
            for( int i=0; i<zoomlevels.length; i++ )
                mapTilesForRoute.addAll( TileDownloader.tilesForRoute(points, mapConfig, zoomlevels[i] ) );
            total.addAndGet( mapTilesForRoute.size() );
            allTilesToDownload[0] = mapTilesForRoute;

            if( trip.isSatelliteTilesSupport() && satMapConfig != null ) {
                Set<String> satTilesForRoute = new TreeSet<String>();
                for (int i = 0; i < zoomlevels.length; i++)
                    satTilesForRoute.addAll(TileDownloader.tilesForRoute(points, satMapConfig, zoomlevels[i]));
                total.addAndGet(satTilesForRoute.size());
                allTilesToDownload[1] = satTilesForRoute;
            }
            if( trip.isHybridTilesSupport() && hybridMapConfig != null ) {
                Set<String> hybTilesForRoute = new TreeSet<String>();
                for (int i = 0; i < zoomlevels.length; i++)
                    hybTilesForRoute.addAll(TileDownloader.tilesForRoute(points, hybridMapConfig, zoomlevels[i]));
                total.addAndGet(hybTilesForRoute.size());
                allTilesToDownload[2] = hybTilesForRoute;
            }

            // Cached map tiles were already counted by checkProgress during linking.
            mapTilesToDownload = linkOrDownloadTiles( allTilesToDownload[0], mapTileDownloader, mapTilesCache );
           if(mapTilesToDownload!=null && !mapTilesToDownload.isEmpty() ) {
               // For example, 100 map and 50 satellite tiles give total 150. With 30 map tiles
               // cached, progress is 30, so total becomes 120 and progress 0. This adjustment runs
               // only for the map layer, and only when map tiles remain to fetch.
               total.set( total.get() - progress.get() ); progress.set( 0 ); // Don't count the tiles which have been linked
               String tileFile = mapTilesToDownload.iterator().next();
               mapTilesToDownload.remove( tileFile );
                mapTileDownloader.requestTile(tileFile, false);
            }
            // A layer without its map configuration has no tile set (see above).
            if( trip.isSatelliteTilesSupport() && satMapConfig != null ) {
                // Cached satellite and hybrid tiles add to progress without lowering total.
                satTilesToDownload = linkOrDownloadTiles( allTilesToDownload[1], satTileDownloader, satTilesCache );
                if (satTilesToDownload != null && !satTilesToDownload.isEmpty()) {
                    String tileFile = satTilesToDownload.iterator().next();
                    satTilesToDownload.remove( tileFile );
                    satTileDownloader.requestTile(tileFile, false);
                }
            }
            if( trip.isHybridTilesSupport() && hybridMapConfig != null ) {
                hybridTilesToDownload = linkOrDownloadTiles( allTilesToDownload[2], hybridTileDownloader, hybridTilesCache );
                if (hybridTilesToDownload != null && !hybridTilesToDownload.isEmpty()) {
                    String tileFile = hybridTilesToDownload.iterator().next();
                    hybridTilesToDownload.remove( tileFile );
                    hybridTileDownloader.requestTile(tileFile, false);
                }
            }

            for( int i=0; i<3; i++ )
                allTilesToDownload[i] = null;

            MDVLogger.v(LOG_TAG, "Downloading map tiles done.");
        }

        /**
         * Splits the names into cached tiles and missing tiles. Cached tiles advance progress and
         * are linked to this route in one call. Missing tiles are returned sorted for download.
         * The method returns null once cancelled, and the callers treat that as nothing to
         * download.
         */
        protected Set<String> linkOrDownloadTiles(Set<String> filenames, TileDownloader tileDownloader, LinkedCache cache ) {
            Set<String> tilesToDownload = new TreeSet<String>();
            MDVLogger.d( LOG_TAG, "linkOrDownloadTiles...");

            Set<String> tilesToLink = new HashSet<String>();
            for( String filename : filenames ) {
                if (isCancelled) {
                    MDVLogger.d( LOG_TAG, "downloadAndSaveMapTiles#isCancelled" );
                    return null;
                }
                MDVLogger.v( LOG_TAG, "cache: \t" + cache.getClass().toString() + " in-Cache: " + cache.inCache(filename));
                if ( cache.inCache( filename ) ) {
                    checkProgress();
                    tilesToLink.add( filename );
                } else {
                    tilesToDownload.add( filename );
                }
            }

            // Link already existing tiles
            try {
                // A failure here is only logged; the linked tiles have already been counted.
                cache.increaseLinkCount( trip.getId(), tilesToLink);
            } catch ( IOException e ) {
                MDVLogger.e( LOG_TAG, e.getLocalizedMessage());
                e.printStackTrace();
            }

            MDVLogger.d( LOG_TAG, "linkOrDownloadTiles done");

            return tilesToDownload;
        }



        /**
         * Counts one linked tile. When linking alone reaches total, the route is finished and run
         * is woken before any request is made.
         */
        private void checkProgress() {
            progress.getAndIncrement();
            if ( progress.get() >= total.get() ) {
                listener.onDownloadFinished( trip );
                synchronized ( lock ) {
                    lock.notify();
                }
            }
        }

        /**
         * Only the map layer's downloader is exposed. The setter replaces it, and requests made
         * after that use the replacement.
         */
        public TileDownloader getTileDownloader() {
           return mapTileDownloader;
        }
        public void setTileDownloader(TileDownloader mapTileDownloader) {
            this.mapTileDownloader = mapTileDownloader;
        }

    }

	/**
	 * Keeps the three configurations and builds a formatter per layer from AppConfig. It then
	 * fetches the three shared caches, creating and registering any that are missing so that later
	 * instances reuse them.
	 */
	public CycleTileManager( MapConfiguration mapConfig, MapConfiguration satMapConfig, MapConfiguration hybridMapConfig) {

        this.mapConfig = mapConfig;
        this.satMapConfig = satMapConfig;
        this.hybridMapConfig = hybridMapConfig;

        String tilesUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
        String tilesSuffix = AppConfig.getInstance().Map_Layer1_Extension;
        mapTilesFormatter = new MdvTileStorageFormatter( tilesUrl, 100, tilesSuffix );

        String tilesSatUrl = AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl;
        String tilesSatSuffix = AppConfig.getInstance().Map_Satellite_Layer1_Extension;
        satTilesFormatter = new MdvTileStorageFormatter( tilesSatUrl, 100, tilesSatSuffix );

        String tilesHybUrl = AppConfig.getInstance().Map_Hybrid_Layer1_BaseUrl;
        String tilesHybSuffix = AppConfig.getInstance().Map_Hybrid_Layer1_Extension;
        hybridTilesFormatter = new MdvTileStorageFormatter( tilesHybUrl, 100, tilesHybSuffix );


        // getCache is keyed by class. createCache is given the layer name and true, and its result
        // is cast to the expected cache class.
        mapTilesCache = (LinkedMapTilesCache)ExternalStorageManager.getInstance().getCache( LinkedMapTilesCache.class );
        if( mapTilesCache == null )
            ExternalStorageManager.getInstance().registerCache( mapTilesCache = (LinkedMapTilesCache)ExternalStorageManager.createCache( "map", true ) );
        satTilesCache = (LinkedSatMapTilesCache)ExternalStorageManager.getInstance().getCache( LinkedSatMapTilesCache.class );
        if( satTilesCache == null )
            ExternalStorageManager.getInstance().registerCache( satTilesCache = (LinkedSatMapTilesCache)ExternalStorageManager.createCache( "sat", true ) );
        hybridTilesCache = (LinkedHybridMapTilesCache)ExternalStorageManager.getInstance().getCache( LinkedHybridMapTilesCache.class );
        if( hybridTilesCache == null )
            ExternalStorageManager.getInstance().registerCache( hybridTilesCache = (LinkedHybridMapTilesCache)ExternalStorageManager.createCache( "hyb", true ) );

	}

    public void shutDown(){
    }

    /**
     * Records the worker before submitting so that removeEnqueuedDeletion can find it. If the pool
     * rejects the task, the worker stays recorded without a future.
     */
    public void runDeleteTask(DeleteRunnable worker, PersistentCycleRoute trip) {

        // Make sure to synchronize access to the running tasks,
        // so we don't get any collisions.
        synchronized (deleteRunnables) {

            try {
                // Start the deletion
                deleteRunnables.put(trip, worker);
                Future future = threadPool.submit(worker);
                deleteFutures.put( trip, future );
            } catch (RejectedExecutionException e) {
                MDVLogger.e(LOG_TAG,"Can't add a new trip delete", e);
                e.printStackTrace();
            }

        }
    }


    /**
     * Records the worker before submitting so that removeEnqueuedDownload can find it. If the pool
     * rejects the task, the worker stays recorded without a future.
     */
    public void runDownloadTask(DownloadRunnable worker, PersistentCycleRoute trip ) {

        // Make sure to synchronize access to the running tasks,
        // so we don't get any collisions.
        synchronized (runnables) {

            try {
                // Start the download
                runnables.put(trip, worker);
                Future future = threadPool.submit( worker ) ;
                futures.put( trip, future );
            } catch (RejectedExecutionException e) {
                MDVLogger.e(LOG_TAG,"Can't add a new cycle path download", e );
                e.printStackTrace();
            }
        }
    }

    public void setContext(Context c) {
        context = c;
    }


    /**
     * Cancels a deletion that is queued or running. The future is cancelled with interrupt, the
     * worker is flagged so that deleteLinkedTiles stops, and the queued task is removed from
     * workQueue. The deletion state is left to the caller.
     */
    protected void removeEnqueuedDeletion(PersistentCycleRoute trip ) {



        Future<Runnable> ft = deleteFutures.get(trip);
        if ( ft != null ){
            ft.cancel(true);
            deleteFutures.remove(trip);
        }

        synchronized (deleteRunnables) {
            MDVLogger.d(LOG_TAG, "removing from queue: deleteRunnables size: " + deleteRunnables.size());
            DeleteRunnable r = deleteRunnables.get(trip);
            if (r != null) {
                r.setCancelled(true);
                deleteRunnables.remove(trip);

            } else {
                MDVLogger.e(LOG_TAG, "Warning no runnable for trip " + trip.getId());
                Iterator<Map.Entry<PersistentCycleRoute, DeleteRunnable>> iterator = deleteRunnables.entrySet().iterator();
                while (iterator.hasNext()) {
                    PersistentCycleRoute queuedTrip = iterator.next().getKey();
                    MDVLogger.d(LOG_TAG, "in runnables trip id " + queuedTrip.getId());
                }
            }
            // submit queues the FutureTask it returns, so the future itself is what workQueue
            // holds. When no future was recorded, ft is null and remove finds nothing.
            workQueue.remove(ft);
        }
    }
	
	/**
	 * Cancels a download that is queued or running and empties its pending tiles so that the
	 * response chains stop. currentState is kept here, so onDownloadError leaves the route
	 * resumable, while cancelDownload removes the state afterwards.
	 */
	protected void removeEnqueuedDownload( PersistentCycleRoute trip ) {



        Future<Runnable> ft = futures.get(trip);
        if ( ft != null ){
            ft.cancel(true);
            futures.remove(trip);
        }

        synchronized (runnables) {
            MDVLogger.d(LOG_TAG, "removing from queue: runnables size: " + runnables.size());
            DownloadRunnable r = runnables.get(trip);
            if (r != null) {
                r.setCancelled(true);
                r.clearPendingDownloads();
                runnables.remove(trip);
            } else {
                MDVLogger.e(LOG_TAG, "Warning no runnable for trip " + trip.getId());
                Iterator<Map.Entry<PersistentCycleRoute, DownloadRunnable>> iterator = runnables.entrySet().iterator();
                while (iterator.hasNext()) {
                    PersistentCycleRoute queuedTrip = iterator.next().getKey();
                    MDVLogger.d(LOG_TAG, "in runnables trip id " + queuedTrip.getId());
                }
            }
            workQueue.remove(ft);
        }

	}

	/**
	 * Stops the deletion and forgets its state, so a later enqueueDelete starts fresh rather than
	 * resuming.
	 */
	public void cancelDelete(PersistentCycleRoute trip) {
        MDVLogger.d(LOG_TAG, "Cancel deletion : " + trip.getId());

        removeEnqueuedDeletion(trip);
        currentDeletionState.remove(trip);
    }

	
	/**
	 * Stops the download and forgets its state, so a later enqueueDownload starts fresh rather
	 * than resuming.
	 */
	public void cancelDownload(PersistentCycleRoute trip) {
        MDVLogger.d(LOG_TAG, "Cancel download : " + trip.getId());

		removeEnqueuedDownload( trip );
		currentState.remove( trip );
	}



    /**
     * Estimates storage for a route from an average tile size per zoom level. It counts tiles of
     * the given configuration only and multiplies by one plus the number of extra layers the route
     * supports. It reports the running megabyte total after each zoom level, then calls
     * onFinished(true, null).
     */
    public static void estimateSizeInMB(IGenericProgressListener progressListener, PersistentCycleRoute trip, MapConfiguration config) {
        // Estimated number of bytes per tile, indexed by zoom level
        final long[] tileSize = {8072, 7153, 21361, 28140, 30084, 31685, 34230, 27536, 20046, 20046};
        // tileSize covers zoom levels 0 to 9, so every configured persistent zoom level must lie
        // in that range.
        final int[] persistentZoomLevels = getPersistentZoomLevels();
        int extraLayers = 0;
        if ( trip.isSatelliteTilesSupport() )
            extraLayers++;
        if ( trip.isHybridTilesSupport() )
            extraLayers++;

        ArrayList<RoutePoint> points = trip.getRoutePoints();
        long bytesSoFar = 0;
        long mbtotals = 0;
        for (int i = 0; i < persistentZoomLevels.length; i++) {
            Set<String> tilesForRoute = TileDownloader.tilesForRoute(points, config, persistentZoomLevels[i]);
            int count = tilesForRoute.size();
            // For example, 10 tiles at zoom 2 on a route with satellite support give 10 × 21361 ×
            // 2 = 427220 bytes.
            bytesSoFar += count * tileSize[persistentZoomLevels[i]] * (1+extraLayers);
            // Integer division by 1,000,000, so 427220 bytes are reported as 0 MB.
            mbtotals = bytesSoFar / (1000 * 1000);
            if (progressListener!=null)
                progressListener.onProgress(mbtotals, 0);
        }
        if (progressListener!=null)
            progressListener.onFinished(true, null);
    }

    /**
     * Synchronized with enqueueDownload, so two enqueue calls do not interleave their state checks
     * and submissions.
     */
    public synchronized void enqueueDelete(PersistentCycleRoute trip, boolean resuming) {
        MDVLogger.d(LOG_TAG, "Enqueuing delete: " + trip.getId());

        // The pool is created on the first enqueue and is shared by downloads and deletions.
        if (threadPool == null) {
            MDVLogger.d(LOG_TAG, "create new thread pool");
            threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
                    TimeUnit.SECONDS, workQueue);
        }
        DeleteRunnable deleteRunnable;
        // A trip that already has a deletion state is resumed, so its progress is only reported
        // past the stored value. Otherwise a new STATE_ENQUEUED state is registered before the task
        // is submitted.
        if (currentDeletionState.containsKey(trip)) {
            // A deletion of this trip is already pending: resume it.
            deleteRunnable = new DeleteRunnable(trip, this, true);
        } else {
            deleteRunnable = new DeleteRunnable(trip, this, false);

            DownloadState newState = new DownloadState();
            newState.setState(DownloadState.STATE_ENQUEUED);
            currentDeletionState.put(trip, newState);
        }

        if (currentState.containsKey(trip)) {
            // Trip download is attempted cancelled if started on the same trip delete
            cancelDownload(trip);
        }

        // Starts the deletion
        runDeleteTask(deleteRunnable, trip);

    }

    /**
     * Registers or resumes the route's state, cancels a pending deletion of it, and submits the
     * worker. Calling it again for a route already in progress submits another worker and replaces
     * the recorded future and worker.
     */
    public synchronized void enqueueDownload(PersistentCycleRoute trip, boolean resuming) {
        MDVLogger.d(LOG_TAG, "Enqueuing download: " + trip.getId());


        if (threadPool == null) {
            MDVLogger.d(LOG_TAG, "create new thread pool");
            threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
                    TimeUnit.SECONDS, workQueue);
        }
        DownloadRunnable downloadRunnable;
        // The resuming flag given to the worker depends only on whether the trip already has an
        // entry in currentState, not on the resuming argument. A new entry starts as STATE_ENQUEUED,
        // and run() sets it to STATE_DOWNLOADING.
        if (currentState.containsKey(trip)) {
            // Some tiles are currently downloading. Restart the download (which tiles exist will be used to eliminate currently downloaded tiles)
            downloadRunnable = new DownloadRunnable( trip, this, true);
        } else {
            downloadRunnable = new DownloadRunnable( trip, this, false);
            DownloadState newState = new DownloadState();
            newState.setState(DownloadState.STATE_ENQUEUED);
            currentState.put(trip, newState);

        }
        // cancelDelete also removes the deletion's state.
        if ( currentDeletionState.containsKey( trip ) )
            cancelDelete( trip );

        // Starts the download
        runDownloadTask(downloadRunnable, trip);
    }

	public synchronized void pauseDownload(final PersistentCycleRoute aTrip, final IGenericProgressListener progressListener) {
	}


    /**
     * Drops the route's state before telling listeners, so a later enqueueDownload starts a fresh,
     * non-resuming run.
     */
    protected void onDownloadFinished(final PersistentCycleRoute trip) {
        MDVLogger.d(LOG_TAG, "onDownloadFinished: " + trip.toString());
        currentState.remove(trip);
        for ( CycleTileManagerListener listener : listeners ) {
            listener.onDownloadFinished( trip );
        }

    }

    /**
     * Forwards to each listener and logs their classes.
     */
    public void onDeleteProgress(final PersistentCycleRoute aTrip, final long progress, long total) {
        StringBuffer stringBuffer = new StringBuffer();
        MDVLogger.v( LOG_TAG, "number of listeners: " + listeners.size());
        for ( CycleTileManagerListener listener : listeners ) {
            stringBuffer.append(listener.getClass().toString()).append("  ");
            MDVLogger.v(LOG_TAG, "informing listener: " + listener.getClass());
            listener.onDeleteProgress( aTrip, progress, total);
        }
        MDVLogger.d(LOG_TAG, "onDeleteProgress progress,total, listeners: " + progress + " " + total + " " + stringBuffer.toString());
    }

    /**
     * Drops the deletion state, then notifies listeners.
     */
    public void onDeleteFinished(final PersistentCycleRoute trip) {
        MDVLogger.d(LOG_TAG, "onDeleteFinished: " + trip.toString());
        currentDeletionState.remove(trip);
        for ( CycleTileManagerListener listener : listeners ) {
            listener.onDeleteFinished(trip);
        }
    }

    /**
     * Forwards to each listener and logs their classes.
     */
    public void onDownloadProgress(final PersistentCycleRoute aTrip, final long progress, long total) {
        StringBuffer stringBuffer = new StringBuffer();
        MDVLogger.v( LOG_TAG, "number of listeners: " + listeners.size());
        for ( CycleTileManagerListener listener : listeners ) {
            stringBuffer.append(listener.getClass().toString()).append("  ");
            MDVLogger.v(LOG_TAG, "informing listener: " + listener.getClass());
            listener.onDownloadProgress( aTrip, progress, total);
        }
        MDVLogger.d(LOG_TAG, "onDownloadProgress progress,total, listeners: " + progress + " " + total + " " + stringBuffer.toString());
    }

    /**
     * Tells listeners about the error, cancels the route's worker and queued task, then reports
     * the route as paused. currentState keeps the entry, so a later enqueueDownload resumes the
     * route.
     */
    public void onDownloadError(final PersistentCycleRoute aTrip, int errorCode) {

		MDVLogger.d( LOG_TAG, "onDownloadError: errorCode: " + errorCode + " " + aTrip.toString());
		
		for ( CycleTileManagerListener listener : listeners )
			listener.onDownloadError( aTrip, errorCode );

        removeEnqueuedDownload(aTrip);

        for ( CycleTileManagerListener listener : listeners )
            listener.onDownloadPaused( aTrip );
    }

    /**
     * Forwards the start of a route's worker to every listener.
     */
    public void onDownloadStarted(final PersistentCycleRoute trip) {
        MDVLogger.d( LOG_TAG, "onDownloadStarted: " + trip.toString());

        for ( CycleTileManagerListener listener : listeners )
            listener.onDownloadStarted( trip );

    }

    /**
     * Forwards to every listener. None of the code here calls it.
     */
    public void onDownloadCancelled(final PersistentCycleRoute trip) {
        for ( CycleTileManagerListener listener : listeners )
            listener.onDownloadCancelled(trip);
    }
	
	/* Returns the number of active download and delete workers */
	public int getActiveWorkers() {
		// Counts download and deletion states that are not in STATE_PAUSE, so queued and running
		// routes count alike.
		int count = 0;
		Iterator<Map.Entry<PersistentCycleRoute, DownloadState>> i = currentState.entrySet().iterator();
		while(i.hasNext()) {
			DownloadState state = i.next().getValue();
			if( state.getState() != DownloadState.STATE_PAUSE )
				count++;
		}
        i = currentDeletionState.entrySet().iterator();
        while(i.hasNext()) {
            DownloadState state = i.next().getValue();
            if( state.getState() != DownloadState.STATE_PAUSE )
                count++;
        }
		return count;
	}

	/**
	 * Counts every registered download and deletion state, paused ones included.
	 */
	public static int pendingWorkers() {
		return currentState.size() + currentDeletionState.size();
	}

    /**
     * Zoom levels to store for persistent routes, taken from AppConfig, or 0 to 7 when none are
     * configured.
     */
    protected static int[] getPersistentZoomLevels() {

        int[] persistentZoomLevels = null;
        persistentZoomLevels = AppConfig.getInstance().CyclePath_PersistentZoomLevels;

        if( persistentZoomLevels == null )
            persistentZoomLevels = new int[] {
                    0,1,2,3,4,5,6,7,
            };

        return persistentZoomLevels;
    }

}
