/*
 * Supplies one PersistentTripView per saved trip to a list, reusing recycled rows by handing them
 * the next trip together with the shared click listener and description builder.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.efa.ui.views.trip.TripView;

public class PersistentTripListAdapter extends ArrayAdapter<PersistentTrip> {
    private final int style;
    private View.OnClickListener listener;
    private TripView.TripViewIndivilualizationBuilder descriptionBuilder;

    public PersistentTripListAdapter(Context context, int style, View.OnClickListener listener,TripView.TripViewIndivilualizationBuilder descriptionBuilder){
        super(context, style);
        this.style = style;
        this.listener = listener;
        this.descriptionBuilder = descriptionBuilder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PersistentTrip pTrip = getItem(position);
        boolean tileAvailable = false;
        // A missing metadata map or TILES_SAVED entry counts as false, and a present entry must be
        // a Boolean or the cast throws.
        if(pTrip.getMetaData() != null && pTrip.getMetaData().get("TILES_SAVED") != null){
            tileAvailable= (boolean)pTrip.getMetaData().get("TILES_SAVED");
        }

        // Recycled rows are cast to PersistentTripView, which holds because this adapter only
        // creates that type.
        if (convertView == null){
            PersistentTripView ptv = new PersistentTripView(getContext());
            // The builder is handed over before the trip so it is already in place when
            // setPersistentTrip triggers refreshView.
            ptv.setDescriptionBuilder(descriptionBuilder);
            ptv.setPersistentTrip(pTrip,tileAvailable);
            ptv.setOnClickListener(listener);
            return ptv;
        }

        PersistentTripView ptv = (PersistentTripView) convertView;
        ptv.setDescriptionBuilder(descriptionBuilder);
        ptv.setPersistentTrip(pTrip,tileAvailable);
        convertView.setOnClickListener(listener);
        return convertView;
    }
}
