package com.ixvatro.efa.profile;

/**
 * A connection the user keeps under a label of their own.
 */
public class FavoriteConnection extends Connection {

	private static final long serialVersionUID = 1L;

	private String label = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
