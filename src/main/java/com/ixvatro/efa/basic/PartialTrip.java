package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One leg of a trip, ridden, walked or travelled with one means of transport (mot). Departure and
 * arrival times are those of the origin and destination Odvs.
 * <p>
 * Mot codes: below 97 public transport classes; 97 to 99 connecting footpaths inside a public
 * transport trip; 100 and above individual transport (100 walking, 106 the first individual
 * leg, 107 bicycle).
 */
public class PartialTrip implements Serializable {

	private static final long serialVersionUID = 1L;

	private int mot = -1;
	private Odv origin = null;
	private Odv destination = null;
	private Route route = new Route();
	private String coordString = null;
	private Line line = new Line();
	private float itDistance = 0f;
	private boolean realtimeMonitored = false;
	private ArrayList<TurnInstruction> turnInstructions = new ArrayList<TurnInstruction>();
	private ArrayList<Note> notes = new ArrayList<Note>();
	private ArrayList<Odv> passedStops = new ArrayList<Odv>();
	private ArrayList<Ticket> tickets = new ArrayList<Ticket>();
	private HashMap<String, String> attributes = new HashMap<String, String>();

	/**
	 * True for public transport, false for footpaths and individual transport.
	 */
	static boolean isPublicTransport(int mot) {
		return mot >= 0 && mot < 97;
	}

	/**
	 * True for walking, cycling, driving and the other individual transport modes (100 and above).
	 */
	static boolean isIndividualTransport(int mot) {
		return mot >= 100;
	}

	/**
	 * Leg attributes such as "TRACK_SURFACE", "BIKE_TRACK_STRUCTURE" and "BIKE_ROUTE_ENVIRONMENT"
	 * (the live map).
	 */
	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Arrival in ms since the epoch: the realtime one when known, else the planned one; 0 or less
	 * when neither is.
	 */
	public long getArrivalStamp() {
		return destination.getRealTime() > 0 ? destination.getRealTime() : destination.getPlannedTime();
	}

	/**
	 * Departure in ms since the epoch: the realtime one when known, else the planned one; 0 or
	 * less when neither is.
	 */
	public long getDepartureStamp() {
		return origin.getRealTime() > 0 ? origin.getRealTime() : origin.getPlannedTime();
	}

	public long getPlannedArrivalStamp() {
		return destination.getPlannedTime();
	}

	public long getPlannedDepartureStamp() {
		return origin.getPlannedTime();
	}

	public void setCoordString(String coordString) {
		this.coordString = coordString;
	}

	public Odv getDestination() {
		return destination;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	/**
	 * The leg's distance in metres: as the server gave it, else (net paths, imported tracks) the
	 * length of the leg's route, so that lists and cards that add up the legs show a length.
	 */
	public float getITDistance() {
		return itDistance > 0 ? itDistance : (float) route.estimateLength();
	}

	public void setITDistance(float itDistance) {
		this.itDistance = itDistance;
	}

	/**
	 * Never null; a leg without a line of its own carries an empty one.
	 */
	public Line getLine() {
		return line;
	}

	public void setLine(Line line) {
		this.line = line;
	}

	public void setLineName(String name) {
		line.setName(name);
	}

	public void setLineMotType(int motType) {
		line.setMotType(motType);
	}

	public int getMot() {
		return mot;
	}

	public void setMot(int mot) {
		this.mot = mot;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	public Odv getOrigin() {
		return origin;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	/**
	 * The stops between origin and destination (the live list).
	 */
	public ArrayList<Odv> getPassedStops() {
		return passedStops;
	}

	public boolean isRealtimeMonitored() {
		return realtimeMonitored;
	}

	public void setRealtimeMonitored(boolean realtimeMonitored) {
		this.realtimeMonitored = realtimeMonitored;
	}

	/**
	 * Never null; a leg without geometry has an empty route.
	 */
	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public ArrayList<Ticket> getTickets() {
		return tickets;
	}

	/**
	 * The live list of turn instructions, in riding order.
	 */
	public ArrayList<TurnInstruction> getTurnInstructions() {
		return turnInstructions;
	}
}
