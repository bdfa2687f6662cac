/*
 * Runs every ticket shop question on its own worker thread and reports back to the registered
 * listeners. Offers from all shops are gathered into one list and handed to the listeners on that
 * worker thread. Both purchase paths, a single ticket or the buy-all button, go through purchase,
 * which posts the outcome to the main thread. The one shared instance from getInstance keeps the
 * listener list that these threads read.
 */
package com.ixvatro.efa.ticketing;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ticketshop.TicketShop;

/**
 * The app's way to the ticket shops: it asks the shops named in AppConfig.Ticketing_Backends for
 * the tickets of a trip, and buys tickets. The shops are remote, so each question runs on a
 * worker thread; purchases are answered on the main thread, to the listeners and in a dialog.
 */
public class TicketingManager implements ITicketingManager {

	/**
	 * Created on first use; getInstance is synchronized so that two threads cannot each create an
	 * instance.
	 */
	private static TicketingManager instance;

	/**
	 * A copy-on-write list lets worker threads loop over the listeners while the UI thread adds or
	 * removes them, without a ConcurrentModificationException.
	 */
	private final List<TicketingListener> listeners = new CopyOnWriteArrayList<TicketingListener>();
	/**
	 * Purchase outcomes are posted here because the dialog must be built and shown on the main
	 * thread.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());

	private TicketingManager() {
	}

	public static synchronized TicketingManager getInstance() {
		if (instance == null) {
			instance = new TicketingManager();
		}
		return instance;
	}

	@Override
	public void addTicketingListener(TicketingListener listener) {
		// A listener added twice is kept once, so it hears each answer only once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeTicketingListener(TicketingListener listener) {
		listeners.remove(listener);
	}

	/** The offers of all shops together, in the order of the shops. */
	@Override
	public void loadAvailableTickets(final Trip trip, Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Ticket> tickets = new ArrayList<Ticket>();
				for (String shop : AppConfig.getInstance().Ticketing_Backends) {
					// Offers are appended shop by shop, so shops A then B give A's offers followed
					// by B's.
					tickets.addAll(TicketShop.offers(shop, trip));
				}
				// Unlike purchase outcomes, these calls arrive on the worker thread.
				for (TicketingListener listener : listeners) {
					listener.onAvailableTicketsLoaded(tickets);
				}
			}
		}, "Ticketing-offers").start();
	}

	@Override
	public View createGenericTicketPurchaseButton(final Context context, final List<Ticket> tickets) {
		// No tickets means no button, which callers see as null.
		if (tickets.isEmpty()) {
			return null;
		}
		// One price for all: the tickets of a trip are in one currency.
		Ticket total = new Ticket();
		// The total takes its currency from the first ticket.
		total.setCurrency(tickets.get(0).getCurrency());
		// The fares are summed from zero, so fares of 2.50 and 1.20 give a total of 3.70.
		total.setFare(0);
		for (Ticket ticket : tickets) {
			total.setFare(total.getFare() + ticket.getFare());
		}
		Button button = new Button(context);
		button.setText(context.getString(R.string.ticketing_buy_all, total.getFormattedFare()));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				purchase(context, tickets);
			}
		});
		return button;
	}

	@Override
	public void purchaseTicket(Context context, Ticket ticket) {
		purchase(context, Collections.singletonList(ticket));
	}

	private void purchase(final Context context, final List<Ticket> tickets) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String order = null;
				MobileTicketingException refusal = null;
				try {
					order = TicketShop.buy(tickets);
				} catch (TicketShop.Unpaid e) {
					// When the shop reports the purchase unpaid, order stays null and the refusal
					// carries the text that the dialog shows.
					refusal = new MobileTicketingException(context.getString(R.string.ticketing_purchase_unpaid));
				}
				// The anonymous Runnable can only capture final locals, hence these copies.
				final String orderNumber = order;
				final MobileTicketingException exception = refusal;
				main.post(new Runnable() {
					@Override
					public void run() {
						// Each ticket gets its own callback with the same outcome, so a two-ticket
						// purchase reaches every listener twice.
						for (Ticket ticket : tickets) {
							for (TicketingListener listener : listeners) {
								listener.onTicketPurchaseFinished(ticket, exception);
							}
						}
						// A success shows the order number; a refusal shows the exception's
						// message.
						new AlertDialog.Builder(context)
								.setTitle(exception == null ? R.string.ticketing_purchase_done : R.string.ticketing_purchase_failed)
								.setMessage(exception == null ? context.getString(R.string.ticketing_purchase_order, orderNumber) : exception.getMessage())
								.setPositiveButton(android.R.string.ok, null)
								.show();
					}
				});
			}
		}, "Ticketing-purchase").start();
	}
}
