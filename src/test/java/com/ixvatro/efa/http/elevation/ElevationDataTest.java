package com.ixvatro.efa.http.elevation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ElevationDataTest {

	/**
	 * A saved trip keeps its elevation as trip attributes, and the trip card reads it back; a
	 * net path trip has no attributes at all, and an empty figure is unknown.
	 */
	@Test
	public void attributesRoundTrip() {
		HashMap<String, String> given = new HashMap<String, String>();
		given.put(ElevationData.KEY_ELEVATION_URL, "/elev/7.png");
		given.put(ElevationData.KEY_TOTAL_UPWARD, "230");
		given.put(ElevationData.KEY_MAX_INCLINE, "7.5");
		given.put(ElevationData.KEY_TOTAL_DOWNWARD, "");
		ElevationData data = new ElevationData();
		data.fillFromAttributes(given);
		data.setLength(12345);

		ElevationData read = new ElevationData();
		read.fillFromAttributes(data.toAttributes());
		assertEquals("/elev/7.png", read.getElevationUrl());
		assertEquals(12345, read.getLength(), 0);
		assertEquals(230, read.getTotalUpwardMeters(), 0);
		assertEquals(7.5, read.getMaxInclinePercent(), 0);
		assertEquals(-1, read.getTotalDownwardMeters(), 0);

		ElevationData none = new ElevationData();
		none.fillFromAttributes(null);
		assertEquals(-1, none.getTotalUpwardMeters(), 0);
	}
}
