package com.ixvatro.efa.ui.views.trip;

import com.ixvatro.efa.basic.TripEvent;

/**
 * App hook that adjusts a TripEventView after the view has filled itself. One instance, held in
 * AppConfig.TripEventView_Customizer, serves every TripEventView: the view sets both fields right
 * before it calls refreshView.
 */
public abstract class TripEventViewCustomizer {

	protected TripEventView tripEventView;
	protected TripEvent tripEvent;

	/**
	 * Works on tripEventView, whose texts are already filled from tripEvent.
	 */
	public abstract void refreshView();
}
