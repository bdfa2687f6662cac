package com.ixvatro.efa.ticketing.exceptions;

/**
 * A ticket shop's refusal or failure; the message is the text the app shows for it.
 */
public class MobileTicketingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MobileTicketingException(String message) {
		super(message);
	}
}
