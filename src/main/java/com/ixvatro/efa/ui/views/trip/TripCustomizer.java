package com.ixvatro.efa.ui.views.trip;

import android.view.View;
import android.widget.TextView;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;

/**
 * Fills the ticket line of a trip view, held in AppConfig.Trips_Customizer. Apps override
 * refreshTicketInfo to show their own fare text; this default shows the fare of the first ticket.
 */
public class TripCustomizer {

	/**
	 * Shows the first ticket's fare, or hides the line when the trip has no ticket or the fare is
	 * unknown (negative).
	 */
	public void refreshTicketInfo(TextView textView, Trip trip) {
		if (trip.getTickets().size() > 0) {
			Ticket ticket = trip.getTickets().get(0);
			if (ticket.getFare() >= 0f) {
				textView.setText(ticket.getFormattedFare());
				textView.setVisibility(View.VISIBLE);
				return;
			}
		}
		textView.setText("");
		textView.setVisibility(View.GONE);
	}
}
