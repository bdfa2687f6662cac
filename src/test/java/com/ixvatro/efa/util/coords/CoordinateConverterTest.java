package com.ixvatro.efa.util.coords;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinateConverterTest {

	/**
	 * GPS fixes and GPX points become map points and back; the app's initial map point is
	 * Munich.
	 */
	@Test
	public void mrcvIsTheMercatorOfTheAppsRegion() {
		double[] munich = CoordinateConverter.toWGS84(1292587, 5870650, "MRCV");
		assertEquals(48.135, munich[0], 0.001);
		assertEquals(11.612, munich[1], 0.001);

		double[] xy = CoordinateConverter.fromWGS84(48.2, 11.5, "MRCV");
		double[] back = CoordinateConverter.toWGS84(xy[0], xy[1], "MRCV");
		assertEquals(48.2, back[0], 1e-9);
		assertEquals(11.5, back[1], 1e-9);
	}
}
