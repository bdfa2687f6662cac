package com.ixvatro.efa.sharing.trips;

import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.efa.basic.Trip;

import java.util.List;

/**
 * Shares trips as a text, through the app that the provider stands for.
 */
public interface ShareableTripProvider extends ShareableContentProvider {

	/**
	 * The trips that share() sends; the first one gives the header.
	 */
	void setTrips(List<Trip> trips);
}
