package ticketshop;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ticket shop, a billing service that can't be had here. It offers for a trip
 * the priced tickets that the routing server named for it, and a day ticket for the same zones;
 * it answers every purchase unpaid ({@link Unpaid}): no ticket is ever issued, unless a test
 * sets {@link #paid}.
 */
public final class TicketShop {

	/** Set only by tests, to have purchases paid. */
	public static volatile boolean paid = false;

	private static final String SINGLE_TICKET = "EINZELFAHRT";
	private static final String DAY_TICKET = "TAGESKARTE";
	/** A day ticket costs about as much as this many single tickets. */
	private static final float DAY_TICKET_FACTOR = 2.5f;

	private static int orders = 0;

	/** The purchase was not paid. */
	public static final class Unpaid extends Exception {
		private static final long serialVersionUID = 1L;

		Unpaid() {
			super("Payment not completed");
		}
	}

	private TicketShop() {
	}

	/** The tickets the shop sells for the trip; each names the shop as its network. */
	public static List<Ticket> offers(String shop, Trip trip) {
		List<Ticket> offers = new ArrayList<Ticket>();
		for (Ticket ticket : trip.getTickets()) {
			if (ticket.getFare() <= 0) {
				continue;
			}
			offers.add(copy(ticket, shop, ticket.getKey(), ticket.getFare()));
			if (SINGLE_TICKET.equals(ticket.getKey())) {
				offers.add(copy(ticket, shop, DAY_TICKET, Math.round(ticket.getFare() * DAY_TICKET_FACTOR * 10) / 10f));
			}
		}
		return offers;
	}

	/** Buys the tickets as one order and answers its number, once it is paid. */
	public static synchronized String buy(List<Ticket> tickets) throws Unpaid {
		if (!paid) {
			throw new Unpaid();
		}
		return Integer.toString(++orders);
	}

	private static Ticket copy(Ticket ticket, String shop, String key, float fare) {
		Ticket offer = new Ticket();
		offer.setKey(key);
		offer.setFare(fare);
		offer.setCurrency(ticket.getCurrency());
		offer.setUnits(ticket.getUnits());
		offer.setUnitName(ticket.getUnitName());
		offer.setTrafficNetworkId(shop);
		return offer;
	}
}
