package com.ixvatro.common.gpx;

import android.graphics.RectF;
import android.util.Xml;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.gpx.exception.GPXException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads GPX 1.0 and 1.1 data with the platform's pull parser. Tracks (trk) and routes (rte) become
 * GPXTracks; loose waypoints (wpt), metadata and unknown elements are skipped, whatever their
 * namespace. Each parsed gpx element is added to the list returned by getGPXList.
 */
public class GPXFileParser {

	/**
	 * The most track and route points one parse may hold. It is static so that an app can set it
	 * once for every parser; the default sets no limit.
	 */
	public static int MAX_NUMBEROF_TRACKPOINTS = Integer.MAX_VALUE;

	private boolean strict;
	private RectF acceptedBounds;
	private ArrayList<GPX> gpxList = new ArrayList<GPX>();

	/**
	 * @param strict true makes a point with a missing or malformed coordinate or elevation fail the
	 *               parse (code 1); false skips the point (or just its elevation), as files from
	 *               other apps are not always clean.
	 * @param acceptedBounds the area every point has to lie in for isGPXTrackInBoundingBox, with
	 *               left/right as longitudes and top/bottom as latitudes (top &lt; bottom, as RectF
	 *               wants), or null for anywhere.
	 */
	public GPXFileParser(boolean strict, RectF acceptedBounds) {
		this.strict = strict;
		this.acceptedBounds = acceptedBounds;
	}

	public void parseGPX(byte[] data) throws GPXException {
		int pointCount = 0;
		GPX gpx = null;
		GPXTrack track = null;
		int trackDepth = -1;
		GPXTrackSegment segment = null;
		GPXWaypoint point = null;
		boolean inPoint = false;

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new ByteArrayInputStream(data), null);

			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("gpx".equals(name)) {
						gpx = new GPX();
					} else if (gpx != null && ("trk".equals(name) || "rte".equals(name))) {
						track = new GPXTrack();
						trackDepth = parser.getDepth();
						// A route has no segments of its own, so its points go into a single one.
						if ("rte".equals(name)) {
							segment = new GPXTrackSegment();
							track.addTrackSegment(segment);
						}
					} else if (track != null && "trkseg".equals(name)) {
						segment = new GPXTrackSegment();
						track.addTrackSegment(segment);
					} else if (segment != null && ("trkpt".equals(name) || "rtept".equals(name))) {
						// Counted before the point is read, so an oversized file stops early.
						if (++pointCount > MAX_NUMBEROF_TRACKPOINTS) {
							throw new GPXException(3, "The GPX data holds more than " + MAX_NUMBEROF_TRACKPOINTS + " track points.");
						}
						inPoint = true;
						point = readPoint(parser);
					} else if (inPoint && point != null && "ele".equals(name)) {
						readElevation(parser, point);
					} else if (track != null && !inPoint && "name".equals(name) && parser.getDepth() == trackDepth + 1) {
						track.setName(parser.nextText().trim());
					}
				} else if (event == XmlPullParser.END_TAG) {
					String name = parser.getName();
					if ("gpx".equals(name) && gpx != null) {
						gpxList.add(gpx);
						gpx = null;
					} else if (track != null && ("trk".equals(name) || "rte".equals(name))) {
						gpx.addTrack(track);
						track = null;
						segment = null;
					} else if ("trkseg".equals(name)) {
						segment = null;
					} else if (inPoint && ("trkpt".equals(name) || "rtept".equals(name))) {
						if (point != null) {
							segment.addTrackPoint(point);
						}
						point = null;
						inPoint = false;
					}
				}
			}
		} catch (XmlPullParserException e) {
			throw new GPXException(1, "The GPX data is not readable XML: " + e.getMessage());
		} catch (IOException e) {
			throw new GPXException(1, "The GPX data could not be read: " + e.getMessage());
		}
	}

	private GPXWaypoint readPoint(XmlPullParser parser) throws GPXException {
		try {
			double lat = Double.parseDouble(parser.getAttributeValue(null, "lat").trim());
			double lon = Double.parseDouble(parser.getAttributeValue(null, "lon").trim());
			return new GPXWaypoint(lat, lon);
		} catch (RuntimeException e) {
			// a missing attribute (null) or a malformed number
			if (strict) {
				throw new GPXException(1, "Point without valid lat/lon in line " + parser.getLineNumber() + ".");
			}
			return null;
		}
	}

	private void readElevation(XmlPullParser parser, GPXWaypoint point) throws GPXException, XmlPullParserException, IOException {
		String text = parser.nextText().trim();
		try {
			point.setAltitude(Double.parseDouble(text));
		} catch (NumberFormatException e) {
			if (strict) {
				throw new GPXException(1, "Malformed elevation \"" + text + "\" in line " + parser.getLineNumber() + ".");
			}
		}
	}

	/**
	 * The GPX documents parsed so far, in parse order.
	 */
	public List<GPX> getGPXList() {
		return gpxList;
	}

	/**
	 * True when no bounds were given or every point of every parsed track lies inside them (edges
	 * included). A file without points counts as inside.
	 */
	public boolean isGPXTrackInBoundingBox() {
		if (acceptedBounds == null) {
			return true;
		}
		for (GPX gpx : gpxList) {
			for (GPXTrack track : gpx.getTracks()) {
				for (GPXTrackSegment segment : track.getTrackSegments()) {
					for (GPXWaypoint wp : segment.getTrackPoints()) {
						if (wp.getLongitude() < acceptedBounds.left || wp.getLongitude() > acceptedBounds.right
								|| wp.getLatitude() < acceptedBounds.top || wp.getLatitude() > acceptedBounds.bottom) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
}
