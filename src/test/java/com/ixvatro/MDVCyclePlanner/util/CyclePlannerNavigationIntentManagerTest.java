/*
 * Round-trip test for navigation links. CyclePlannerNavigationIntentManager writes an origin and a
 * destination into a Uri, and getOrigin and getDestination read them back. Equality with the
 * originals, plus the place name and stateless ID, shows nothing is lost.
 */
package com.ixvatro.MDVCyclePlanner.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CyclePlannerNavigationIntentManagerTest {

	/**
	 * Origin and destination written to a navigation link read back as they were, also a place
	 * without coordinates and names with separators in them.
	 */
	@Test
	public void odvsReadBackFromTheNavigationUri() {
		// A config with Map_Name "MRCV" is installed before any Odv is written, to match the map
		// the origin is made for.
		AppConfig config = new AppConfig();
		config.Map_Name = "MRCV";
		AppConfig.init(config);
		Odv origin = new Odv("MRCV");
		origin.setType("stop");
		origin.setID("1000001");
		// The semicolon and space in the name check that separators inside a value are encoded, so
		// the value is not split when read.
		origin.setName("Marienplatz; Süd");
		origin.setPlaceName("München");
		origin.setCoords(1288630, 6129832);
		origin.setStatelessID("de:09162:2");
		// The destination has no map name and no coordinates. It must read back equal, still
		// without valid coordinates.
		Odv destination = new Odv();
		destination.setType("street");
		destination.setName("Leopoldstraße 12");

		CyclePlannerNavigationIntentManager manager = new CyclePlannerNavigationIntentManager();
		Uri uri = manager.createNavigationUri("cycleplanner://navigation", origin, destination);

		Odv readOrigin = manager.getOrigin(uri);
		assertEquals(origin, readOrigin);
		assertEquals("München", readOrigin.getPlaceName());
		assertEquals("de:09162:2", readOrigin.getStatelessID());
		Odv readDestination = manager.getDestination(uri);
		assertEquals(destination, readDestination);
		assertFalse(readDestination.hasValidCoordinates());
	}
}
