package com.ixvatro.efa.ui.views.disruption;

import com.ixvatro.efa.basic.Line;

/**
 * A line as a row of the line status list, with whether the user keeps it as a favourite
 * (favourites are listed first).
 */
public class LineStatus {

	private final Line line;
	private final boolean favorite;

	public LineStatus(Line line, boolean favorite) {
		this.line = line;
		this.favorite = favorite;
	}

	public Line getLine() {
		return line;
	}

	public boolean isFavorite() {
		return favorite;
	}
}
