package com.ixvatro.common.gpx;

import android.util.Xml;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Writes a GPX object as a GPX 1.1 file (UTF-8) that GPXFileParser and other apps can read.
 */
public class GPXFileWriter {

	private static final String NAMESPACE = "http://www.topografix.com/GPX/1/1";

	/**
	 * Returns false when the file cannot be written; a partly written file is left as it is.
	 */
	public boolean writeToFile(GPX gpx, File file) {
		try (OutputStream out = new FileOutputStream(file)) {
			write(gpx, out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void write(GPX gpx, OutputStream out) throws IOException {
		// GPX wants a plain decimal point and no exponent, whatever the device's locale is.
		DecimalFormat number = new DecimalFormat("0.########", new DecimalFormatSymbols(Locale.US));

		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(out, "UTF-8");
		xml.startDocument("UTF-8", null);
		xml.setPrefix("", NAMESPACE);
		xml.startTag(NAMESPACE, "gpx");
		xml.attribute(null, "version", "1.1");
		xml.attribute(null, "creator", "com.ixvatro.common.gpx");
		for (GPXTrack track : gpx.getTracks()) {
			xml.startTag(NAMESPACE, "trk");
			if (track.getName() != null) {
				xml.startTag(NAMESPACE, "name");
				xml.text(track.getName());
				xml.endTag(NAMESPACE, "name");
			}
			for (GPXTrackSegment segment : track.getTrackSegments()) {
				xml.startTag(NAMESPACE, "trkseg");
				for (GPXWaypoint wp : segment.getTrackPoints()) {
					xml.startTag(NAMESPACE, "trkpt");
					xml.attribute(null, "lat", number.format(wp.getLatitude()));
					xml.attribute(null, "lon", number.format(wp.getLongitude()));
					if (!Double.isNaN(wp.getAltitude())) {
						xml.startTag(NAMESPACE, "ele");
						xml.text(number.format(wp.getAltitude()));
						xml.endTag(NAMESPACE, "ele");
					}
					xml.endTag(NAMESPACE, "trkpt");
				}
				xml.endTag(NAMESPACE, "trkseg");
			}
			xml.endTag(NAMESPACE, "trk");
		}
		xml.endTag(NAMESPACE, "gpx");
		xml.endDocument();
	}
}
