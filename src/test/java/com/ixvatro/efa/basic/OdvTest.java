/*
 * Checks that two stop places built alike are equal and hash alike even when one has a planned
 * time and an attribute the other lacks, and that a copy stays equal to its source while its
 * attribute map can change without touching the source's.
 */
package com.ixvatro.efa.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OdvTest {

	private static Odv stop(String id, double x) {
		Odv odv = new Odv("MRCV");
		odv.setType("stop");
		odv.setID(id);
		odv.setName("Marienplatz");
		odv.setCoords(x, 5870650);
		return odv;
	}

	/**
	 * The history and entrance search compare and copy places; a copy is its own object.
	 */
	@Test
	public void equalPlacesAndIndependentCopies() {
		Odv a = stop("1", 1292587);
		Odv b = stop("1", 1292587);
		b.setPlannedTime(1000);
		b.getAttributes().put("usage", "origin");
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		// Only x differs here, by one map unit, so the coordinates take part in equality.
		assertNotEquals(a, stop("1", 1292588));

		Odv copy = a.copy();
		copy.getAttributes().put("FromTrip", "true");
		assertEquals(a, copy);
		assertFalse(a.getAttributes().containsKey("FromTrip"));
	}
}
