package com.ixvatro.common.hermes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.util.TwoReturnValues;
import com.ixvatro.efa.util.coords.CoordinateConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;

/**
 * The measure the ride companion reports: the distance from the position to the route; and what
 * it says.
 */
@RunWith(RobolectricTestRunner.class)
public class HERMESServiceTest {

	private static RoutePoint point(double lat, double lon) {
		double[] xy = CoordinateConverter.fromWGS84(lat, lon, "MRCV");
		return new RoutePoint(xy[0], xy[1]);
	}

	/** Beside a segment it is the distance across to it; past the route's end, to the end. */
	@Test
	public void distanceToRouteIsToTheNearestPointOfAnySegment() {
		// North for 810 m, then east for 740 m.
		List<RoutePoint> route = Arrays.asList(point(48.1427, 11.58), point(48.15, 11.58), point(48.15, 11.59));

		RoutePoint beside = point(48.146, 11.581084);
		TwoReturnValues<Integer, RoutePoint> closest = HERMESService.closestPointOnRoute(route, "MRCV", beside.x, beside.y);
		assertEquals(0, (int) closest.firstValue);
		assertEquals(route.get(0).x, closest.secondValue.x, 1e-6);
		assertEquals(beside.y, closest.secondValue.y, 1e-6);
		assertEquals(80.5, CoordinateConverter.distance(beside.x, beside.y, closest.secondValue.x, closest.secondValue.y, "MRCV"), 0.1);

		// Nearer to the second segment than to the first.
		RoutePoint south = point(48.1495, 11.586);
		closest = HERMESService.closestPointOnRoute(route, "MRCV", south.x, south.y);
		assertEquals(1, (int) closest.firstValue);
		assertEquals(route.get(1).y, closest.secondValue.y, 1e-6);

		RoutePoint pastTheEnd = point(48.15, 11.595);
		closest = HERMESService.closestPointOnRoute(route, "MRCV", pastTheEnd.x, pastTheEnd.y);
		assertEquals(route.get(2), closest.secondValue);
	}

	/** A device whose speech engine fails to start gives no speech patterns: nothing is said. */
	@Test
	public void withoutSpeechPatternsTheCompanionSaysNothing() {
		TextToSpeechEngine engine = new TextToSpeechEngine(RuntimeEnvironment.getApplication(), "en", null);
		engine.onInit(TextToSpeech.ERROR);

		engine.speakNoCurrentLocation();

		assertEquals("", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}
}
