package com.ixvatro.common.hermes;

/**
 * Receives the events of the HERMES ride companion.
 */
public interface HermesListener {

	/** The events; the values that come with each are named at the constant. */
	enum MessageHeaders {
		/** values[0]: a TwoReturnValues whose secondValue is the distance to the route in metres (Double). */
		CLOSEST_POINT_ON_ROUTE_CALCULATED,
		/** No position could be had. */
		NO_CURRENT_POSITION
	}

	void onSomethingHappened(MessageHeaders event, Object... values);
}
