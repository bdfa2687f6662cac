/*
 * Holds a label and URL, both fixed by the constructor since there are no setters, serializable
 * along with the note.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A labelled reference link of a note.
 */
public class Link implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;
	private String url;

	public Link(String label, String url) {
		this.label = label;
		this.url = url;
	}

	public String getLabel() {
		return label;
	}

	public String getUrl() {
		return url;
	}
}
