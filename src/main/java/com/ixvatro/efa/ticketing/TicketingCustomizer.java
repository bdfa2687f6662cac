package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;

/**
 * Fills the ticket summary of a trip's details, held in AppConfig.Ticketing_Customizer: the trip's
 * main ticket with its price, a button to list all its tickets and one to buy the main ticket.
 * Apps override it to show their own summary.
 */
public class TicketingCustomizer {

	/**
	 * @return false, leaving the group empty, when the trip has no ticket with a known price
	 */
	public boolean fillTicketSummaryViewForTrip(Context context, Trip trip, LinearLayout ticketGroup, View.OnClickListener showTicketList, View.OnClickListener purchaseTicket) {
		// Filled anew each time the details come to the front.
		ticketGroup.removeAllViews();
		Ticket ticket = getMostImportantTicket(trip);
		if (ticket == null) {
			return false;
		}
		View summary = LayoutInflater.from(context).inflate(R.layout.ticket_summary_view, ticketGroup, false);
		((TextView) summary.findViewById(R.id.ticket_summary_text)).setText(context.getString(R.string.ticketing_summary, getTicketName(ticket), ticket.getFormattedFare()));
		summary.findViewById(R.id.ticket_list_button).setOnClickListener(showTicketList);
		summary.findViewById(R.id.ticket_purchase_button).setOnClickListener(purchaseTicket);
		ticketGroup.addView(summary);
		return true;
	}

	/**
	 * The ticket for the rider, which the server names first; tickets for a bike taken along
	 * follow it. Null when no ticket has a known price.
	 */
	public Ticket getMostImportantTicket(Trip trip) {
		for (Ticket ticket : trip.getTickets()) {
			if (ticket.getFare() >= 0f) {
				return ticket;
			}
		}
		return null;
	}

	/** The name of a ticket's tariff (I18n "Ticket.<key>"), or its key when there is none. */
	public static String getTicketName(Ticket ticket) {
		String textKey = "Ticket." + ticket.getKey();
		String name = I18n.get(textKey);
		return name.equals(textKey) ? ticket.getKey() : name;
	}
}
