package com.ixvatro.efa.ticketing;

/**
 * A step of a running ticket purchase, for ticketing listeners. The shops this app talks to
 * answer a purchase in one step, so none is reported.
 */
public class TicketPurchaseProgressUpdateArgs {
}
