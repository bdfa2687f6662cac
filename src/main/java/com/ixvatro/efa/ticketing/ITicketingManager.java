package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

/**
 * Buys tickets at the ticket shops (AppConfig.Ticketing_Backends). Answers come to the
 * registered listeners.
 */
public interface ITicketingManager {

	/**
	 * Hears the answers of the ticket shops. They may come on any thread.
	 */
	interface TicketingListener {
		void onAvailableTicketsLoaded(List<Ticket> availableTickets);

		void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> items);

		/** A shop needs another app (payment, sign-in) to go on. */
		void onStartIntent(Intent intent);

		void onTicketPurchaseProgressUpdate(TicketPurchaseProgressUpdateArgs args);

		void onPurchasedTicketsLoaded(List<Ticket> tickets);

		void onTicketPlacedInShoppingCart();

		/** exception is null when the ticket was bought. */
		void onTicketPurchaseFinished(Ticket ticket, MobileTicketingException exception);

		void onAuthenticationStatusChange(boolean authenticated);

		void onTicketingError(MobileTicketingException exception);
	}

	void addTicketingListener(TicketingListener listener);

	void removeTicketingListener(TicketingListener listener);

	/** Asks the shops which tickets they sell for the trip; answered by onAvailableTicketsLoaded. */
	void loadAvailableTickets(Trip trip, Context context);

	/** A button that buys all the tickets at once, or null when there is nothing to buy. */
	View createGenericTicketPurchaseButton(Context context, List<Ticket> tickets);

	/** Buys the ticket and shows the shop's answer in the context's window. */
	void purchaseTicket(Context context, Ticket ticket);
}
