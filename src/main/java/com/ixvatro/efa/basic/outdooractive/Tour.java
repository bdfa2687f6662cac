package com.ixvatro.efa.basic.outdooractive;

import com.ixvatro.common.gpx.basic.GPXTrack;

import java.util.ArrayList;

/**
 * A tour of the tour portal. Texts are "" when the portal gives none; length (metres), duration
 * (minutes), ascent and descent (metres) are -1 when unknown; difficulty runs from 1 (easy) to 3.
 * Tours are equal only to themselves, so a list can hold an empty tour as its "load more" entry.
 */
public class Tour {

	private String id = "";
	private String title = "";
	private double length = -1;
	private int duration = -1;
	private int ascent = -1;
	private int descent = -1;
	private int difficulty = -1;
	private String sourceName = "";
	private String sourceUrl = "";
	private String sourceLogoImageId = "";
	private String primaryImageId = "";
	private String elevationProfileImageId = "";
	private String categoryName = "";
	private String shortText = "";
	private String additionalText = "";
	private String author = "";
	private ArrayList<TourImage> images = new ArrayList<TourImage>();
	private GPXTrack gpxTrack = new GPXTrack();

	/**
	 * Further description as HTML.
	 */
	public String getAdditionalText() {
		return additionalText;
	}

	public int getAscent() {
		return ascent;
	}

	public String getAuthor() {
		return author;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public int getDescent() {
		return descent;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public int getDuration() {
		return duration;
	}

	public String getElevationProfileImageId() {
		return elevationProfileImageId;
	}

	/**
	 * The tour's track, in WGS84 as the portal gives it (empty until the details are loaded).
	 */
	public GPXTrack getGpxTrack() {
		return gpxTrack;
	}

	public void setGpxTrack(GPXTrack gpxTrack) {
		this.gpxTrack = gpxTrack;
	}

	/**
	 * The portal's id of the tour, which the details request names.
	 */
	public String getId() {
		return id;
	}

	/**
	 * The live list of pictures.
	 */
	public ArrayList<TourImage> getImages() {
		return images;
	}

	public double getLength() {
		return length;
	}

	public String getPrimaryImageId() {
		return primaryImageId;
	}

	public String getShortText() {
		return shortText;
	}

	public String getSourceLogoImageId() {
		return sourceLogoImageId;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public String getTitle() {
		return title;
	}
}
