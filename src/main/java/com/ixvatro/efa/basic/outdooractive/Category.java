package com.ixvatro.efa.basic.outdooractive;

/**
 * A tour category of the tour portal. Stored as JSON in the app preferences, so the field names
 * are part of the stored form.
 */
public class Category {

	private String id;
	private String name;

	public Category() {
	}

	public Category(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
