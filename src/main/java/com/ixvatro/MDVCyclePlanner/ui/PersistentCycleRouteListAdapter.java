/*
 * Supplies list rows for saved routes that mix PersistentTrip and PersistentGpxTrack items.
 * getView builds a PersistentTripView or a PersistentGpxTrackView and reuses convertView only when
 * it is already the matching view class. Every row gets the click listener passed to the
 * constructor. isUpdateRequired compares a fresh route list with the current items, so a caller
 * can skip a rebuild.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;

public class PersistentCycleRouteListAdapter extends ArrayAdapter<PersistentCycleRoute> {

	private final int style;
	private View.OnClickListener listener;
	private TripView.TripViewIndivilualizationBuilder descriptionBuilder;

	
	public PersistentCycleRouteListAdapter(Context context, int style, View.OnClickListener listener, TripView.TripViewIndivilualizationBuilder descriptionBuilder) {
		super(context, style);
		this.style = style;
		this.listener = listener;
		this.descriptionBuilder = descriptionBuilder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Any item that is not a PersistentTrip is cast to PersistentGpxTrack in the else branch.
		if (getItem(position) instanceof PersistentTrip) {
			PersistentTrip persitentTrip = (PersistentTrip)getItem(position);
			boolean areTilesSaved = false;
			// Missing metadata and a missing TILES_SAVED key both count as false. A present value
			// must be a Boolean for the cast.
			if (persitentTrip.getMetaData() != null && persitentTrip.getMetaData().get("TILES_SAVED") != null) {
				boolean storedBooleanAsBoolean = (Boolean)persitentTrip.getMetaData().get("TILES_SAVED");
				areTilesSaved = (storedBooleanAsBoolean == true) ? true : false;
			}
			
			
			View row = convertView;

			// The click listener is set only on new rows, so a reused PersistentTripView keeps the
			// one set when it was built.
			if (row == null || !(row instanceof PersistentTripView)) {
				row = new PersistentTripView(getContext());
				row.setOnClickListener(listener);
			}

			// Themed routes get no description builder, and their right-hand container is hidden.
			// Plain trips, including trips with no metadata or no THEMED_ROUTE flag, use the shared
			// builder.
			if (persitentTrip.getMetaData() == null || (persitentTrip.getMetaData() != null && !Boolean.TRUE.equals(persitentTrip.getMetaData().get("THEMED_ROUTE")))) {
				((PersistentTripView)row).setDescriptionBuilder(descriptionBuilder);
			} else {
				((PersistentTripView)row).setDescriptionBuilder(null);
				if (  ((PersistentTripView)row).findViewById(R.id.additional_container_right) != null)
				((PersistentTripView)row).findViewById(R.id.additional_container_right).setVisibility(View.GONE);
			}
			
			
			
			((PersistentTripView)row).setPersistentTrip(persitentTrip, areTilesSaved);
			
			return row;
		} else {
			// PersistentGpxTrack
			PersistentGpxTrack persistentGpxTrack = (PersistentGpxTrack)getItem(position);
			
			if (convertView != null && convertView instanceof PersistentGpxTrackView) {
				((PersistentGpxTrackView)convertView).setPersistentGpxTrack(persistentGpxTrack);
				convertView.setOnClickListener(listener);
				
				return convertView;
			} else {
				PersistentGpxTrackView vgtv = new PersistentGpxTrackView(getContext());
				vgtv.setPersistentGpxTrack(persistentGpxTrack);
				vgtv.setOnClickListener(listener);
				
				return vgtv;
			}
			
		}
	}
	
	
	/**
	 * An empty adapter always reports an update, even against an empty route list, and a size
	 * mismatch does too.
	 */
	public Boolean isUpdateRequired(ArrayList<PersistentCycleRoute> routes) {
		// return true if it is required to update the tripListAdapter
		if ((getCount() == 0) || (getCount() != routes.size())) return true;
		
		// Ids are compared position by position, so the same routes in another order count as a
		// change: adapter [A, B] against routes [B, A] returns true at position 0.
		for (PersistentCycleRoute trip : routes) {
			int pos = routes.indexOf(trip);
			if (!trip.getId().equals(getItem(pos).getId())) return true;
		}
		return false;
	}
}
