package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.TicketingCustomizer;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

/**
 * The tickets of a trip or partial trip, one row each: name, zones and price. With interactive
 * views a tap on a row goes to the listener. When the tickets could not be loaded, the list shows
 * why, with a button to try again.
 */
public class AvailableTicketsListView extends LinearLayout {

	/** Hears taps on the list; parentView is the list. */
	public interface AvailableTicketsListViewListener {
		void onTicketClicked(View parentView, Ticket ticket);

		void onRetryButtonClicked(View parentView);
	}

	private boolean interactiveViews = false;
	private AvailableTicketsListViewListener listener;

	public AvailableTicketsListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/** Takes effect with the next setTickets. */
	public void setInteractiveViews(boolean interactiveViews) {
		this.interactiveViews = interactiveViews;
	}

	public void setListener(AvailableTicketsListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * @param error why the tickets could not be loaded, or null
	 */
	public void setTickets(List<Ticket> tickets, MobileTicketingException error) {
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (error != null) {
			TextView message = new TextView(getContext());
			message.setText(error.getMessage());
			addView(message);
			Button retry = new Button(getContext());
			retry.setText(R.string.ticketing_retry);
			retry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onRetryButtonClicked(AvailableTicketsListView.this);
				}
			});
			addView(retry);
			return;
		}
		if (tickets.isEmpty()) {
			TextView none = new TextView(getContext());
			none.setText(R.string.ticketing_no_tickets);
			addView(none);
			return;
		}
		for (final Ticket ticket : tickets) {
			View row = inflater.inflate(R.layout.available_ticket_row, this, false);
			((TextView) row.findViewById(R.id.ticket_name)).setText(TicketingCustomizer.getTicketName(ticket));
			TextView units = (TextView) row.findViewById(R.id.ticket_units);
			if (ticket.getUnits() != null && ticket.getUnits().length() > 0) {
				units.setText(ticket.getUnitName() == null ? ticket.getUnits() : ticket.getUnits() + " " + ticket.getUnitName());
				units.setVisibility(VISIBLE);
			}
			((TextView) row.findViewById(R.id.ticket_fare)).setText(ticket.getFare() >= 0f ? ticket.getFormattedFare() : "");
			if (interactiveViews) {
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.onTicketClicked(AvailableTicketsListView.this, ticket);
					}
				});
			}
			addView(row);
		}
	}
}
