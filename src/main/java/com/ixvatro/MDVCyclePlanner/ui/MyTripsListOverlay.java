/*
 * Merges saved trips and saved GPX tracks into one list and shows it in a ListView, ordered by the
 * spinner's choice of length, save date or duration. Both managers and the description builder
 * must be set before the overlay comes to front, because onComingToFront reads both managers and
 * creates the adapter with the builder. The shared cycleRoutes list is rebuilt on each show, and
 * both onComingToFront and the spinner callback sort and display it. The chosen sorting position
 * is stored in the app preferences under MY_TRIPS_LIST_SORTING and restored on every show.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrackManager;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.MDVCyclePlanner.model.PersistentTripManager;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Displays a list of {@link com.ixvatro.MDVCyclePlanner.model.PersistentTrip} and
 * {@link com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack} entries.
 * 
 * 
 * The {@link PersistentCycleRouteListAdapter} is used to fill the list. Clicking an entry
 * of the list triggers a "LOAD_PERSISTENT_TRIP" or "LOAD_PERSISTENT_GPX_TRACK"
 * command with the clicked entry.
 */
@SuppressWarnings("rawtypes")
public class MyTripsListOverlay extends OverlayView implements View.OnClickListener {

	private PersistentCycleRouteListAdapter ptAdapter;
	private PersistentTripManager persistentTripManager = null;
	private PersistentGpxTrackManager persistentGpxTrackManager = null;
	/**
	 * Holds PersistentTrip and PersistentGpxTrack entries together; the comparators cast every
	 * entry that is not a PersistentTrip to PersistentGpxTrack, so no other type may be added.
	 */
	private ArrayList cycleRoutes = new ArrayList();

	private TextView emptyListWarningsTextView;
	private Spinner sortingSpinner;

	private TripView.TripViewIndivilualizationBuilder descriptionBuilder;

	private ListView listView;

	private Handler ui;

	public MyTripsListOverlay(Context context) {
		super(context);
		ui = new Handler();
		init(R.layout.my_trips_list_overlay);
	}

	public MyTripsListOverlay(Context context, int layout) {
		super(context);
		init(layout);
	}

	public MyTripsListOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.my_trips_list_overlay);
	}

	public MyTripsListOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.my_trips_list_overlay);
	}

	@Override
	public String getLabel() {
		return getContext().getString(R.string.overlay_trip_list);
	}

	public PersistentCycleRouteListAdapter getPtAdapter() {
		return ptAdapter;
	}

	/**
	 * Inflates a custom layout
	 * 
	 * @param layout
	 */

	protected void init(int layout) {
		// The inflated layout must provide empty_list_warning, sorting_spinner and
		// persistent_trips_list_view, because each is cast and used without a null check.
		this.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myView = inflater.inflate(layout, null);
		this.addView(myView);

		this.emptyListWarningsTextView = (TextView) this
				.findViewById(R.id.empty_list_warning);

		this.sortingSpinner = (Spinner) this.findViewById(R.id.sorting_spinner);
		this.sortingSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Sorting is skipped for an empty list, and the display is refreshed only
						// while the overlay is on screen; the position is saved in either case so
						// the next show restores it.
						if(cycleRoutes.size()>0){
							sortList(position, cycleRoutes);
						}
						if (isShown()) {
							showList(cycleRoutes);
						}
						ProfileManager.getInstance().getAppPreferences().edit().putInt("MY_TRIPS_LIST_SORTING", position).commit();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

	}

	/**
	 * Triggers a load command for the clicked trip or gpx track.
	 */
	@Override
	public void onClick(View view) {
		// Views of any other type are ignored, and without an overlay listener a click triggers
		// nothing; the clicked entry travels as the command parameter "TRIP" or
		// "PERSISTENT_GPX_TRACK".
		if (view instanceof PersistentTripView ){
			PersistentTripView clickedTripView = (PersistentTripView) view;

			if (getOverlayListener() != null) {
				Command cmd = new Command("LOAD_PERSISTENT_TRIP");
				cmd.setParameter("TRIP", clickedTripView.getPersistentTrip());
				getOverlayListener().onCommandTriggered(this, cmd);
			}
		}
		else if(view instanceof PersistentGpxTrackView){
			PersistentGpxTrackView clickedTrackView = (PersistentGpxTrackView) view;
			if (getOverlayListener() != null) {
				Command cmd = new Command("LOAD_PERSISTENT_GPX_TRACK");
				cmd.setParameter("PERSISTENT_GPX_TRACK", clickedTrackView.getPersistentGpxTrack());
				getOverlayListener().onCommandTriggered(this, cmd);
			}
		}
		
	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();

		// after the surface view has been inflated => listView => retrieve the
		// listView
		// but only if listView is not already initialized
		if (this.ptAdapter == null
				|| this.listView.getAdapter() != ptAdapter) {
			this.ptAdapter = new PersistentCycleRouteListAdapter(this.getContext(),
					R.style.EfaView, this, this.descriptionBuilder);
			this.listView = (ListView) this
					.findViewById(R.id.persistent_trips_list_view);
			this.listView.setAdapter(ptAdapter);

		}
		
		
		// Trips are added first, ordered by save timestamp, and tracks follow; this insertion
		// order survives among entries that the chosen sort considers equal, because
		// Collections.sort is stable.
		this.cycleRoutes.clear();
		cycleRoutes.addAll(persistentTripManager
				.getCustomTrips(PersistentTripManager.PersistentTripSorting.BY_SAVE_TIMESTAMP));
		cycleRoutes.addAll(persistentGpxTrackManager.getPersistentGpxTracks());
		
		//setup sorting
		this.sortingSpinner
				.setSelection(ProfileManager.getInstance().getAppPreferences().getInt("MY_TRIPS_LIST_SORTING", 0));
		if(cycleRoutes.size()>0){
			sortList(ProfileManager.getInstance().getAppPreferences().getInt("MY_TRIPS_LIST_SORTING", 0), cycleRoutes);
		}

		showList(this.cycleRoutes);


		this.postInvalidate();
	}

	public void setDescriptionBuilder(
			TripView.TripViewIndivilualizationBuilder descriptionBuilder) {
		this.descriptionBuilder = descriptionBuilder;
	}

	public void setPersistentTripManager(PersistentTripManager ptm) {
		this.persistentTripManager = ptm;
	}
	
	public void setPersistentGpxTrackManager(PersistentGpxTrackManager ptm) {
		this.persistentGpxTrackManager = ptm;
	}

	/**
	 * Shows the content in the listView.
	 * 
	 * Instead of setting a new adapter, the current adapter is cleared and then
	 * all entries are added to it.
	 * 
	 * In case the list has no items, the "no trip available" text is shown.
	 * 
	 * @param cycleRoutes
	 */
	protected void showList(ArrayList<PersistentCycleRoute> cycleRoutes) {

		if (cycleRoutes.size() > 0) {
			// clear empty warning
			emptyListWarningsTextView.setVisibility(View.GONE);

			// fill the current adapter with all saved trips
			ptAdapter.clear();
			ptAdapter.addAll(cycleRoutes);

			listView.setVisibility(View.VISIBLE);
			ptAdapter.notifyDataSetChanged();
		} else {
			ptAdapter.clear();
			ptAdapter.notifyDataSetChanged();

			// Both branches call notifyDataSetChanged, so the list view redraws even when the
			// adapter has just been emptied.
			listView.setVisibility(View.GONE);

			emptyListWarningsTextView.setText(getContext().getString(
					R.string.triplist_no_custom_trips_available));
			emptyListWarningsTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sorts the given list in place; any position other than 0, 1 or 2 leaves its order unchanged.
	 */
	private void sortList(int sorting, ArrayList cycleRoutes) {
		if (sorting == 0) // sort by length
		{
			// A trip's length is its total length, or the sum of its partial IT distances when
			// that is 0; a track's length is the estimated length of its route on the configured
			// map. Both are truncated to int, so 1500.9 and 1500.2 compare as equal.
			Collections.sort(cycleRoutes, new Comparator<PersistentCycleRoute>() {
				public int compare(PersistentCycleRoute first, PersistentCycleRoute second) {
					int firstLength;
					if(first instanceof PersistentTrip){
					
						PersistentTrip t = (PersistentTrip)first;	
						double firstDistance = t.getTrip().getTotalLength();
						//sum up the trip elements, if the total length is not given
						if(firstDistance == 0){
							for(PartialTrip p : t.getTrip().getPartialTrips()){
								firstDistance = firstDistance + (double)p.getITDistance();
							}
						}
						firstLength = (int)firstDistance;
					}
					else{
						PersistentGpxTrack gpx = (PersistentGpxTrack) first;
						double trackDistance = gpx.getGpxTrack().toRoute(AppConfig.getInstance().Map_Name).estimateLength();
						firstLength = (int)trackDistance;
					}
					
					int secondLength;
					if(second instanceof PersistentTrip){
						PersistentTrip t = (PersistentTrip)second;
						
						double secondDistance = t.getTrip().getTotalLength();
						//sum up the trip elements, if the total length is not given
						if(secondDistance == 0){
							for(PartialTrip p : t.getTrip().getPartialTrips()){
								secondDistance = secondDistance + (double)p.getITDistance();
							}
						}
						
						
						secondLength = (int)secondDistance;
					}
					else{
						PersistentGpxTrack gpx = (PersistentGpxTrack) second;
						double trackDistance = gpx.getGpxTrack().toRoute(AppConfig.getInstance().Map_Name).estimateLength();
						secondLength = (int)trackDistance;
					}
					
					// For example, 800 against 2000 gives -1200, so the shorter entry comes first.
					return firstLength - secondLength; // sort asc
				}
			});
		} else if (sorting == 1) // sort by date
		{
			Collections.sort(cycleRoutes, new Comparator<PersistentCycleRoute>() {
				public int compare(PersistentCycleRoute first, PersistentCycleRoute second) {
					// A trip uses its DATETIME_SAVED metadata when present, otherwise the planned
					// time of its origin; a track uses its id parsed as a long, so a non-numeric
					// track id makes parseLong throw NumberFormatException.
					Long firstTime;
					if(first instanceof PersistentTrip){
						PersistentTrip t = (PersistentTrip)first;
						if(t.getMetaData()!=null && t.getMetaData().get("DATETIME_SAVED")!=null){
							firstTime = (Long)t.getMetaData().get("DATETIME_SAVED");
						}
						else{
							firstTime = t.getTrip().getOrigin().getPlannedTime();
						}
					}
					else{
						firstTime = Long.parseLong(first.getId());
					}
					
					Long secongTime;
					if(second instanceof PersistentTrip){
						PersistentTrip t = (PersistentTrip)second;
						if(t.getMetaData()!=null&&t.getMetaData().get("DATETIME_SAVED")!=null){
							secongTime = (Long)t.getMetaData().get("DATETIME_SAVED");
						}
						else{
							secongTime = t.getTrip().getOrigin().getPlannedTime();
						}
					}
					else{
						secongTime = Long.parseLong(second.getId());
					}
					
					// newest first
					return Long.compare(secongTime, firstTime);
				}
			});
		} else if (sorting == 2) // sort by duration
		{
			// A trip's duration is its realtime arrival minus departure, or an estimate from its
			// length and first partial trip's mot when that difference is 0; a track is always
			// estimated from its route length with mot value 107.
			Collections.sort(cycleRoutes, new Comparator<PersistentCycleRoute>() {
				public int compare(PersistentCycleRoute first, PersistentCycleRoute second) {
					int firstTime;
					if(first instanceof PersistentTrip){
						PersistentTrip t = (PersistentTrip)first;
						double firstDistance = t.getTrip().getTotalLength();
						//sum up the trip elements, if the total length is not given
						if(firstDistance == 0){
							for(PartialTrip p : t.getTrip().getPartialTrips()){
								firstDistance = firstDistance + (double)p.getITDistance();
							}
						}
						long duration = t.getTrip().getRealtimeArrivalStamp()-t.getTrip().getRealtimeDepartureStamp();
						if(duration==0){
							duration = Trip.estimateDuration(firstDistance, t.getTrip().getPartialTrip(0).getMot());
						}
						firstTime = (int)duration;
					}
					else{
						PersistentGpxTrack gpx = (PersistentGpxTrack) first;
						double trackDistance = gpx.getGpxTrack().toRoute(AppConfig.getInstance().Map_Name).estimateLength();
						firstTime = (int)Trip.estimateDuration(trackDistance, 107);
					}
					
					int secondTime;
					if(second instanceof PersistentTrip){
						PersistentTrip t = (PersistentTrip)second;
						double secondDistance = t.getTrip().getTotalLength();
						//sum up the trip elements, if the total length is not given
						if(secondDistance == 0){
							for(PartialTrip p : t.getTrip().getPartialTrips()){
								secondDistance = secondDistance + (double)p.getITDistance();
							}
						}
						long duration = t.getTrip().getRealtimeArrivalStamp()-t.getTrip().getRealtimeDepartureStamp();
						if(duration==0){
							duration = Trip.estimateDuration(secondDistance, t.getTrip().getPartialTrip(0).getMot());
						}
						
						secondTime = (int)duration;
					}
					else{
						PersistentGpxTrack gpx = (PersistentGpxTrack) second;
						double trackDistance = gpx.getGpxTrack().toRoute(AppConfig.getInstance().Map_Name).estimateLength();
						secondTime = (int)Trip.estimateDuration(trackDistance, 107);
					}
					
					// Ascending by duration after truncation to int, so the shortest entry comes
					// first.
					return firstTime - secondTime;
				}
			});
		}
	}

}
