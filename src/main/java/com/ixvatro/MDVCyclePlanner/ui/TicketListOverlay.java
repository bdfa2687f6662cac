/*
 * Lists the tickets for one trip or one trip event, which must be set before the overlay is shown.
 * With ticketing backends configured, onComingToFront queues one trip per fare request and asks
 * the TicketingManager for available tickets, one queue entry at a time. Each answer arrives
 * through onAvailableTicketsLoaded, adds a ticket list for its entry and sends the request for the
 * next one. Without backends, the overlay lists the tickets the trip or event already carries. A
 * clicked ticket is passed to the overlay listener as a purchase command.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketPurchaseProgressUpdateArgs;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;

import java.util.ArrayList;
import java.util.List;

public class TicketListOverlay extends OverlayView implements ITicketingManager.TicketingListener, AvailableTicketsListView.AvailableTicketsListViewListener
{
	public static final String LOG_TAG = "TicketListOverlay";

	private Trip trip;
	private TripEvent tripEvent;
	private Button backButton;
	
	/**
	 * The head entry is the trip the outstanding request was sent for. An answer removes it and
	 * the next entry is requested, so entries are answered in queue order.
	 */
	private final List<Trip> fakeTripsLoadingQueue = new ArrayList<Trip>();	
	
	/**
	 * Whether a request is out whose answer is not handled yet, whether it was sent before the
	 * overlay was last shown, and whether the overlay is shown. Answers don't name their trip, so
	 * these tell them apart.
	 */
	private boolean requestOut = false;
	private boolean answerIsStale = false;
	private boolean inFront = false;
	
	private LinearLayout genericPurchaseContainer;
	private LinearLayout ticketListContent;

	private boolean isTicketingEnabled = false;
	/**
	 * Bound to the thread that builds the view. Ticket answers are posted to it before they touch
	 * the list or the flags.
	 */
	private final Handler ui = new Handler();
	
	public TicketListOverlay(Context context, int layoutId)
	{
		super(context);
		init(layoutId);
	}
	
	public TicketListOverlay(Context context)
	{
		super(context);
		init(R.layout.ticket_list_overlay);
	}
	
	public TicketListOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(R.layout.ticket_list_overlay);
	}
	
	public TicketListOverlay(Context context, AttributeSet attrs,int defStyle)
	{
		super(context, attrs, defStyle);
		init(R.layout.ticket_list_overlay);
	}
	
	@Override
	public String getLabel()
	{
		return this.getContext().getString(R.string.overlay_ticket_list);
	}
	
	private void init(int layoutId)
	{
		this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
		
		backButton = (Button) view.findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (TicketListOverlay.this.getOverlayListener() != null)
				{
					TicketListOverlay.this.getOverlayListener().onCloseOverlay(TicketListOverlay.this);
				}
			}
		});
		
		genericPurchaseContainer = (LinearLayout) view.findViewById(R.id.genericpurchase_container);
		
		ticketListContent = (LinearLayout)view.findViewById(R.id.ticket_list_content);
		
		this.addView(view);
		
		// Any configured backend turns on fetched ticket lists. A null or empty array leaves the
		// overlay showing only the tickets the trip or event already holds.
		if(CyclePlannerConfig.getInstance().Ticketing_Backends!=null && CyclePlannerConfig.getInstance().Ticketing_Backends.length > 0)
			isTicketingEnabled = true;
	}
	
	@Override
	public void onComingToFront()
	{
		super.onComingToFront();
		
		// Cleared on every show, so tickets from an earlier trip never stay listed, nor trips whose
		// answer never came queued before the new ones. An answer still out was asked for the
		// cleared trips: it lists nothing, and the new first trip is asked for once it has come.
		ticketListContent.removeAllViews();
		fakeTripsLoadingQueue.clear();
		answerIsStale = requestOut;
		inFront = true;
	
		if(isTicketingEnabled)
		{
			// Registered before loading so the answer reaches this overlay; it is removed again in
			// onGoingInBackground, or when an answer still out then has come.
			TicketingManager.getInstance().addTicketingListener(this);
			loadAvailableTickets();		
		}
		else
		{
			fillTicketList();
		}
	}
	
	@Override
	public void onGoingInBackground()
	{
		super.onGoingInBackground();
		
		inFront = false;
		if(isTicketingEnabled && !requestOut)
			TicketingManager.getInstance().removeTicketingListener(this);
	}
	
	private void fillTicketList()
	{
		// Used when ticketing is off, and a trip takes precedence over an event. With partial-trip
		// fares each partial trip gets its own ticket list in trip order; otherwise the whole trip
		// gets one list.
		if(trip!=null)
		{
			if (CyclePlannerConfig.getInstance().TripCalculation_UsePartialTripFareInformation)
			{
				for (PartialTrip t : trip.getPartialTrips())
				{
					addPartialTripToTicketList(t.getOrigin(),t.getDestination(),t.getTickets());
				}
			}
			else
			{
				addTripToTicketList(trip,trip.getTickets());
			}
		}
		else if (tripEvent != null)
		{
			// An event is listed as one leg from its location to its successor's location, so the
			// event needs a successor.
			addPartialTripToTicketList(tripEvent.getLocation(),tripEvent.getSuccessor().getLocation(),tripEvent.getTickets());
		}
	}

	/**
	 * Used for fetched answers. With whole-trip fares the list is headed by the set trip;
	 * otherwise it uses forTrip, the one-leg queue entry the answer was for.
	 */
	private void fillTicketList(Trip forTrip, List<Ticket> forTickets)
	{
		if(trip!=null && !CyclePlannerConfig.getInstance().TripCalculation_UsePartialTripFareInformation)
		{
			addTripToTicketList(trip,forTickets);
		}
		else
		{
			if(forTrip!=null)
			{
				addPartialTripToTicketList(forTrip.getOrigin(), forTrip.getDestination(), forTickets);
			}
		}
	}
	
	private void addPartialTripHeader(Odv origin, Odv destination)
	{
	}
	
	private void addTripToTicketList(Trip trip, List<Ticket> tickets)
	{
		// The container holds at most one purchase button: it is emptied before the new button
		// goes in, and it is shown only when the manager returns a button.
		if(isTicketingEnabled && genericPurchaseContainer!=null)
		{
			View b = TicketingManager.getInstance().createGenericTicketPurchaseButton(getContext(), tickets);
			if(b!=null)
			{
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				buttonParams.gravity = Gravity.CENTER_VERTICAL;
				b.setLayoutParams(buttonParams);
				this.genericPurchaseContainer.removeAllViews();
				this.genericPurchaseContainer.setVisibility(VISIBLE);
				this.genericPurchaseContainer.addView(b);
			}
		}
		
		addTripHeaderToTicketList(this.trip);
		addTicketsToTicketList(tickets);
	}
	
	private void addPartialTripToTicketList(Odv origin,Odv destination,List<Ticket> tickets)
	{
		addPartialTripHeader(origin, destination);
		addTicketsToTicketList(tickets);
	}
	
	private void addTripHeaderToTicketList(final Trip trip)
	{
	}
	
	/**
	 * Each call appends a new list view rather than replacing one, so per-leg answers stack up in
	 * arrival order until onComingToFront clears the content.
	 */
	private void addTicketsToTicketList(List<Ticket> tickets)
	{
		AvailableTicketsListView availableTicketListView = new AvailableTicketsListView(this.getContext());
        availableTicketListView.setInteractiveViews(true);
        availableTicketListView.setListener(this);
        availableTicketListView.setTickets(tickets,null);
        this.ticketListContent.addView(availableTicketListView);
	}

	@Override
	public void onTicketClicked(View parentView, Ticket ticket)
	{
		// A click buys nothing here. It hands the ticket to the overlay listener as a
		// PURCHASE_TICKET command under the TICKET parameter.
		Command cmd = new Command("PURCHASE_TICKET");
		cmd.setParameter("TICKET", ticket);
		getOverlayListener().onCommandTriggered(this, cmd);
	}

	@Override
	public void onAvailableTicketsLoaded(final List<Ticket> availableTickets) 
	{
		ui.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Every list hears every answer: one it did not ask for is not its own.
				if(!requestOut)
					return;
				// From here on the answer counts as this list's own, so the flag is cleared before
				// any early return.
				requestOut = false;
				// If the overlay was hidden after the request was sent, the answer is dropped and
				// the listener, kept only for this answer, is removed.
				if(!inFront)
				{
					TicketingManager.getInstance().removeTicketingListener(TicketListOverlay.this);
					return;
				}
				// This answer was sent for the trips cleared on the last show, so it is not
				// listed. The request for the new head starts now instead, because
				// loadAvailableTickets held it back while this one was out.
				if(answerIsStale)
				{
					answerIsStale = false;
					if (fakeTripsLoadingQueue.size() > 0)
					{
						requestOut = true;
						TicketingManager.getInstance().loadAvailableTickets(fakeTripsLoadingQueue.get(0), getContext());
					}
					return;
				}
				if(availableTickets!=null)
				{
					MDVLogger.d(LOG_TAG, "AvailableTicketsLoaded #tickets=" + availableTickets.size());
					
					// The head is the trip this answer was asked for. For example, a trip of three
					// partial trips queues three entries: the first answer lists leg one and
					// requests leg two, and the third answer leaves the queue empty and requestOut
					// false.
					Trip forTrip = fakeTripsLoadingQueue.remove(0);
					
					fillTicketList(forTrip, availableTickets);
					
					if (fakeTripsLoadingQueue.size() > 0)
					{
						requestOut = true;
						TicketingManager.getInstance().loadAvailableTickets(fakeTripsLoadingQueue.get(0), getContext());
					}
				}
				else
				{
					// With a null answer requestOut is already cleared, the head stays queued and
					// no next request is sent, so later legs are not listed.
					MDVLogger.d(LOG_TAG, "AvailableTicketsLoaded but there are no tickets!");
				}
			}
		});
	}

	/**
	 * Takes effect at the next onComingToFront. When both a trip and an event are set, the trip is
	 * used and the event is ignored.
	 */
	public void setTrip(Trip trip)
	{
		this.trip = trip;
	}
	
	public void setTripEvent(TripEvent tripEvent)
	{
		this.tripEvent = tripEvent;
	}
	
	private void loadAvailableTickets()
	{
		if (trip != null )
		{
			if (CyclePlannerConfig.getInstance().TripCalculation_UsePartialTripFareInformation)
			{
				// Each partial trip is wrapped in a one-leg Trip holding that leg's tickets, so
				// fares are requested leg by leg.
				for (PartialTrip pt : trip.getPartialTrips())
				{
					Trip t = new Trip();
					t.addPartialTrip(pt);
					fakeTripsLoadingQueue.add(t);
					for (Ticket tt : pt.getTickets())
					{
						t.addTicket(tt);
					}
				}
			}
			else
			{
				fakeTripsLoadingQueue.add(trip);
			}
		}
		else if(tripEvent!=null)
		{
			Trip t = new Trip();
			PartialTrip pt = new PartialTrip();
			pt.setOrigin(tripEvent.getLocation());
			pt.setDestination(tripEvent.getSuccessor().getLocation());
			t.addPartialTrip(pt);
			for (Ticket tt : tripEvent.getTickets())
			{
				t.addTicket(tt);
			}
			fakeTripsLoadingQueue.add(t);
		}
		
		// With neither a trip nor an event, nothing is requested and the list stays empty; while an
		// earlier showing's answer is out, its arrival sends the request.
		if (fakeTripsLoadingQueue.size() > 0 && !requestOut)
		{
			requestOut = true;
			TicketingManager.getInstance().loadAvailableTickets(fakeTripsLoadingQueue.get(0), getContext());
		}
	}
	
	/**
	 * The remaining listener callbacks are not needed for listing tickets and do nothing.
	 */
	@Override
	public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> iList) {}
	@Override
	public void onStartIntent(Intent i) {}
	@Override
	public void onTicketPurchaseProgressUpdate(TicketPurchaseProgressUpdateArgs args) {}
	@Override
	public void onPurchasedTicketsLoaded(List<Ticket> tickets) {}
	@Override
	public void onTicketPlacedInShoppingCart() {}
	@Override
	public void onTicketPurchaseFinished(Ticket ticket, MobileTicketingException exception) {}
	@Override
	public void onRetryButtonClicked(View parentView) {}
	@Override
	public void onAuthenticationStatusChange(boolean authenticated) {}
	@Override
	public void onTicketingError(MobileTicketingException exception) {}
}
