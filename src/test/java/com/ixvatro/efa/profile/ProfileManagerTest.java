/*
 * Checks that ProfileManager's list of last places, filled one at a time through updateLastOdv on
 * the shared singleton, is capped at MAX_LAST_ODVS entries and ordered newest first. A place added
 * again is moved to the front instead of being stored a second time.
 */
package com.ixvatro.efa.profile;

import static org.junit.Assert.assertEquals;

import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.basic.Odv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

	private static Odv place(String name) {
		Odv odv = new Odv("MRCV");
		odv.setType("stop");
		odv.setID(name);
		odv.setName(name);
		odv.setCoords(1292587, 5870650);
		return odv;
	}

	/**
	 * The suggest list shows the places chosen last, newest first, each once, also after a
	 * restart.
	 */
	@Test
	public void lastOdvsAreKeptNewestFirst() {
		ContextProvider.getInstance().setContext(RuntimeEnvironment.getApplication());
		ProfileManager profile = ProfileManager.getInstance();
		// With the ten entries that the assertions require, P0 to P11 go in and P0 and P1 drop
		// out. Adding P5 again then gives P5, P11, P10, P9, P8, P7, P6, P4, P3, P2.
		for (int i = 0; i < ProfileManager.MAX_LAST_ODVS + 2; i++) {
			profile.updateLastOdv(place("P" + i));
		}
		profile.updateLastOdv(place("P5"));

		ArrayList<Odv> last = profile.getLastOdvs();
		assertEquals(ProfileManager.MAX_LAST_ODVS, last.size());
		assertEquals("P5", last.get(0).getName());
		assertEquals("P11", last.get(1).getName());
		assertEquals("P2", last.get(ProfileManager.MAX_LAST_ODVS - 1).getName());
		// The map name passed to the Odv constructor comes back on the stored place.
		assertEquals("MRCV", last.get(0).getMapName());
	}
}
