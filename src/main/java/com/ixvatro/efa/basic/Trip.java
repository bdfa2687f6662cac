package com.ixvatro.efa.basic;

import android.content.Context;
import android.text.TextUtils;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A trip from origin to destination, made of legs (partial trips). Lengths are in metres on the
 * ground and times in ms since the epoch. Route geometry is in the map coordinates of the legs'
 * routes (AppConfig.Map_Name; see {@link Route}).
 */
public class Trip implements Serializable {

	private static final long serialVersionUID = 1L;

	// Speeds for estimated durations, in km/h. Cycling matches the cycleSpeed=14 that every trip
	// request of the app sends.
	private static final double CYCLING_SPEED = 14.0;
	private static final double WALKING_SPEED = 4.5;
	private static final double DRIVING_SPEED = 50.0;
	private static final double PUBLIC_TRANSPORT_SPEED = 30.0;

	private ArrayList<PartialTrip> partialTrips = new ArrayList<PartialTrip>();
	private ArrayList<Integer> viaIndices = new ArrayList<Integer>();
	private ArrayList<Ticket> tickets = new ArrayList<Ticket>();
	private HashMap<String, String> genericAttributes = null;
	private ElevationData elevationData = null;
	private String label = null;
	private String tag = null;
	private double totalLength = 0;
	private String sessionId = null;
	private String requestId = null;
	private int resultIndex = 0;

	/**
	 * Estimated travel time in ms for a distance in metres with a means of transport: cycling
	 * (107) at 14 km/h, walking and footpaths (97 to 100) at 4.5 km/h, other individual transport
	 * at 50 km/h and public transport at 30 km/h.
	 */
	public static long estimateDuration(double metres, int mot) {
		double speed;
		if (mot == 107) {
			speed = CYCLING_SPEED;
		} else if (PartialTrip.isPublicTransport(mot)) {
			speed = PUBLIC_TRANSPORT_SPEED;
		} else if (mot <= 100) {
			speed = WALKING_SPEED;
		} else {
			speed = DRIVING_SPEED;
		}
		return Math.round(metres / (speed / 3.6) * 1000.0);
	}

	public void addPartialTrip(PartialTrip partialTrip) {
		partialTrips.add(partialTrip);
	}

	public void addTicket(Ticket ticket) {
		tickets.add(ticket);
	}

	/**
	 * Route length in metres per means of transport, summed over the legs' routes.
	 */
	public Map<Integer, Double> calculateMotRouteLengths() {
		HashMap<Integer, Double> lengths = new HashMap<Integer, Double>();
		for (PartialTrip pt : partialTrips) {
			Double sum = lengths.get(pt.getMot());
			lengths.put(pt.getMot(), (sum == null ? 0 : sum) + pt.getRoute().estimateLength());
		}
		return lengths;
	}

	/**
	 * True when the legs do not all use the same means of transport.
	 */
	public boolean containsDifferentMots() {
		for (PartialTrip pt : partialTrips) {
			if (pt.getMot() != partialTrips.get(0).getMot()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The point {@code metresAlong} metres along the trip's routes, in map coordinates; the first
	 * point for 0 or less and the last one beyond the end. Legs are walked in order, and the step
	 * from one leg's last point to the next leg's first point counts nothing, so the trip's end
	 * lies at {@link #getRouteLength()}. Null for a trip without route points.
	 */
	public RoutePoint findRoutePointFromLength(double metresAlong) {
		RoutePoint last = null;
		double remaining = metresAlong;
		for (PartialTrip pt : partialTrips) {
			Route route = pt.getRoute();
			for (int i = 0; i < route.getNumRoutePoints(); i++) {
				RoutePoint point = route.getPoint(i);
				if (i > 0) {
					double segment = route.segmentLength(i);
					if (remaining <= segment && segment > 0) {
						RoutePoint from = route.getPoint(i - 1);
						double f = remaining / segment;
						return new RoutePoint(from.x + (point.x - from.x) * f, from.y + (point.y - from.y) * f);
					}
					remaining -= segment;
				} else if (last == null && remaining <= 0) {
					return new RoutePoint(point.x, point.y);
				}
				last = point;
			}
		}
		return last == null ? null : new RoutePoint(last.x, last.y);
	}

	/**
	 * Destination of the last leg, null for a trip without legs.
	 */
	public Odv getDestination() {
		return partialTrips.isEmpty() ? null : partialTrips.get(partialTrips.size() - 1).getDestination();
	}

	/**
	 * Elevation data of the trip, when one has been set.
	 */
	public ElevationData getElevationData() {
		return elevationData;
	}

	public void setElevationData(ElevationData elevationData) {
		this.elevationData = elevationData;
	}

	/**
	 * Attributes of the whole trip (e.g. "TotalCO2Emission" and the elevation keys of
	 * ElevationData); null when the server sent none.
	 */
	public HashMap<String, String> getGenericAttributes() {
		return genericAttributes;
	}

	public void setGenericAttributes(HashMap<String, String> genericAttributes) {
		this.genericAttributes = genericAttributes;
	}

	/**
	 * Metres travelled by individual transport (walking, cycling, driving), from the legs'
	 * distances.
	 */
	public double getITDistance() {
		double distance = 0;
		for (PartialTrip pt : partialTrips) {
			if (PartialTrip.isIndividualTransport(pt.getMot())) {
				distance += pt.getITDistance();
			}
		}
		return distance;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Origin of the first leg, null for a trip without legs.
	 */
	public Odv getOrigin() {
		return partialTrips.isEmpty() ? null : partialTrips.get(0).getOrigin();
	}

	public PartialTrip getPartialTrip(int index) {
		return partialTrips.get(index);
	}

	public int getPartialTripCount() {
		return partialTrips.size();
	}

	/**
	 * The live list of legs.
	 */
	public ArrayList<PartialTrip> getPartialTrips() {
		return partialTrips;
	}

	/**
	 * Arrival at the destination, realtime when known (see PartialTrip.getArrivalStamp); 0 for a
	 * trip without legs.
	 */
	public long getRealtimeArrivalStamp() {
		return partialTrips.isEmpty() ? 0 : partialTrips.get(partialTrips.size() - 1).getArrivalStamp();
	}

	/**
	 * Departure at the origin, realtime when known; 0 for a trip without legs.
	 */
	public long getRealtimeDepartureStamp() {
		return partialTrips.isEmpty() ? 0 : partialTrips.get(0).getDepartureStamp();
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * Position of the trip in the server's answer, which follow-up commands on the session name.
	 */
	public int getResultIndex() {
		return resultIndex;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}

	/**
	 * Length in metres of all legs' routes.
	 */
	public double getRouteLength() {
		double length = 0;
		for (PartialTrip pt : partialTrips) {
			length += pt.getRoute().estimateLength();
		}
		return length;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * The tag of the trip category that asked for the trip.
	 */
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public ArrayList<Ticket> getTickets() {
		return tickets;
	}

	/**
	 * Total length in metres as the server gave it; 0 when it gave none.
	 */
	public double getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(double totalLength) {
		this.totalLength = totalLength;
	}

	/**
	 * Indices of the legs whose origin is a via, ascending (the live list).
	 */
	public ArrayList<Integer> getViaIndices() {
		return viaIndices;
	}

	/**
	 * A trip ridden by bicycle without public transport: some leg is a bicycle leg (107) and all
	 * legs are individual transport or footpaths.
	 */
	public boolean isCycleTrip() {
		boolean cycling = false;
		for (PartialTrip pt : partialTrips) {
			if (PartialTrip.isPublicTransport(pt.getMot())) {
				return false;
			}
			cycling |= pt.getMot() == 107;
		}
		return cycling;
	}

	/**
	 * True when no leg uses public transport.
	 */
	public boolean isIndividualTransportTrip() {
		for (PartialTrip pt : partialTrips) {
			if (PartialTrip.isPublicTransport(pt.getMot())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when at least one leg uses public transport.
	 */
	public boolean isPartialPublicTransport() {
		return !isIndividualTransportTrip();
	}

	/**
	 * The trip as the HTML body of a mail: for the first trip of a mail a heading with origin and
	 * destination, then date, times and duration, then every event (connecting footpaths left
	 * out) with its time, action, place, turns and line.
	 */
	public String toHTML(Context context, boolean isFirst) {
		StringBuilder html = new StringBuilder();
		if (isFirst) {
			html.append("<b>").append(TextUtils.htmlEncode(getOrigin().getFullName())).append(" - ")
					.append(TextUtils.htmlEncode(getDestination().getFullName())).append("</b><br/>");
		}
		long departure = getRealtimeDepartureStamp();
		long arrival = getRealtimeArrivalStamp();
		html.append(DateTimeHelper.getDateString(departure, null)).append(", ")
				.append(DateTimeHelper.getTimeString(departure, "HH:mm")).append(" - ")
				.append(DateTimeHelper.getTimeString(arrival, "HH:mm")).append(" (")
				.append(DateTimeHelper.getDurationString(departure, arrival, false)).append(")<br/><br/>");

		for (TripEvent event : TripEvent.generateFromTrip(this, false)) {
			if (event.getMot() == 99) {
				continue;
			}
			if (event.getTime() != -1) {
				html.append(DateTimeHelper.getTimeString(event.getPlannedTime(), "HH:mm")).append(" ");
			}
			html.append("<b>").append(TextUtils.htmlEncode(I18n.getTripAction(event.getAction()))).append("</b>");
			if (event.getLocation() != null && event.getAction() != TripEvent.Action.ENTER_VEHICLE) {
				html.append("<br/>").append(TextUtils.htmlEncode(event.getLocation().getFullName()));
			}
			for (TripEvent turn : event.getChildEvents()) {
				html.append("<br/>&nbsp;&nbsp;").append(TextUtils.htmlEncode(
						turnInstructionToText(turn.getActionName(), turn.getMot(), turn.getLocation(), turn.getDistance())));
			}
			if (event.getDisplayLineName().length() > 0) {
				html.append("<br/>").append(TextUtils.htmlEncode(event.getDisplayLineName()));
				if (event.getTowardsText().length() > 0) {
					html.append(" ").append(TextUtils.htmlEncode(event.getTowardsText()));
				}
			}
			html.append("<br/><br/>");
		}
		return html.toString();
	}

	/**
	 * One turn as a line of text, e.g. "Turn left into Main Street, then ride 120 m". The
	 * direction text is the string resource "turn_" + the lower-case direction code; codes without
	 * one are shown as they are. The verb follows the means of transport.
	 */
	public String turnInstructionToText(String actionName, int mot, Odv location, int distance) {
		Context context = ContextProvider.getInstance().getContext();
		int id = context.getResources().getIdentifier("turn_" + actionName.toLowerCase(), "string", context.getPackageName());
		StringBuilder text = new StringBuilder(id > 0 ? context.getString(id) : actionName.replace('_', ' '));
		if (location != null && location.getName() != null && location.getName().length() > 0) {
			text.append(" ").append(context.getString(R.string.turn_into, location.getName()));
		}
		if (distance >= 0) {
			int then = mot == 107 ? R.string.turn_then_ride : (mot <= 100 ? R.string.turn_then_walk : R.string.turn_then_drive);
			text.append(", ").append(context.getString(then, distance));
		}
		return text.toString();
	}
}
