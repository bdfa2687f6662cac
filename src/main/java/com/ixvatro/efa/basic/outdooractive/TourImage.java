package com.ixvatro.efa.basic.outdooractive;

/**
 * A picture of a tour with its credits. Texts are "" when the portal gives none.
 */
public class TourImage {

	private String imageId = "";
	private String author = "";
	private String license = "";
	private String sourceName = "";

	public String getAuthor() {
		return author;
	}

	/**
	 * The portal's image id, which image URLs are built from.
	 */
	public String getImageId() {
		return imageId;
	}

	public String getLicense() {
		return license;
	}

	public String getSourceName() {
		return sourceName;
	}
}
