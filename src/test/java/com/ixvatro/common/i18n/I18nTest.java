/*
 * Checks I18n lookups: a known key gives its English text, and getMot gives a mode's name or, when
 * it has none, its number as text.
 */
package com.ixvatro.common.i18n;

import static org.junit.Assert.assertEquals;

import com.ixvatro.efa.basic.TripEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class I18nTest {

	@Test
	public void looksUpTextsAndFallsBackToKeyOrNumber() {
		assertEquals("Current location", I18n.get("CurrentLocation"));
		// Callers detect a missing translation by getting their key back.
		assertEquals("Error_Booking_3", I18n.get("Error_Booking_3"));
		// Mode 107 has a name; mode 5 has none, so its digits come back.
		assertEquals("Bike", I18n.getMot(107));
		assertEquals("5", I18n.getMot(5));
		assertEquals("get off at", I18n.getTripAction(TripEvent.Action.EXIT_VEHICLE));
	}
}
