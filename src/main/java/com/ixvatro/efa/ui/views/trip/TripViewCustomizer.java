package com.ixvatro.efa.ui.views.trip;

/**
 * App hook that adjusts a TripView after the view has filled itself. One instance, held in
 * AppConfig.TripView_Customizer, serves every TripView: the view hands itself over with
 * setTripView right before it calls refreshView.
 */
public abstract class TripViewCustomizer {

	private TripView tripView;

	public TripView getTripView() {
		return tripView;
	}

	public void setTripView(TripView tripView) {
		this.tripView = tripView;
	}

	/**
	 * Works on getTripView(), whose trip is set and whose own texts are already filled.
	 */
	public abstract void refreshView();
}
