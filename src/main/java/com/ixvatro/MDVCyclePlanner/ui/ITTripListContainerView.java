/*
 * Trip list container that builds an ITTripView for each trip, with this view as its click
 * listener, and appends it to the inherited container in a posted Runnable. A click on such a view
 * passes its trip, together with the builder from getTripViewIndivilualizationBuilder, to the
 * selection listener when one is set.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.efa.basic.Trip;

public class ITTripListContainerView extends TripListContainerView {

	public ITTripListContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ITTripListContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ITTripListContainerView(Context context, int layout) {
		super(context);
	}

	public ITTripListContainerView(Context context) {
		super(context);
	}

	public void addTrip(final Trip trip) {

		final ITTripView ittv = new ITTripView(this.getContext());
		ittv.setOnClickListener(this);
		ittv.setTrip(trip);

		// The view is built and bound to the trip at once, but it is added and redrawn only when
		// the Runnable runs, so it is not yet in the container when addTrip returns.
		UI.post(new Runnable() {

			@Override
			public void run() {
				container.addView(ittv);
				container.postInvalidate();
				ITTripListContainerView.this.postInvalidate();
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view instanceof ITTripView) {
			ITTripView ittv = (ITTripView) view;
			if (this.selectionListener != null)
				this.selectionListener.onTripSelected(ittv.getTrip(), this.getTripViewIndivilualizationBuilder());
		}
	}
}
