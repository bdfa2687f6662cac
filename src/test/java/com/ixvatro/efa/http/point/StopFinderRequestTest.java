package com.ixvatro.efa.http.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.EfaTestSetup;
import com.ixvatro.efa.basic.Odv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StopFinderRequestTest {

	@Before
	public void setUp() {
		EfaTestSetup.start();
	}

	@Test
	public void nameSearchGivesMatchingPlacesBestFirst() throws Exception {
		ArrayList<Odv> matches = byName("platz");

		assertFalse(matches.isEmpty());
		for (int i = 0; i < matches.size(); i++) {
			assertTrue(matches.get(i).getName().toLowerCase().contains("platz"));
			assertTrue(matches.get(i).hasValidCoordinates());
			if (i > 0) {
				// Equal qualities may sit side by side; only a rise fails.
				assertTrue(matches.get(i - 1).getMatchQuality() >= matches.get(i).getMatchQuality());
			}
		}
	}

	@Test
	public void coordinateSearchGivesTheNearestPlace() throws Exception {
		Odv place = byName("Odeonsplatz").get(0);

		Latch latch = new Latch();
		// The offset of 40 east and 30 south is 50 map units in a straight line (3-4-5), close
		// enough that Odeonsplatz must still be the only place found.
		StopFinderRequest request = new StopFinderRequest(place.getCoordX() + 40, place.getCoordY() - 30, 0, "MRCV", true, latch);
		ArrayList<Odv> found = latch.run(request);

		assertEquals(1, found.size());
		assertEquals(place.getID(), found.get(0).getID());
		assertEquals("Odeonsplatz", found.get(0).getName());
	}

	private static ArrayList<Odv> byName(String name) throws InterruptedException {
		Latch latch = new Latch();
		return latch.run(new StopFinderRequest(name, latch));
	}

	/**
	 * One latch per request, because a CountDownLatch of 1 cannot be reset.
	 */
	private static class Latch implements IHttpListener {

		private final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Written by whichever thread calls the listener and read on the test thread after await.
		 */
		private volatile boolean received;

		ArrayList<Odv> run(StopFinderRequest request) throws InterruptedException {
			request.start();
			assertTrue(done.await(20, TimeUnit.SECONDS));
			assertTrue(received);
			return request.getPossibleMatches();
		}

		@Override
		public void onResponseReceived(HttpRequest sender) {
			received = true;
			done.countDown();
		}

		@Override
		public void onAborted(HttpRequest sender) {
			done.countDown();
		}

		@Override
		public void onContentUpdate(HttpRequest sender) {
		}
	}
}
