package com.ixvatro.efa.http.elevation;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The elevation profile of a trip or route: figures in metres (percent for the steepest
 * gradients), the server paths of the profile image and its y axis, and, once loaded, the two
 * images. Every figure is -1 while unknown.
 * <p>
 * The figures also travel as trip attributes: {@link #toAttributes()} writes them under the keys
 * below and {@link #fillFromAttributes(Map)} reads them back, so a trip that was stored or came
 * with these attributes from the server still shows its elevation.
 */
public class ElevationData implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String KEY_ELEVATION_URL = "ElevationUrl";
	public static final String KEY_Y_AXIS_IMAGE = "ElevationYAxisImage";
	public static final String KEY_LENGTH = "ElevationLength";
	public static final String KEY_MIN_HEIGHT = "ElevationMinHeight";
	public static final String KEY_MAX_HEIGHT = "ElevationMaxHeight";
	public static final String KEY_ORIG_HEIGHT = "ElevationOrigHeight";
	public static final String KEY_DEST_HEIGHT = "ElevationDestHeight";
	public static final String KEY_TOTAL_UPWARD = "ElevationTotalUp";
	public static final String KEY_TOTAL_DOWNWARD = "ElevationTotalDown";
	public static final String KEY_TOTAL_INCLINE = "ElevationTotalIncline";
	public static final String KEY_TOTAL_DECLINE = "ElevationTotalDecline";
	public static final String KEY_MAX_INCLINE = "ElevationMaxIncline";
	public static final String KEY_MAX_DECLINE = "ElevationMaxDecline";

	private String elevationUrl = null;
	private String ddYAxisImage = null;
	// Images are files of their own next to a stored trip, so they are not serialized.
	private transient Bitmap elevationImage = null;
	private transient Bitmap elevationAxis = null;
	private double length = -1;
	private double minHeightMeters = -1;
	private double maxHeightMeters = -1;
	private double origHeightMeter = -1;
	private double destHeightMeter = -1;
	private double totalUpwardMeters = -1;
	private double totalDownwardMeters = -1;
	private double totalInclineMeter = -1;
	private double totalDeclineMeters = -1;
	private double maxInclinePercent = -1;
	private double maxDeclinePercent = -1;

	/**
	 * The known values under the keys of this class; unknown ones (null paths, -1 figures) are
	 * left out.
	 */
	public HashMap<String, String> toAttributes() {
		HashMap<String, String> attributes = new HashMap<String, String>();
		if (elevationUrl != null) {
			attributes.put(KEY_ELEVATION_URL, elevationUrl);
		}
		if (ddYAxisImage != null) {
			attributes.put(KEY_Y_AXIS_IMAGE, ddYAxisImage);
		}
		put(attributes, KEY_LENGTH, length);
		put(attributes, KEY_MIN_HEIGHT, minHeightMeters);
		put(attributes, KEY_MAX_HEIGHT, maxHeightMeters);
		put(attributes, KEY_ORIG_HEIGHT, origHeightMeter);
		put(attributes, KEY_DEST_HEIGHT, destHeightMeter);
		put(attributes, KEY_TOTAL_UPWARD, totalUpwardMeters);
		put(attributes, KEY_TOTAL_DOWNWARD, totalDownwardMeters);
		put(attributes, KEY_TOTAL_INCLINE, totalInclineMeter);
		put(attributes, KEY_TOTAL_DECLINE, totalDeclineMeters);
		put(attributes, KEY_MAX_INCLINE, maxInclinePercent);
		put(attributes, KEY_MAX_DECLINE, maxDeclinePercent);
		return attributes;
	}

	private static void put(HashMap<String, String> attributes, String key, double value) {
		if (value != -1) {
			attributes.put(key, Double.toString(value));
		}
	}

	/**
	 * Sets every value found under the keys of this class. Trips without attributes (net path
	 * trips) pass null, which leaves everything unknown.
	 */
	public void fillFromAttributes(Map<String, String> attributes) {
		if (attributes == null) {
			return;
		}
		if (attributes.containsKey(KEY_ELEVATION_URL)) {
			elevationUrl = attributes.get(KEY_ELEVATION_URL);
		}
		if (attributes.containsKey(KEY_Y_AXIS_IMAGE)) {
			ddYAxisImage = attributes.get(KEY_Y_AXIS_IMAGE);
		}
		length = get(attributes, KEY_LENGTH, length);
		minHeightMeters = get(attributes, KEY_MIN_HEIGHT, minHeightMeters);
		maxHeightMeters = get(attributes, KEY_MAX_HEIGHT, maxHeightMeters);
		origHeightMeter = get(attributes, KEY_ORIG_HEIGHT, origHeightMeter);
		destHeightMeter = get(attributes, KEY_DEST_HEIGHT, destHeightMeter);
		totalUpwardMeters = get(attributes, KEY_TOTAL_UPWARD, totalUpwardMeters);
		totalDownwardMeters = get(attributes, KEY_TOTAL_DOWNWARD, totalDownwardMeters);
		totalInclineMeter = get(attributes, KEY_TOTAL_INCLINE, totalInclineMeter);
		totalDeclineMeters = get(attributes, KEY_TOTAL_DECLINE, totalDeclineMeters);
		maxInclinePercent = get(attributes, KEY_MAX_INCLINE, maxInclinePercent);
		maxDeclinePercent = get(attributes, KEY_MAX_DECLINE, maxDeclinePercent);
	}

	private static double get(Map<String, String> attributes, String key, double current) {
		String value = attributes.get(key);
		// A figure that is not a number (an empty element, say) is unknown, as a missing one.
		try {
			return value == null ? current : Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return current;
		}
	}

	/**
	 * Server path of the profile's y axis image, relative to the images base URL.
	 */
	public String getDdYAxisImage() {
		return ddYAxisImage;
	}

	public double getDestHeightMeter() {
		return destHeightMeter;
	}

	public Bitmap getElevationAxis() {
		return elevationAxis;
	}

	public void setElevationAxis(Bitmap elevationAxis) {
		this.elevationAxis = elevationAxis;
	}

	public Bitmap getElevationImage() {
		return elevationImage;
	}

	public void setElevationImage(Bitmap elevationImage) {
		this.elevationImage = elevationImage;
	}

	/**
	 * Server path of the profile image, relative to the images base URL.
	 */
	public String getElevationUrl() {
		return elevationUrl;
	}

	/**
	 * Length of the profile in metres; the profile image spans it from left to right.
	 */
	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public double getMaxDeclinePercent() {
		return maxDeclinePercent;
	}

	public double getMaxHeightMeters() {
		return maxHeightMeters;
	}

	public double getMaxInclinePercent() {
		return maxInclinePercent;
	}

	public double getMinHeightMeters() {
		return minHeightMeters;
	}

	public double getOrigHeightMeter() {
		return origHeightMeter;
	}

	public double getTotalDeclineMeters() {
		return totalDeclineMeters;
	}

	public double getTotalDownwardMeters() {
		return totalDownwardMeters;
	}

	public double getTotalInclineMeter() {
		return totalInclineMeter;
	}

	public double getTotalUpwardMeters() {
		return totalUpwardMeters;
	}
}
