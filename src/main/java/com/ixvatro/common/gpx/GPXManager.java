package com.ixvatro.common.gpx;

import android.content.Context;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.exception.GPXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Entry point for reading stored GPX files. Parsing goes through GPXFileParser, so its static
 * MAX_NUMBEROF_TRACKPOINTS applies here as well.
 */
public class GPXManager {

	/**
	 * The context is taken for the callers' sake; reading a stream needs none.
	 */
	public GPXManager(Context context) {
	}

	/**
	 * Reads the stream to its end, closes it and parses it with no area limit.
	 *
	 * @param filename stored in every GPX read (GPX.setFilename); null when the caller has none.
	 */
	public List<GPX> importGPXFile(InputStream in, String filename) throws GPXException {
		byte[] data;
		try (InputStream stream = in) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = stream.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			data = buffer.toByteArray();
		} catch (IOException e) {
			throw new GPXException(1, "The GPX file could not be read: " + e.getMessage());
		}

		GPXFileParser parser = new GPXFileParser(false, null);
		parser.parseGPX(data);
		List<GPX> gpxList = parser.getGPXList();
		for (GPX gpx : gpxList) {
			gpx.setFilename(filename);
		}
		return gpxList;
	}
}
