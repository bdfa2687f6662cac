package com.ixvatro.efa.basic.outdooractive;

/**
 * A region of the tour portal. Stored as JSON in the app preferences, so the field names are
 * part of the stored form.
 */
public class Region {

	private String id;
	private String title;

	public Region() {
	}

	public Region(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
