/*
 * Shows one selected trip in an overlay. On coming to front it reads the trip and a description
 * builder from GlobalDataManager, fills the summary, ticket and vehicle-sharing sections in posted
 * runnables, and builds trip event rows on a worker thread that hands them over in batches.
 * Buttons and event rows do no work themselves: they wrap the trip or event in a named Command and
 * pass it to the overlay listener. Tile manager callbacks drive the save button's label,
 * clickability and percentage, but only for a PersistentTrip whose trip equals the shown one. The
 * isAlreadyPersistent flag, set from outside, decides whether saving or deleting is offered.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.map.tiles.CycleTileManager;
import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;

/**
 * Overlay displaying the details of a trip
 */
public class TripDetailsOverlay extends OverlayView implements View.OnClickListener, CycleTileManager.CycleTileManagerListener {
    private static final 	String 			LOG_TAG 							= "TripDetailsOverlay";

    /**
     * Visible while event views are being generated; hidden once generateFromTrip returns, before
     * the rows are added.
     */
    private LinearLayout	pleaseWaitGroup 									= null;
    /**
     * Only one of the two summary views is visible at a time: the IT view for single-mode
     * individual transport trips, the PT view otherwise.
     */
    private TripView 		ptTripSummary 										= null;
    private ITTripView 		itTripSummary 										= null;
    /**
     * Receives parent and child event rows in batches; cleared before each rebuild.
     */
    private LinearLayout tripDetailsContainer			= null;
    private Button 			backButton 											= null;
    private Button 			feedbackButton 										= null;
    private Button 			mapButton 											= null;
    private Button 			saveButton 											= null;
    private Button 			shareButton 										= null;
    /**
     * Shown when the trip is persistent; hidden as soon as any download starts or reports
     * progress.
     */
    private	LinearLayout	isOfflineAvailableFlag								= null;
    /**
     * Stays null when the layout has no view with this name, because it is resolved by name at
     * runtime rather than through R.id.
     */
    private LinearLayout	ticketGroup											= null;
    private LinearLayout	vehicleSharingGroup					     			= null;
    private Button			vehicleSharingBookingButton							= null;

    /**
     * Set only through setAlreadyPersistent; decides whether the save button deletes or saves and
     * which label and offline flag it shows.
     */
    private 	boolean			isAlreadyPersistent									= false;
    /**
     * When true, saveTrip sends SAVE_THEMED_ROUTE without elevation data instead of SAVE_TRIP.
     */
    private 	boolean			isThemedRoute										= false;
    /**
     * When false, expanded parent events lose their location before they are shown.
     */
    private 	boolean 		isShowITDestinationInFirstEvent 					= true;

    private LinearLayout	trackQualityGroup									= null;
    private TextView		trackQualityLabel									= null;
    private TextView		trackQualityText									= null;

    private LinearLayout	trackStructureGroup									= null;
    private TextView		trackStructureLabel									= null;
    private TextView		trackStructureText									= null;

    private LinearLayout	routeEnvironmentGroup               				= null;
    private TextView		routeEnvironmentLabel								= null;
    private TextView		routeEnvironmentText								= null;

    private static int CAR_COST_BUTTON_ClICKED = 4;
    private static int CO2_BUTTON_ClICKED = 5;

    /**
     * Loaded from the global "SelectedTrip" on the first onComingToFront; once set, later calls
     * skip the rebuild and only refresh the offline flag and button text.
     */
    private Trip 	trip 			= null;

    /**
     * Origin of the last partial trip whose line number matches the vehicle-sharing line; the book
     * button does nothing while it is null.
     */
    protected Odv vehicleSharingStop = null;

    private 	TextView		vehicleSharingBookingCompleteText					= null;
    /**
     * Public and set from outside; when true at rebuild time, the booked message replaces the book
     * button.
     */
    public boolean bookedVehicle = false;

    public TripDetailsOverlay(Context context) {
        super(context);
        init(R.layout.trip_details_overlay);
    }

    public TripDetailsOverlay(Context context, int layoutID) {
        super(context);
        init(layoutID);
    }

    public TripDetailsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.trip_details_overlay);
    }

    public TripDetailsOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.trip_details_overlay);
    }

    /**
     * Written by onGoingInBackground and read by the worker loop in addTripEvents; it is cleared
     * at the start of each rebuild and when the loop obeys it, so one stop request ends one run.
     */
    boolean stopOnComingToFrontThread = false;

    /**
     * Runs on the worker thread. An event is expanded when its mot equals a code whose flag is on
     * (107 with showIT, 100 with showWalk, 106 with showFirstIT) and it has child events; the
     * parent row is followed by one row per child. Other events are added as a single row. Rows
     * are flushed once more than five are pending, so batches hold six. Example: a parent with
     * seven children gives parent plus five children, a flush at six, then the remaining two stay
     * pending for the next event.
     */
    protected void addTripEvents(ArrayList<TripEventView> tripEvents, boolean showWalk, boolean showIT, boolean showFirstIT) {
        ArrayList<View> viewsToAdd = new ArrayList<View>();

        for(TripEventView tev: tripEvents) {
            // Checked only at the start of each event. Batches already handed over stay in the
            // container; the pending rows are discarded.
            if (stopOnComingToFrontThread) {
                stopOnComingToFrontThread = false;
                return;
            }

            boolean showEvent = (showIT && tev.getTripEvent().getMot() == 107)
                    || (showWalk && tev.getTripEvent().getMot() == 100)
                    || (showFirstIT && tev.getTripEvent().getMot() == 106);

            // A matching event without children falls through to the plain branch and is shown as
            // one row.
            if(showEvent && tev.getTripEvent().getChildEvents().size() != 0) {

                TripEvent tripEvent = tev.getTripEvent();

                // The parent keeps only its heading role: the location is dropped unless
                // destination display is on, and distance and time are set to -1 while the
                // children carry the details; setTripEvent is called again so the view takes up
                // the changed event.
                if(!isShowITDestinationInFirstEvent) {
                    tripEvent.setLocation(null);
                }

                tripEvent.setDistance(-1);

                tripEvent.setTime(-1);

                tev.setTripEvent(tripEvent);

                viewsToAdd.add(tev);

                tev.setOnClickListener(this);

                // Each child gets its own new TripEventView marked as non-major, with the icon
                // property list copied from AppConfig when one is configured.
                for(int k = 0; k < tev.getTripEvent().getChildEvents().size(); k++) {
                    TripEvent childEvent = tev.getTripEvent().getChildEvents().get(k);
                    TripEventView childEventView = new TripEventView(getContext());

                    if (AppConfig.getInstance().TripEvents_ShowIconsForProperties != null) {
                        for (String s : AppConfig.getInstance().TripEvents_ShowIconsForProperties)
                            childEventView.getPropertiesToShowIconsFor().add(s);
                    }
                    childEventView.setTripEvent(childEvent);
                    childEventView.setIsMajorEvent(false);
                    if (childEvent.getAction() != null) {
                        // The icon resource name is "direction_" plus the lowercased action name;
                        // when no bitmap is found, the child view keeps its default icon.
                        Bitmap directionIcon = ImageHelper.getBitmap(getContext(), "direction_" + childEvent.getActionName().toLowerCase());
                        if (directionIcon != null) {
                            childEventView.setActionIcon(directionIcon);
                        }
                    }
                    childEventView.setOnClickListener(this);

                    viewsToAdd.add(childEventView);

                    // Flushing inside the child loop keeps long child lists from piling up into
                    // one large batch.
                    if(viewsToAdd.size() > 5) {
                        // A clone is passed because the list is cleared right after, while the
                        // posted runnable reads its views later.
                        addViewsToContainer((ArrayList<View>) viewsToAdd.clone());
                        viewsToAdd.clear();
                    }
                }
            } else {
                // just add it to the list

                viewsToAdd.add(tev);
                tev.setOnClickListener(this);
            }

            if(viewsToAdd.size() > 5) {
                addViewsToContainer((ArrayList<View>) viewsToAdd.clone());
                viewsToAdd.clear();
            }
        }

        // Sends whatever is left after the loop, which is between one and five rows.
        if(viewsToAdd.size() > 0) {
            addViewsToContainer((ArrayList<View>) viewsToAdd.clone());
        }
    }

    /**
     * Called from the worker thread, so the views are added inside a posted Runnable instead of
     * directly; the list passed in must not be changed afterwards.
     */
    private void addViewsToContainer(final ArrayList<View> views) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                for(View tev: views) {
                    tripDetailsContainer.addView(tev);
                }
            }
        });
    }

    /**
     * Deletes nothing here: it sends DELETE_TRIP with the trip, and nothing happens without a
     * listener. Label and clickability changes arrive later through onDeleteProgress and
     * onDeleteFinished.
     */
    protected void deleteTrip() {
        if(getOverlayListener() != null) {
            Command command = new Command("DELETE_TRIP");
            command.setParameter("TRIP", trip);
            getOverlayListener().onCommandTriggered(this, command);
        }
    }

    @Override
    public String getLabel() {
        return getContext().getString(R.string.overlay_trip_details);
    }

    /**
     * Inflates the given layout into this overlay. Views looked up through R.id are used, and most
     * are given listeners, without null checks, so any layout passed here must contain them.
     * Optional sections are looked up by name with getIdentifier, which returns 0 when no such id
     * exists, and their fields then stay null.
     */
    private void init(int layoutID) {
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutID, null);
        addView(view);

        pleaseWaitGroup = (LinearLayout)findViewById(R.id.please_wait_group);

        backButton = (Button) findViewById(R.id.back_button);
        // The overlay is closed first, then RESET_MAP is sent; both need a listener.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getOverlayListener() != null) {
                    getOverlayListener().onCloseOverlay(TripDetailsOverlay.this);

                    Command cmd = new Command("RESET_MAP");
                    getOverlayListener().onCommandTriggered(TripDetailsOverlay.this, cmd);
                }
            }
        });

        // The config only hides the feedback group; the button inside it is still wired below.
        if (!CyclePlannerConfig.getInstance().TripDetailsOverlay_FeedbackEnabled)
            findViewById(R.id.feedback_group).setVisibility(View.GONE);

        feedbackButton = ((Button) findViewById(R.id.send_feedback_button));
        feedbackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback();
            }
        });

        mapButton = ((Button) findViewById(R.id.map_button));
        mapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getOverlayListener() != null) {
                    showTripOnMap();
                }
            }
        });

        saveButton = ((Button) findViewById(R.id.save_button));
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle reads isAlreadyPersistent but never changes it; the flag changes only
                // through setAlreadyPersistent.
                if (isAlreadyPersistent)
                    deleteTrip();
                else
                    saveTrip();
            }
        });

        shareButton = ((Button) findViewById(R.id.share_button));
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getOverlayListener() != null) {
                    Command command = new Command("SHARE_TRIP");
                    command.setParameter("TRIP", trip);
                    getOverlayListener().onCommandTriggered(TripDetailsOverlay.this, command);
                }
            }
        });

        isOfflineAvailableFlag = (LinearLayout) findViewById(R.id.perisstent_trip_offline_flag);

        itTripSummary = (ITTripView) findViewById(R.id.it_trip_summary_view);
        ptTripSummary = (TripView) findViewById(R.id.pt_trip_summary_view);

        // A result of 0 means the layout package has no ticket group, and ticketGroup stays null.
        int itemId = getContext().getResources().getIdentifier("ticket_group", "id",
                getContext().getPackageName());

        if (itemId > 0) {
            ticketGroup = (LinearLayout) findViewById(itemId);
        }

        itemId = getContext().getResources().getIdentifier("vehicle_sharing_group", "id",
                getContext().getPackageName());

        if (itemId > 0) {
            vehicleSharingGroup = (LinearLayout) findViewById(itemId);

            // The booked message and book button are looked up only when the vehicle-sharing group
            // exists.
            itemId = getContext().getResources().getIdentifier("vehicle_sharing_booked_message", "id",
                    getContext().getPackageName());

            if (itemId > 0) {
            	vehicleSharingBookingCompleteText = (TextView) findViewById(itemId);
            }

            itemId = getContext().getResources().getIdentifier("vehicle_sharing_book_button", "id",
                    getContext().getPackageName());

            if (itemId > 0) {
            	vehicleSharingBookingButton = (Button) findViewById(itemId);
            	vehicleSharingBookingButton.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					// Requires the stop found during onComingToFront. The stop itself is
    					// changed, with its type set and a FromTrip attribute added, before it is
    					// sent as the ODV parameter.
    					if (vehicleSharingStop != null) {
    						if (getOverlayListener() != null) {
		    					Command command = new Command("SHOW_BOOK_VEHICLE_VIEW");
		    	                vehicleSharingStop.setType("mobisys");
		    	                vehicleSharingStop.getAttributes().put("FromTrip", "true");
		    	                command.setParameter("ODV", vehicleSharingStop);
		    	                getOverlayListener().onCommandTriggered(TripDetailsOverlay.this, command);
    						}
    					}
    				}
    			});
            }
        }

        // Each label is set from a string resource when present; the groups and texts are used
        // later by setTripDescription, which skips a row whose group is null.
        trackQualityGroup = (LinearLayout) findViewById(R.id.track_quality_group);
        trackQualityLabel = (TextView) findViewById(R.id.track_quality_label);
        if (trackQualityLabel != null)
            trackQualityLabel.setText(getContext().getString(R.string.track_surface));
        trackQualityText = (TextView) findViewById(R.id.track_quality_text);

        trackStructureGroup = (LinearLayout) findViewById(R.id.track_structure_group);
        trackStructureLabel = (TextView) findViewById(R.id.track_structure_label);
        if (trackStructureLabel != null)
            trackStructureLabel.setText(getContext().getString(R.string.bike_track_structure));
        trackStructureText = (TextView) findViewById(R.id.track_structure_text);

        routeEnvironmentGroup = (LinearLayout) findViewById(R.id.route_environment_group);
        routeEnvironmentLabel = (TextView) findViewById(R.id.route_environment_label);
        if (routeEnvironmentLabel != null)
            routeEnvironmentLabel.setText(getContext().getString(R.string.bike_route_enviroment));
        routeEnvironmentText = (TextView) findViewById(R.id.route_environment_text);

        tripDetailsContainer = (LinearLayout)findViewById(R.id.trip_details_container);
    }

    /**
     * Handles clicks on both parent and child event rows, since both get this listener in
     * addTripEvents; any other view, or a missing listener, is ignored.
     */
    @Override
    public void onClick(View v) {
        if(v instanceof TripEventView && getOverlayListener() != null) {
            TripEvent selectedEv = ((TripEventView)v).getTripEvent();
            Command command = new Command("TRIP_EVENT_SELECTED");
            command.setParameter("TRIP_EVENT", selectedEv);
            getOverlayListener().onCommandTriggered(this, command);
        }
    }

    /**
     * Rebuilds only when no trip is loaded yet. In order: it reads the trip and builder, posts a
     * container clear, resets the stop flag, then starts a thread that posts the summary fill,
     * generates event views off the posting path, posts hiding the wait group and adds the rows.
     * The offline flag and button text are refreshed on every call.
     */
    @Override
    public void onComingToFront() {
        super.onComingToFront();

        if(trip == null) {
            trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

            final TripView.TripViewIndivilualizationBuilder builder = (TripView.TripViewIndivilualizationBuilder) GlobalDataManager.getInstance().getGlobalValue("SelectedTripIndividualizer");

            UI.post(new Runnable() {
                @Override
                public void run() {
                    tripDetailsContainer.removeAllViews();
                }
            });

            // Reset before the thread starts, so a stop request left over from an earlier
            // background phase does not abort the new build.
            stopOnComingToFrontThread = false;

            (new Thread(new Runnable() {
                @Override
                public void run() {

                    // Posted before the event views are generated, so the summaries and optional
                    // sections are filled while the wait group is still visible.
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            if(ticketGroup != null) {
                                // Ticket summary only for trips with public transport parts; the
                                // group becomes visible only when the customizer reports success,
                                // and both click handlers send a command carrying the trip.
                                if (trip.isPartialPublicTransport()) {
                                    boolean success = CyclePlannerConfig.getInstance().Ticketing_Customizer.fillTicketSummaryViewForTrip(getContext(), trip, ticketGroup, new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Command cmd = new Command("SHOW_TICKETLIST");
                                            cmd.setParameter("TRIP", trip);
                                            getOverlayListener().onCommandTriggered(TripDetailsOverlay.this, cmd);
                                        }
                                    }, new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Command cmd = new Command("PURCHASE_TICKET");
                                            cmd.setParameter("TRIP", trip);
                                            cmd.setParameter("TICKET", CyclePlannerConfig.getInstance().Ticketing_Customizer.getMostImportantTicket(trip));
                                            getOverlayListener().onCommandTriggered(TripDetailsOverlay.this, cmd);
                                        }
                                    });

                                    if(success)
                                        ticketGroup.setVisibility(View.VISIBLE);
                                }
                            }
                            
                            // The stored start and end times are removed first so that values from
                            // a previously shown trip do not remain. Every partial trip is
                            // checked; when several match, the last one's origin and times are
                            // kept.
                            if (vehicleSharingGroup != null) {
                            	GlobalDataManager.getInstance().removeGlobalValue("VehicleSharingFromTripStartTime");
                            	GlobalDataManager.getInstance().removeGlobalValue("VehicleSharingFromTripEndTime");
                            	for (PartialTrip pt: trip.getPartialTrips()) {
                            		if ("MOBISYS_V2-Mobility-Schweiz".equals(pt.getLine().getNumber())) {
  										vehicleSharingStop = pt.getOrigin();
  										vehicleSharingGroup.setVisibility(View.VISIBLE);
  										GlobalDataManager.getInstance().saveGlobalValue("VehicleSharingFromTripStartTime", pt.getPlannedDepartureStamp());
  										GlobalDataManager.getInstance().saveGlobalValue("VehicleSharingFromTripEndTime", pt.getPlannedArrivalStamp());
                            		}
                            	}
                            	if (bookedVehicle) {
                                	vehicleSharingBookingCompleteText.setVisibility(View.VISIBLE);
                                	vehicleSharingBookingButton.setVisibility(View.GONE);
                            	}
                            }

                            // Clears the container a second time, right before the summaries are
                            // filled.
                            tripDetailsContainer.removeAllViews();

                            setTripDescription(trip);

                            // Saved public transport trips hide the date unless the trip is not
                            // today.
                            if(isAlreadyPersistent && !trip.isIndividualTransportTrip()) {
                                ptTripSummary.hideDate = true;
                                ptTripSummary.showDateIfTripIsNotToday = true;
                            }

                            // The description builder is applied only when the config enables
                            // descriptions; otherwise the summary keeps whatever builder it
                            // already had.
                            if(trip.isIndividualTransportTrip() && !trip.containsDifferentMots()) {
                                if (CyclePlannerConfig.getInstance().TripDetailsOverlay_ShowTripDescription)
                                    itTripSummary.setDescriptionBuilder(builder);
                                itTripSummary.setTrip(trip);
                                itTripSummary.setVisibility(View.VISIBLE);
                                ptTripSummary.setVisibility(View.GONE);
                            } else{
                                if (CyclePlannerConfig.getInstance().TripDetailsOverlay_ShowTripDescription)
                                    ptTripSummary.setDescriptionBuilder(builder);
                                ptTripSummary.setTrip(trip);
                                ptTripSummary.setVisibility(View.VISIBLE);
                                itTripSummary.setVisibility(View.GONE);
                            }
                        }
                    });

                    // Generated on the worker thread; the please-wait group is hidden only after
                    // this returns.
                    final ArrayList<TripEventView> views = TripEventView.generateFromTrip(getContext(), trip);

                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            pleaseWaitGroup.setVisibility(View.GONE);
                        }
                    });

                    // All three flags are true, so events with any of the three mot codes are
                    // expanded if they have children.
                    addTripEvents(views, true, true, true);
                }
            })).start();
        }

        UI.post(new Runnable() {
            @Override
            public void run() {
                refreshIsOfflineFlagAndButtonText();
            }
        });
    }

    @Override
    public void onDeleteFinished(PersistentCycleRoute trp) {
        final PersistentCycleRoute finalTrp = trp;

        UI.post(new Runnable() {
            @Override
            public void run() {

                // The tile manager also reports recorded tracks, which are none of this overlay's.
                // Callbacks for a different trip are ignored by the equals check.
                if (!(finalTrp instanceof PersistentTrip)) return;
                PersistentTrip ptrip = (PersistentTrip)finalTrp;

                // Matching uses Trip.equals, so only callbacks for the trip currently shown change
                // the button.
                if (ptrip.getTrip().equals(trip)) {
                    refreshIsOfflineFlagAndButtonText();
                    saveButton.setClickable(true);
                }
            }
        });
    }

    @Override
    public void onDeleteProgress(PersistentCycleRoute trp, long progress, long totalSize) {
        final PersistentCycleRoute finalTrp = trp;
        final long finalProgress = progress;
        final long finalTotalSize = totalSize;

        UI.post(new Runnable() {
            @Override
            public void run() {

                if (!(finalTrp instanceof PersistentTrip)) return;
                PersistentTrip ptrip = (PersistentTrip)finalTrp;

                if (ptrip.getTrip().equals(trip)) {
                    if(saveButton.isClickable())
                        saveButton.setClickable(false);

                    float p = 0;

                    if(finalTotalSize > 0) {
                        p = finalProgress * 100.0f / finalTotalSize;
                    }

                    if(saveButton != null) {
                        String v = (int)p + "%";

                        if(!saveButton.getText().toString().equals(v))
                            saveButton.setText(v);
                    }

                }
            }
        });
    }

    /**
     * Deletion start needs no handling; the button is disabled by the first progress callback.
     */
    @Override
    public void onDeleteStarted(PersistentCycleRoute trp) {}

    /**
     * Re-enables the save button for any route, without checking which trip was cancelled.
     */
    @Override
    public void onDownloadCancelled(PersistentCycleRoute trp) {

        UI.post(new Runnable() {
            @Override
            public void run() {
                saveButton.setClickable(true);
            }
        });
    }

    @Override
    public void onDownloadError(PersistentCycleRoute trp, int errorCode) {
        final PersistentCycleRoute finalTrp = trp;

        UI.post(new Runnable() {
            @Override
            public void run() {
                if (!(finalTrp instanceof PersistentTrip)) return;
                PersistentTrip ptrip = (PersistentTrip)finalTrp;

                if (ptrip.getTrip().equals(trip)) {
                    if (isAlreadyPersistent)
                        saveButton.setText(getContext().getString(R.string.tripdetails_delete));
                    else
                        saveButton.setText(getContext().getString(R.string.tripdetails_save));

                    saveButton.setClickable(true);
                }
            }
        });
    }

    @Override
    public void onDownloadFinished(PersistentCycleRoute trp) {
        final PersistentCycleRoute finalTrp = trp;

        UI.post(new Runnable() {
            @Override
            public void run() {
                if (!(finalTrp instanceof PersistentTrip)) return;
                PersistentTrip ptrip = (PersistentTrip)finalTrp;

                if (ptrip.getTrip().equals(trip)) {
                    refreshIsOfflineFlagAndButtonText();

                    saveButton.setClickable(true);
                }
            }
        });
    }

    /**
     * Pausing leaves the button as it is.
     */
    @Override
    public void onDownloadPaused(PersistentCycleRoute trp) {}

    @Override
    public void onDownloadProgress(PersistentCycleRoute trp, long progress, long totalSize) {
        final PersistentCycleRoute finalTrp = trp;
        final long finalProgress = progress;
        final long finalTotalSize = totalSize;

        UI.post(new Runnable() {
            @Override
            public void run() {

                PersistentTrip ptrip = finalTrp instanceof PersistentTrip ? (PersistentTrip)finalTrp : null;

                if (ptrip != null && ptrip.getTrip().equals(trip)) {
                    if(saveButton.isClickable())
                        saveButton.setClickable(false);

                    float p = 0;

                    if(finalTotalSize > 0) {
                        p = finalProgress * 100.0f / finalTotalSize;
                    }

                    if(saveButton != null) {
                        String v = (int)p + "%";

                        if(!saveButton.getText().toString().equals(v))
                            saveButton.setText(v);
                    }

                }

                // Runs for every route, not only the shown trip.
                if(isOfflineAvailableFlag.getVisibility() == View.VISIBLE)
                    isOfflineAvailableFlag.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDownloadStarted(PersistentCycleRoute trp) {
        final PersistentCycleRoute finalTrp = trp;

        UI.post(new Runnable() {
            @Override
            public void run() {

                if (saveButton != null) {

                    PersistentTrip ptrip = finalTrp instanceof PersistentTrip ? (PersistentTrip) finalTrp : null;

                    if (ptrip != null && ptrip.getTrip().equals(trip))
                        saveButton.setText(getContext().getString(R.string.tripdetails_checking));
                }

                if(isOfflineAvailableFlag.getVisibility() == View.VISIBLE)
                    isOfflineAvailableFlag.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onGoingInBackground() {
        super.onGoingInBackground();
        stopOnComingToFrontThread = true;
    }

    /**
     * Label and flag follow isAlreadyPersistent only, without checking whether tiles are actually
     * stored.
     */
    protected void refreshIsOfflineFlagAndButtonText() {
        if(isAlreadyPersistent) {
            isOfflineAvailableFlag.setVisibility(View.VISIBLE);
            saveButton.setText(getContext().getString(R.string.tripdetails_delete));
        }
        else {
            isOfflineAvailableFlag.setVisibility(View.GONE);
            saveButton.setText(getContext().getString(R.string.tripdetails_save));
        }
    }

    /**
     * Nothing is sent without a listener. A regular trip is sent together with the elevation
     * profile stored under "SelectedTripElevationProfile"; a themed route is sent without it.
     */
    protected void saveTrip() {
        if(getOverlayListener() != null) {

            if(isThemedRoute) {
                Command command = new Command("SAVE_THEMED_ROUTE");
                command.setParameter("TRIP", trip);
                getOverlayListener().onCommandTriggered(this, command);
            } else {
                ElevationData data = (ElevationData) GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile");
                Command command = new Command("SAVE_TRIP");
                command.setParameter("TRIP", trip);
                command.setParameter("ELEVATION_DATA", data);
                getOverlayListener().onCommandTriggered(this, command);
            }
        }
    }

    /**
     * Sends SEND_FEEDBACK with the current trip; the button stays wired even when the config hides
     * the feedback group.
     */
    protected void sendFeedback() {
        if(getOverlayListener() != null) {
            Command command = new Command("SEND_FEEDBACK");
            command.setParameter("TRIP", trip);
            getOverlayListener().onCommandTriggered(this, command);
        }
    }

    /**
     * Must be called before the save button is used or onComingToFront runs, because the flag is
     * only read at those points.
     */
    public void setAlreadyPersistent(boolean alreadyPersistent) {
        isAlreadyPersistent = alreadyPersistent;
    }

    /**
     * Affects only the IT summary; onComingToFront may later replace it with the global builder
     * when descriptions are enabled.
     */
    public void setDescriptionBuilder(TripView.TripViewIndivilualizationBuilder builder) {
        if(itTripSummary != null) {
            itTripSummary.setDescriptionBuilder(builder);
        }
    }

    public void setThemedRoute(boolean isThemedRoute) {
        this.isThemedRoute = isThemedRoute;
    }

    /**
     * Only the first partial trip is used. Each row is filled through its own setter with a fixed
     * property key, and a row whose group is missing from the layout is skipped.
     */
    protected void setTripDescription(Trip trip) {
        PartialTrip ride = trip.getPartialTrip(0);

        if (trackQualityGroup != null)
            setTrackSurfaceText(ride, "TRACK_SURFACE", trackQualityGroup, trackQualityText);

        if (trackStructureGroup != null)
            setBikeTrackStructureText(ride, "BIKE_TRACK_STRUCTURE", trackStructureGroup, trackStructureText);

        if (routeEnvironmentGroup != null)
            setBikeRouteEnviromentText(ride, "BIKE_ROUTE_ENVIRONMENT", routeEnvironmentGroup, routeEnvironmentText);
    }

    /**
     * Sends SHOW_TRIP_ON_MAP with the trip and the stored elevation profile; the map button also
     * checks for a listener before calling this.
     */
    protected void showTripOnMap()  {
        if(getOverlayListener() != null) {
            ElevationData data = (ElevationData)GlobalDataManager.getInstance().getGlobalValue("SelectedTripElevationProfile");
            Command command = new Command("SHOW_TRIP_ON_MAP");
            command.setParameter("TRIP", trip);
            command.setParameter("ELEVATION_DATA", data);
            getOverlayListener().onCommandTriggered(this, command);
        }
    }
}
