package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

/**
 * A place the user keeps under a label of their own.
 */
public class FavoriteOdv extends Odv {

	private static final long serialVersionUID = 1L;

	private String label = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
