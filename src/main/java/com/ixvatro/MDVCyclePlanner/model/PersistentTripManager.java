/*
 * Keeps two lists of persistent trips, the predefined themed routes and the user's custom trips,
 * and keeps the predefined ones in step with a themed-routes service. init, normally run on its
 * own thread through initAsync, builds the two update helpers and reads the storage state. It then
 * lets the subclass list the stored predefined trips and, if that succeeds, asks the server which
 * routes changed, and finally loads the custom trips. The server's answer is split into route
 * updates, content updates and removals. Each helper loads its list and hands every fetched trip
 * to its listener, which stores it through the subclass's save and delete methods.
 */
package com.ixvatro.MDVCyclePlanner.model;

import android.content.Context;
import android.os.Environment;

import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity;
import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity.HomeRegion;
import com.ixvatro.MDVCyclePlanner.http.cycle.ThemedRoutesRequest;
import com.ixvatro.MDVCyclePlanner.http.cycle.ThemedRoutesResponseHandler;
import com.ixvatro.MDVCyclePlanner.http.cycle.ThemedRoutesResponseHandler.ThemedRouteInfo;
import com.ixvatro.MDVCyclePlanner.util.PredefinedTripsHelper;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles predefined and custom trips
 *
 */
public abstract class PersistentTripManager {

    public enum PersistentTripSorting{
        BY_NAME,
        BY_DURATION,
        BY_LENGTH,
        BY_ELEVATION,
        BY_SAVE_TIMESTAMP
    }

    protected boolean isExternalStorageAvailable = false;
    protected boolean isExternalStorageWriteable = false;
    /**
     * Read once at construction; init only interprets this snapshot.
     */
    private final String state = Environment.getExternalStorageState();
    private HomeRegion activeHomeRegion;
    private PredefinedTripsHelper predefinedTripsContentUpdater;
    private PredefinedTripsHelper predefinedTripsRouteUpdater;

    /**
     * Handles trips whose route changed and trips that are new. The TILES_SAVED flag of the stored
     * copy is carried over (false when there is none) and THEMED_ROUTE is set. The old object is
     * then replaced in the list and on storage, and when tiles had been saved the listener gets a
     * SAVE_THEMED_ROUTE command with the new trip.
     */
    private final PredefinedTripsHelper.ThemedRoutesListener completeUptateListener = new PredefinedTripsHelper.ThemedRoutesListener() {
        @Override
        public void onThemedRoutesUpdated(PersistentTrip updatedPredefinedTrip) {
            // The manager is the lock, as for getPredefinedTrips: the route and content updates
            // arrive on their own request threads and both change the list.
            synchronized (PersistentTripManager.this) {
                PersistentTrip existingPredefinedTrip = getPersistentTrip(updatedPredefinedTrip.getId());

                boolean themeRouteTilesSaved = false;

                if(existingPredefinedTrip != null){
                    Object mapDataSavedObject = existingPredefinedTrip.getMetaData().get("TILES_SAVED");

                    if(mapDataSavedObject != null){
                        themeRouteTilesSaved = (Boolean) mapDataSavedObject;
                    }
                }

                updatedPredefinedTrip.getMetaData().set("THEMED_ROUTE", true);
                updatedPredefinedTrip.getMetaData().set("TILES_SAVED", themeRouteTilesSaved);

                // Removing first and adding afterwards keeps a single entry per id; for a new trip
                // remove(null) finds nothing and changes nothing.
                predefinedTrips.remove(existingPredefinedTrip);
                deletePredefinedTripLocally(updatedPredefinedTrip.getId());
                predefinedTrips.add(updatedPredefinedTrip);

                savePredefinedTripLocally(updatedPredefinedTrip, updatedPredefinedTrip.getId());

                if(listener != null && themeRouteTilesSaved){
                    Command saveThemedRoute = new Command("SAVE_THEMED_ROUTE");
                    saveThemedRoute.setParameter("TRIP", updatedPredefinedTrip.getTrip());
                    listener.onCommandTriggered(null, saveThemedRoute);
                }
            }
        }

        @Override
        public void onThemedRoutesError() {

        }

        @Override
        public void onThemedRoutesLoadingFinished() {

        }
    };

    /**
     * Handles content-only changes. It carries over TILES_SAVED and sets THEMED_ROUTE like the
     * route listener, but only rewrites the stored copy, so the object in predefinedTrips stays as
     * it was. A stored trip with this id is expected, since its metadata is read directly.
     */
    private final PredefinedTripsHelper.ThemedRoutesListener contentOnlyUptateListener = new PredefinedTripsHelper.ThemedRoutesListener() {
        @Override
        public void onThemedRoutesUpdated(PersistentTrip updatedPredefinedTrip) {
            // The manager is the lock, as for getPredefinedTrips: the route and content updates
            // arrive on their own request threads and both change the list.
            synchronized (PersistentTripManager.this) {
                PersistentTrip existingPredefinedTrip = getPersistentTrip(updatedPredefinedTrip.getId());

                boolean themeRouteTilesSaved = false;

                Object mapDataSavedObject = existingPredefinedTrip.getMetaData().get("TILES_SAVED");

                if(mapDataSavedObject != null){
                    themeRouteTilesSaved = (Boolean) mapDataSavedObject;
                }

                updatedPredefinedTrip.getMetaData().set("THEMED_ROUTE", true);
                updatedPredefinedTrip.getMetaData().set("TILES_SAVED", themeRouteTilesSaved);
                savePredefinedTripLocally(updatedPredefinedTrip, updatedPredefinedTrip.getId());
            }
        }

        @Override
        public void onThemedRoutesError() {

        }

        @Override
        public void onThemedRoutesLoadingFinished() {

        }
    };

    protected ArrayList<PersistentTrip> customTrips = new ArrayList<PersistentTrip>();
    // The themed routes arrive on request threads while the UI thread walks the list (a trip
    // opened during the start's download), so each walk goes over a copy.
    protected CopyOnWriteArrayList<PersistentTrip> predefinedTrips = new CopyOnWriteArrayList<PersistentTrip>();

    private Context context = null;

    protected OnPredefinedTripsInitialisedListener onPredefinedTripsInitialisedListener;

    protected OverlayActionListener listener;

    /**
     * Only a null type or "default" in any case yields a manager; any other type gives null. This
     * variant passes no home region.
     */
    public static PersistentTripManager create(Context context, String type, OverlayActionListener listener) {
        if (type != null && !type.equalsIgnoreCase("default")) return null;
        return new DefaultPersistentTripManager(context, listener);
    }

    public static PersistentTripManager create(Context context, String type, OverlayActionListener listener, HomeRegion activeHomeRegion) {
        if (type != null && !type.equalsIgnoreCase("default")) return null;
        return new DefaultPersistentTripManager(context, listener, activeHomeRegion);
    }

    /**
     * Leaves activeHomeRegion null, so checkPredefinedTrips sends a null URL unless
     * setActiveHomeRegion is called first.
     */
    protected PersistentTripManager(Context context, OverlayActionListener listener) {
        setContext(context);
        this.listener = listener;
    }

    /**
     * Use static <code>create</code> methods for instantiation
     */
    public PersistentTripManager(Context context, OverlayActionListener listener, HomeRegion activeHomeRegion) {
        setActiveHomeRegion(activeHomeRegion);
        setContext(context);
        this.listener = listener;
    }

    /**
     * Asks the themed-routes service of the active home region for its route list. A non-null list
     * goes to the classifying overload, while an aborted request is only logged with its return
     * code.
     */
    public void checkPredefinedTrips(){
        String themedRoutesURL = activeHomeRegion != null ? activeHomeRegion.getThemedRoutesURL() : null;
        new ThemedRoutesRequest(themedRoutesURL,
                new IHttpListener() {
                    @Override
                    public void onAborted(HttpRequest httpRequest) {
                        MDVLogger.e("ThemedRoutes", "Error " + httpRequest.getReturnCode());
                    }

                    @Override
                    public void onContentUpdate(HttpRequest httpRequest) {}

                    @Override
                    public void onResponseReceived(HttpRequest httpRequest) {
                        ArrayList<ThemedRouteInfo> themedRouteInfos = ((ThemedRoutesRequest) httpRequest).getThemedRouteInfos();

                        if (themedRouteInfos != null) {
                            checkPredefinedTrips(themedRouteInfos);
                        }
                    }
                }
        ).start();
    }

    /**
     * Compares each stored predefined trip's LastUpdate metadata (0 without metadata) with the
     * host entry that has the same id. A newer lastRouteUpdate makes it a route update. Otherwise
     * a newer lastContentUpdate, or a changed image, makes it a content update. A trip the host no
     * longer lists is deleted from storage. With LastUpdate 100, a host entry with route 150 is a
     * route update, one with route 90 and content 120 is a content update, and one with both at
     * most 100 and the same image needs nothing.
     */
    protected void checkPredefinedTrips(ArrayList<ThemedRouteInfo> themedRoutesInfo){
        ArrayList<ThemedRouteInfo> routeUpdates = new ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo>();
        ArrayList<ThemedRouteInfo> contentUpdates = new ArrayList<ThemedRoutesResponseHandler.ThemedRouteInfo>();
        ArrayList<String> removedPredefinedTripIds = new ArrayList<String>();

        for(PersistentTrip predefinedTrip : predefinedTrips) {
            long lastRemoteUpdate = 0;

            if(predefinedTrip.getMetaData() != null){
                lastRemoteUpdate = (Long) predefinedTrip.getMetaData().get("LastUpdate");
            }

            boolean existsOnHost = false;

            for(ThemedRouteInfo themedRouteInfo : themedRoutesInfo) {
                if(predefinedTrip.getId().equals(themedRouteInfo.id)) {
                    existsOnHost = true;

                    if(themedRouteInfo.lastRouteUpdate > lastRemoteUpdate) {
                        routeUpdates.add(themedRouteInfo);
                    } else if(themedRouteInfo.lastContentUpdate > lastRemoteUpdate) {
                        contentUpdates.add(themedRouteInfo);
                    } else if(themedRouteInfo.image != null) {
                        if(!themedRouteInfo.image.equals(predefinedTrip.getMetaData().get("image"))){
                            contentUpdates.add(themedRouteInfo);
                        }
                    }

                    break;
                }
            }

            if(!existsOnHost) {
                removedPredefinedTripIds.add(predefinedTrip.getId());
            }
        }

        // routes on the host that are not yet stored locally
        for(ThemedRouteInfo themedRouteInfo : themedRoutesInfo) {
            if(!removedPredefinedTripIds.contains(themedRouteInfo.id)
                    && !contentUpdates.contains(themedRouteInfo)
                    && !containsPredefinedTrip(themedRouteInfo.id)) {
                routeUpdates.add(themedRouteInfo);
            }
        }

        for(String removedPredefinedTripId : removedPredefinedTripIds) {
            deletePredefinedTripLocally(removedPredefinedTripId);
        }

        // Both helpers are created in init, so this must not run before init; each helper reports
        // the trips it fetches to its own listener.
        predefinedTripsRouteUpdater.loadPredefinedTripsFromServer(routeUpdates);
        predefinedTripsContentUpdater.loadPredefinedTripsFromServer(contentUpdates);
    }

    /**
     * Linear search by id over predefined trips only.
     */
    protected boolean containsPredefinedTrip(String id){
        for(PersistentTrip localTrip : predefinedTrips){
            if(localTrip.getId().equals(id)){
                return true;
            }
        }

        return false;
    }

    public CyclePlannerActivity.HomeRegion getActiveHomeRegion() {
        return activeHomeRegion;
    }

    public Context getContext(){
        return this.context;
    }

    /**
     * Returns the live list itself rather than a copy, unlike getPredefinedTrips.
     */
    public ArrayList<PersistentTrip> getCustomTrips(PersistentTripSorting persistentTripSorting) {
        return customTrips;
    }

    protected String getHash(PersistentTrip persistentTrip){
        return persistentTrip.hashCode() + "";
    }

    /**
     * Searches predefined trips before custom ones and skips entries without an id; returns null
     * when nothing matches.
     */
    protected PersistentTrip getPersistentTrip(String id) {
        for (PersistentTrip persistentTrip : predefinedTrips) {
            if ((persistentTrip.getId() != null) && (persistentTrip.getId().equals(id))) {
                return persistentTrip;
            }
        }

        for (PersistentTrip persistentTrip : customTrips) {
            if ((persistentTrip.getId() != null) && (persistentTrip.getId().equals(id))) {
                return persistentTrip;
            }
        }

        return null;
    }

    /**
     * Looks through custom trips before predefined ones and matches by Trip.equals or
     * checkTripEquality. Every stored entry must have a trip, because getTrip() is dereferenced.
     */
    public PersistentTrip getPersistentTrip(Trip trip){
        for(PersistentTrip customTrip : customTrips){
            if(customTrip.getTrip().equals(trip) || customTrip.checkTripEquality(trip)){
                return customTrip;
            }
        }

        for(PersistentTrip predefinedTrip : predefinedTrips){
            if(predefinedTrip.getTrip().equals(trip) || predefinedTrip.checkTripEquality(trip)){
                return predefinedTrip;
            }
        }

        return null;
    }


    /**
     * Holding the manager's lock means the copy is taken between a listener's remove and add,
     * never in the middle of them.
     */
    public synchronized ArrayList<PersistentTrip> getPredefinedTrips(PersistentTripSorting persistentTripSorting) {
        ArrayList<PersistentTrip> output = new ArrayList<PersistentTrip>();
        output.addAll(predefinedTrips);

        return output;
    }

    /**
     * The helpers must exist before checkPredefinedTrips, which runs from here and later again
     * from the server response. Custom trips are loaded last, once the server request has been
     * started.
     */
    protected void init(){
        predefinedTripsContentUpdater = new PredefinedTripsHelper(contentOnlyUptateListener);
        predefinedTripsRouteUpdater = new PredefinedTripsHelper(completeUptateListener);

        // find out if external storage is writable
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            isExternalStorageWriteable = isExternalStorageAvailable = true;
        } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            isExternalStorageAvailable = true;
            isExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            isExternalStorageWriteable = isExternalStorageAvailable = false;
        }

        // The server is only asked when the subclass reports a successful listing.
        if(initPredefinedTripsListing()){
            checkPredefinedTrips();
        }

        initCustomTrips();
    }


    /**
     * Runs init on a new background thread, so the lists fill in after this returns.
     */
    public void initAsync(){
        new Thread(){
            public void run() {
                init();
            }
        }.start();
    }

    /**
     * Checks if map data for the trip are stored as local cache
     */
    public boolean isTripPersisted(Trip trip){
        // Any matching custom trip counts as persisted. A predefined trip matched by equals also
        // needs isMapDataSaved, but a match through checkTripEquality counts on its own.
        for(PersistentTrip customTrip : customTrips){
            if(customTrip.getTrip().equals(trip) || customTrip.checkTripEquality(trip)){
                return true;
            }
        }

        for(PersistentTrip predefinedTrip : predefinedTrips){
            if((predefinedTrip.getTrip().equals(trip) && predefinedTrip.isMapDataSaved())
                        || predefinedTrip.checkTripEquality(trip)){
                return true;
            }
        }

        return false;
    }

    public void setActiveHomeRegion(HomeRegion activeHomeRegion) {
        this.activeHomeRegion = activeHomeRegion;
    }

    public void setContext(Context context){
        this.context = context;
    }

    public void setOnPredefinedTripsInitialisedListener(OnPredefinedTripsInitialisedListener listener){
        this.onPredefinedTripsInitialisedListener = listener;
    }

    /**
     * Storage is left to subclasses: the update listeners call deletePredefinedTripLocally and
     * savePredefinedTripLocally with the trip id as name, and init calls
     * initPredefinedTripsListing and then initCustomTrips.
     */
    public abstract boolean deleteCustomTripLocally(String id);

    protected abstract boolean deletePredefinedTripLocally(String id);

    public abstract boolean initCustomTrips();

    public abstract boolean initPredefinedTripsListing();

    public abstract PersistentTrip loadCustomTripLocally(String id);

    public abstract PersistentTrip loadPredefinedTripLocally(String id);

    public abstract boolean saveCustomTripLocally(PersistentTrip persistentTrip, String name);

    public abstract boolean savePredefinedTripLocally(PersistentTrip persistentTrip, String name);

    public interface OnPredefinedTripsInitialisedListener {

        public abstract void onPredefinedTripsInitialised();
    }
}
