/*
 * Tests the GPX code. GPXFileParser reads bytes into GPX objects, a track converts to a Route and
 * a GPX to Trips, the parser checks points against an accepted area, and GPXFileWriter output
 * reads back through GPXManager. FILE is the shared input, with 3 track points and 2 route points
 * plus metadata, a loose waypoint and an extension the reader must skip. STEP is the expected
 * length of 0.01 degrees of latitude. One test lowers the parser's static point limit, so @After
 * restores it.
 */
package com.ixvatro.common.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.RectF;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.util.coords.CoordinateConverter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/**
 * Reading GPX files into tracks and trips, the point limit, the accepted area and the writer.
 */
@RunWith(RobolectricTestRunner.class)
public class GPXTest {

	// 0.01 degrees of latitude on the converter's sphere
	private static final double STEP = CoordinateConverter.EARTH_RADIUS * Math.toRadians(0.01);

	// A track of two segments along the meridian 11.5 (3 points, 2 steps of 0.01 degrees), a route
	// of 2 points, and things the reader has to pass over.
	private static final String FILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:x=\"urn:x\">"
			+ "<metadata><name>meta</name></metadata>"
			+ "<wpt lat=\"1\" lon=\"1\"><ele>9</ele><name>loose</name></wpt>"
			+ "<trk><name>Isar</name><x:ext><x:name>no</x:name></x:ext>"
			+ "<trkseg><trkpt lat=\"48.00\" lon=\"11.5\"><ele>510.5</ele><name>p</name></trkpt>"
			+ "<trkpt lat=\"48.01\" lon=\"11.5\"/></trkseg>"
			+ "<trkseg><trkpt lat=\"48.02\" lon=\"11.5\"><ele>530</ele></trkpt></trkseg></trk>"
			+ "<rte><name>Loop</name><rtept lat=\"48.1\" lon=\"11.6\"/><rtept lat=\"48.11\" lon=\"11.6\"/></rte>"
			+ "</gpx>";

	/**
	 * MAX_NUMBEROF_TRACKPOINTS is static and shared by every parser. Without this reset, the limit
	 * of 4 set in one test would make any later parse of FILE fail.
	 */
	@After
	public void resetLimit() {
		GPXFileParser.MAX_NUMBEROF_TRACKPOINTS = Integer.MAX_VALUE;
	}

	/**
	 * A null bounds argument means no area is checked; with null, isGPXTrackInBoundingBox returns
	 * true.
	 */
	private static GPXFileParser parse(String gpx, RectF bounds) throws GPXException {
		GPXFileParser parser = new GPXFileParser(false, bounds);
		parser.parseGPX(gpx.getBytes(StandardCharsets.UTF_8));
		return parser;
	}

	@Test
	public void fileBecomesTracksAndTrips() throws Exception {
		// The file gives one GPX. Its trk and its rte each become a GPXTrack, hence 2 tracks,
		// while the metadata, wpt and extension add none.
		List<GPX> gpxList = parse(FILE, null).getGPXList();
		assertEquals(1, gpxList.size());
		List<GPXTrack> tracks = gpxList.get(0).getTracks();
		assertEquals(2, tracks.size());
		GPXTrack track = tracks.get(0);
		// The name is "Isar", not the extension's x:name "no", so names nested inside
		// foreign-namespace elements are not taken.
		assertEquals("Isar", track.getName());
		assertEquals(2, track.getTrackSegments().size());
		List<GPXWaypoint> first = track.getTrackSegments().get(0).getTrackPoints();
		assertEquals(510.5, first.get(0).getAltitude(), 0);
		// A point without an ele element gets NaN, not 0.
		assertTrue(Double.isNaN(first.get(1).getAltitude()));
		assertEquals("Loop", tracks.get(1).getName());

		// toRoute joins both segments into one route: 2 + 1 = 3 points.
		Route route = track.toRoute("MRCV");
		assertEquals(3, route.getNumRoutePoints());
		double[] start = CoordinateConverter.fromWGS84(48.0, 11.5, "MRCV");
		assertEquals(start[0], route.getPoint(0).x, 1e-6);
		assertEquals(start[1], route.getPoint(0).y, 1e-6);
		// Latitude 48.00 to 48.02 along one meridian is two steps of 0.01 degrees, so the length
		// is 2 × STEP within 0.01 map units.
		assertEquals(2 * STEP, route.estimateLength(), 0.01);

		// toTrips runs under a config with Map_Name "MRCV". The previous AppConfig is put back in
		// finally, even if toTrips throws.
		AppConfig previous = AppConfig.getInstance();
		AppConfig config = new AppConfig();
		config.Map_Name = "MRCV";
		AppConfig.init(config);
		List<Trip> trips;
		try {
			trips = gpxList.get(0).toTrips();
		} finally {
			AppConfig.init(previous);
		}
		// One trip per track. The first trip's origin and destination are the first and last route
		// points.
		assertEquals(2, trips.size());
		Trip trip = trips.get(0);
		assertEquals("Isar", trip.getLabel());
		PartialTrip leg = trip.getPartialTrip(0);
		assertEquals(3, leg.getRoute().getNumRoutePoints());
		assertEquals(start[0], trip.getOrigin().getCoordX(), 1e-6);
		assertEquals(start[1], trip.getOrigin().getCoordY(), 1e-6);
		assertEquals(route.getPoint(2).y, trip.getDestination().getCoordY(), 1e-6);
		assertEquals("", trip.getOrigin().getID());
		// The total length and the leg's distance both equal the route length, 2 × STEP. The
		// second trip, 48.1 to 48.11, is one STEP long.
		assertEquals(2 * STEP, trip.getTotalLength(), 0.01);
		assertEquals(2 * STEP, leg.getITDistance(), 0.01);
		assertEquals(STEP, trips.get(1).getTotalLength(), 0.01);
	}

	@Test
	public void tooManyPointsOrBrokenXmlIsRefused() {
		// FILE holds 5 points, 3 in the track and 2 in the route, against a limit of 4, so parsing
		// must throw error code 3.
		GPXFileParser.MAX_NUMBEROF_TRACKPOINTS = 4;
		try {
			parse(FILE, null);
			fail("5 points passed a limit of 4");
		} catch (GPXException e) {
			assertEquals(3, e.getErrorCode());
		}
		try {
			// Truncated XML must throw with error code 1, not fall through to the point limit.
			parse("<gpx><trk><trkseg><trkpt lat=\"1\"", null);
			fail("broken XML passed");
		} catch (GPXException e) {
			assertEquals(1, e.getErrorCode());
		}
	}

	/**
	 * Every point, route points included, must lie inside the RectF: left and right are
	 * longitudes, top and bottom latitudes. One point outside fails the whole file.
	 */
	@Test
	public void everyPointMustLieInTheAcceptedArea() throws Exception {
		// left/right are longitudes, top/bottom latitudes
		assertTrue(parse(FILE, new RectF(11.4f, 47.9f, 11.7f, 48.2f)).isGPXTrackInBoundingBox());
		// The upper latitude 48.105 excludes the route point at 48.11.
		assertFalse(parse(FILE, new RectF(11.4f, 47.9f, 11.7f, 48.105f)).isGPXTrackInBoundingBox());
		// The left edge 11.55 excludes the track at longitude 11.5.
		assertFalse(parse(FILE, new RectF(11.55f, 47.9f, 11.7f, 48.2f)).isGPXTrackInBoundingBox());
		assertTrue(parse(FILE, null).isGPXTrackInBoundingBox());
	}

	@Test
	public void writtenFileReadsBack() throws Exception {
		GPXTrackSegment segment = new GPXTrackSegment();
		// Seven decimal places must survive writing and reading back, so the writer must not round
		// coordinates.
		GPXWaypoint high = new GPXWaypoint(48.1234567, 11.0000001);
		high.setAltitude(519.25);
		segment.addTrackPoint(high);
		// -0.00001 must be written in plain notation as "-0.00001"; Double.toString would give
		// "-1.0E-5", which the text check rejects.
		segment.addTrackPoint(new GPXWaypoint(-0.00001, 11.5));
		GPXTrack track = new GPXTrack();
		// The < and & in the name must be escaped in the XML, or the file would not read back with
		// the same name.
		track.setName("Ride <1> & back");
		track.addTrackSegment(segment);
		GPX gpx = new GPX();
		gpx.addTrack(track);
		File file = File.createTempFile("track", ".gpx");

		Locale locale = Locale.getDefault();
		// Germany's locale writes a decimal comma, so writing under it checks that coordinates
		// keep a dot. The old default is restored in finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertTrue(new GPXFileWriter().writeToFile(gpx, file));
		} finally {
			Locale.setDefault(locale);
		}
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("version=\"1.1\"") && text.contains("lat=\"48.1234567\"") && text.contains("lat=\"-0.00001\""));

		List<GPX> back = new GPXManager(null).importGPXFile(new FileInputStream(file), "track");
		GPXTrack read = back.get(0).getTracks().get(0);
		assertEquals("Ride <1> & back", read.getName());
		List<GPXWaypoint> points = read.getTrackSegments().get(0).getTrackPoints();
		assertEquals(2, points.size());
		assertEquals(48.1234567, points.get(0).getLatitude(), 0);
		assertEquals(11.0000001, points.get(0).getLongitude(), 0);
		assertEquals(519.25, points.get(0).getAltitude(), 0);
		assertEquals(-0.00001, points.get(1).getLatitude(), 0);
		// The second point never had an altitude set, and it reads back as NaN.
		assertTrue(Double.isNaN(points.get(1).getAltitude()));
	}
}
