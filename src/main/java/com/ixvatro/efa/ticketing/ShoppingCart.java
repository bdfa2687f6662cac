package com.ixvatro.efa.ticketing;

/**
 * The tickets a ticket shop holds for the user before payment. The shops this app talks to sell
 * each ticket at once, so no cart is ever filled; ticketing listeners still name its items.
 */
public class ShoppingCart {

	/** One ticket in the cart. */
	public static class ShoppingCartItem {
	}
}
