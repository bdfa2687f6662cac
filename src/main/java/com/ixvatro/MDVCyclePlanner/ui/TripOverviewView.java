/*
 * Shows the trip lists of the categories stored under "SelectedTripCategories" in the global data,
 * and turns a tapped trip into a "TRIP_SELECTED" command for the overlay listener. Each time the
 * overlay comes to front, onComingToFront gives every category a TripListContainerView, labels it
 * and registers this view as its selection listener. If any container already holds trips they are
 * shown again; otherwise a new search starts. A search reads origin, destination, via, date-time
 * and the departure/arrival flag from the global data and asks each category's trip helper for
 * trips. When the origin is the current position without valid coordinates, the search first waits
 * for a location update, and onGoingInBackground drops that wait.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.MDVCyclePlanner.util.TripSubcategoryMetaData;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.vehiclesharing.IVehicleSharingManager;
import com.ixvatro.common.vehiclesharing.VehicleBookingData;
import com.ixvatro.common.vehiclesharing.VehicleSharing;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TripOverviewView extends OverlayView implements View.OnClickListener, TripListContainerView.TripSelector, IVehicleSharingManager.VehicleSharingProcessListener, IHttpListener {
    /**
     * Read from the global value "SelectedTripCategories" in onComingToFront and null until then,
     * so hasTrips, onGoingInBackground and setListener need onComingToFront to have run first.
     */
    private ArrayList<TripCategoryMetaData> selectedCategories;

    /**
     * Holds one TripListContainerView per selected category and is refilled whenever results are
     * shown or a search starts.
     */
    private LinearLayout tripContainerContainer;

    /**
     * Outside receiver for trips tapped in onClick; setListener also hands it straight to every
     * category container.
     */
    private TripListContainerView.TripSelector listener = null;


    /**
     * Filled by the getActiveBookings call of each configured vehicle sharing manager;
     * onProcessFinished reads entry 0.
     */
    private ArrayList<VehicleBookingData>   vehicleSharingReservationList;
    /**
     * Category whose trip helper and persistent parameters onProcessFinished uses; set together
     * with the booking list.
     */
    private TripCategoryMetaData            vehicleSharingTripCategory;

    private Button      backButton;

    /** Waits for the position that the last current-position search starts from. */
    private GlobalDataManager.CurrentOdvListener currentPositionListener = null;

    public TripOverviewView(Context context) {
        super(context);
        init(R.layout.trip_overview_overlay);
    }

    /**
     * Called when location updates stop without a valid current position; it does nothing here, so
     * subclasses decide how the user is told.
     */
    protected void handleCurrentPositionErrors() {
    }

    /**
     * The given layout must still contain R.id.back_button and R.id.trip_container_container,
     * because init looks both up.
     */
    public TripOverviewView(Context context, int layoutResId) {
        super(context);
        init(layoutResId);
    }

    public TripOverviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.trip_overview_overlay);
    }

    public TripOverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.trip_overview_overlay);
    }

    @Override
    public String getLabel() {
        return getContext().getString(R.string.overlay_trip_list);
    }

    public TripListContainerView.TripSelector getListener() {
        return listener;
    }

    /**
     * Returns true as soon as one container holds at least one trip, and false for an empty
     * category list; every container must already exist, which onComingToFront ensures.
     */
    private boolean hasTrips() {
        for (TripCategoryMetaData category : this.selectedCategories) {
            if (category.getTripContainer().getTripCount() > 0) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public void onAborted(HttpRequest request) {

    }

    /**
     * Finds the builder of the category whose container holds the tapped trip by reference
     * identity (==), so an equal copy matches nothing; if several containers hold the same object,
     * the last category in list order wins.
     */
    public void onClick(View v) {
        if (v instanceof TripView) {
            Trip trip = ((TripView) v).getTrip();

            TripView.TripViewIndivilualizationBuilder individualized = null;
            for (TripCategoryMetaData category : this.selectedCategories) {
                if (category.getTripContainer() != null) {


                    for (int i=0; i < category.getTripContainer().getTripCount(); i++) {
                        if (trip == category.getTripContainer().getTrip(i)) {
                            individualized = category.getTripViewIndivilualizationBuilder();
                        }
                    }



                }
            }

            // The trip is forwarded even when no category matched, in which case the builder is
            // null.
            if (listener != null) {
                listener.onTripSelected(trip,individualized);
            }
        }
    }

    private void init(int layoutResId) {
        super.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View 	       view = inflater.inflate(layoutResId, null);


        this.backButton = (Button) view.findViewById(R.id.back_button);
        // The back button asks the overlay listener to close this overlay and does nothing when no
        // listener is set.
        this.backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getOverlayListener() != null) {
                    getOverlayListener().onCloseOverlay(TripOverviewView.this);
                }
            }
        });

        this.tripContainerContainer = (LinearLayout) view.findViewById(R.id.trip_container_container);

        // The layout is inflated without a parent and only attached here, after both child views
        // are looked up.
        super.addView(view);
    }

    @Override
    public void onComingToFront() {
        // Read again on every showing, so changes that other screens make to the selected
        // categories take effect; the cast to ArrayList is unchecked.
        this.selectedCategories = (ArrayList<TripCategoryMetaData>) GlobalDataManager.getInstance().getGlobalValue("SelectedTripCategories");

        for (TripCategoryMetaData category : this.selectedCategories) {
            // Containers are created once and kept in the category, so loaded trips survive hiding
            // and showing this overlay.
            if (category.getTripContainer() == null) {
                category.setTripContainer(new TripListContainerView(this.getContext()));
            }

            // The category's own label wins; otherwise the label of its EFA config is used.
            if (category.getLabel() != null) {
                category.getTripContainer().setLabel(category.getLabel());
            } else {
                category.getTripContainer().setLabel(category.getEfaConfig().Label);
            }
            // Registering this view again here replaces any listener that setListener put on the
            // containers earlier.
            category.getTripContainer().setSelectionListener(this);

            category.getTripContainer().setTripViewIndivilualizationBuilder(category.getTripViewIndivilualizationBuilder());
        }

        // Existing results are only attached again and no request is made, so a new search needs
        // all containers to be empty.
        if (hasTrips()) {
            this.tripContainerContainer.removeAllViews();
            for (TripCategoryMetaData category : selectedCategories) {
                tripContainerContainer.addView(category.getTripContainer());
            }
       } else {
            Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
            // Waiting is needed only for a "current_position" origin without valid coordinates;
            // one that kept coordinates from an earlier search goes straight to requestTrips,
            // which still overwrites them with the latest current Odv.
            boolean isCurrentPosition = origin.getType().equals("current_position") && !origin.hasValidCoordinates();

           if (isCurrentPosition) {

                requestTripsFromCurrentPositionOnce();
            } else {
                requestTrips();
            }
        }

        super.onComingToFront();
    }

    @Override
    public void onGoingInBackground() {
        // Closes the dialog that requestTripsFromCurrentPositionOnce may have left open.
        hideProgressDialog();
        // No search starts on a hidden overlay; onComingToFront asks for the position again.
        GlobalDataManager.getInstance().removeLocationListener(currentPositionListener);
        
        // Clears each container's waiting indicator, since a search may still be running.
        for (TripCategoryMetaData category : this.selectedCategories) {
            category.getTripContainer().hidePleaseWait();
        }
    }

    /**
     * Called by the category containers; wraps the trip and its builder in a "TRIP_SELECTED"
     * command with the parameters "TRIP" and "TRIP_INDIVIDUALIZER", and drops it when no overlay
     * listener is set.
     */
    @Override
    public void onTripSelected(Trip trip, TripView.TripViewIndivilualizationBuilder individualized) {
        if (getOverlayListener() != null) {
            Command command = new Command("TRIP_SELECTED");
            command.setParameter("TRIP", trip);
            command.setParameter("TRIP_INDIVIDUALIZER", individualized); 

            getOverlayListener().onCommandTriggered(this, command);
        }

    }

    /**
     * Starts one request per selected category, and each category's trip helper fills that
     * category's own container.
     */
    private void requestTrips() {
	    Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        Odv via;
        Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
        List<ViaPoint> viaPoints = null;

        // Writes the latest known position into the shared Origin Odv held in the global data, so
        // later readers see these coordinates.
        if (origin.getType().equals("current_position")) {
            Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
            origin.setCoords(currentOdv.getCoordX(), currentOdv.getCoordY());
        }
        
        this.tripContainerContainer.removeAllViews();

	    // Defaults are now and departure; "DateTime" (a Long) and "DepartureOrArrivalTime"
	    // override them, and only the value "arr" means arrival.
	    long       datetime 	= DateTimeHelper.now();
        boolean    isArrival 	= false;        
        ViaPoint   viaPoint;

	    if (GlobalDataManager.getInstance().hasGlobalValue("DateTime")) {
		    datetime =  ((Long) GlobalDataManager.getInstance().getGlobalValue("DateTime")).longValue();
	    }

	    if (GlobalDataManager.getInstance().hasGlobalValue("DepartureOrArrivalTime")) {
		    isArrival =  ((String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime")).equals("arr");		    
	    }      
        
        for (TripCategoryMetaData category : this.selectedCategories) {
            // Each container is attached, cleared and set waiting before its request, so old
            // results never show next to new ones.
            tripContainerContainer.addView(category.getTripContainer());
            category.getTripContainer().reset();
            category.getTripContainer().showPleaseWait();



                // The via list is rebuilt for each category because the via point's mode depends
                // on the category; a default via mode of -1 leaves the ViaPoint unchanged.
                if (GlobalDataManager.getInstance().hasGlobalValue("Via")) {
                    viaPoints = new ArrayList<ViaPoint>();

                    via = (Odv) GlobalDataManager.getInstance().getGlobalValue("Via");
                    viaPoint = new ViaPoint(via, 0);

                    if (category.getDefaultViaMot() != -1) {
                        viaPoint.setMot(category.getDefaultViaMot());
                    }

                    viaPoints.add(viaPoint);
                }

                // viaPoints stays null when no "Via" value is set.
                category.getTripHelper().requestTrips(origin, destination, viaPoints, datetime, isArrival, category.getPersistentTripParameters());
        }
    }

    /**
     * Shows a progress dialog until a location update with valid coordinates arrives. The listener
     * waits for one position, so only the first update triggers requestTrips.
     */
    private void requestTripsFromCurrentPositionOnce() {
        showProgressDialog();

        // Keeping the listener in currentPositionListener lets onGoingInBackground remove it;
        // 60000L is passed through to startLocationListeners.
        GlobalDataManager.getInstance().startLocationListeners(currentPositionListener = new GlobalDataManager.CurrentOdvListener() {

            @Override
            public void onNewCurrentOdv(Odv currentOdv) {
                // Updates without valid coordinates are ignored, and the progress dialog stays
                // open.
                if (currentOdv.hasValidCoordinates()) {
                    hideProgressDialog();

                    requestTrips();
                }
            }

            @Override
            public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errors) {
                // Checks the global current Odv again, so no error handling runs if a valid
                // position arrived meanwhile.
                Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
                if (!currentOdv.hasValidCoordinates()) {
                    Log.w("GPS", "No position found!");

                    hideProgressDialog();

                    handleCurrentPositionErrors();
                }
            }
        },60000L);
    }
    
	/**
	 * Gives the outside listener directly to every container in place of this view until the next
	 * onComingToFront; selectedCategories must already be set.
	 */
	public void setListener(TripListContainerView.TripSelector listener) {
		this.listener = listener;
        
        for (TripCategoryMetaData category: selectedCategories) {
            category.getTripContainer().setSelectionListener(this.listener);
        }
	}

    protected void vehicleSharingAdditionalSearchParameters(TripSubcategoryMetaData subcategory) {

    }

    /**
     * Stores the category and a new empty booking list, then makes a manager for each configured
     * provider type, registers this view as its listener and lets it add its active bookings to
     * the list.
     */
    private void vehicleSharingAdditionalSearchParameters(TripCategoryMetaData category, Odv origin, Odv destination, List<ViaPoint> viaPoints, long datetime, boolean isArrival, HashMap<String, String> additionalParameters) {
        this.vehicleSharingTripCategory = category;
        this.vehicleSharingReservationList = new ArrayList<VehicleBookingData>();

        IVehicleSharingManager sharingManager;

        for (String type: CyclePlannerConfig.getInstance().VehicleSharingProviders.keySet()) {
            sharingManager = VehicleSharing.createVehicleSharingManagerForType(type);

            sharingManager.setListener(this);
            sharingManager.getActiveBookings(vehicleSharingReservationList);
        }
    }

    @Override
    public void onProcessStarted(String type) {

    }

    @Override
    public void onProcessError(String type, int error, int efaErrorParameterType, String efaErrorParameter) {

    }

    /**
     * Repeats requestTrips' parameter collection for vehicleSharingTripCategory, but its via point
     * never gets the category's default via mode. It needs
     * vehicleSharingAdditionalSearchParameters to have run; with an empty booking list, get(0)
     * throws IndexOutOfBoundsException.
     */
    @Override
    public void onProcessFinished(String type) {
	    Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
	    Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
	    List<ViaPoint> viaPoints = null;

	    if (GlobalDataManager.getInstance().hasGlobalValue("Via")) {
		    viaPoints = new ArrayList<ViaPoint>();

		    Odv via = (Odv) GlobalDataManager.getInstance().getGlobalValue("Via");
		    viaPoints.add(new ViaPoint(via, 0));
	    }

	    if (origin.getType().equals("current_position")) {
		    Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
		    origin.setCoords(currentOdv.getCoordX(), currentOdv.getCoordY());
	    }

	    long datetime 	        = DateTimeHelper.now();
	    boolean    isArrival 	= false;

	    if (GlobalDataManager.getInstance().hasGlobalValue("DateTime")) {
		    datetime =  ((Long) GlobalDataManager.getInstance().getGlobalValue("DateTime")).longValue();
	    }

	    if (GlobalDataManager.getInstance().hasGlobalValue("DepartureOrArrivalTime")) {
		    isArrival =  ((String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime")).equals("arr");
	    }

	    HashMap<String, String>  params = new HashMap<String, String>(vehicleSharingTripCategory.getPersistentTripParameters());

        VehicleBookingData toBook = vehicleSharingReservationList.get(0);

	    CoordRequest request = new CoordRequest(toBook.getOdv(), 500, this, this.getContext());
	    request.setMaxObjectNum(500);

        request.addVehicleSharing("bike");

		vehicleSharingTripCategory.getTripHelper().requestTrips(origin, destination, viaPoints, datetime, isArrival, vehicleSharingTripCategory.getPersistentTripParameters());
    }

    @Override
    public void onResponseReceived(HttpRequest request) {

    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }
}
