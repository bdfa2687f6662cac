package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * One step of a trip as it is told to the rider: setting off on a leg, a turn, getting on or off
 * a vehicle, arriving. Events are derived from a trip by {@link #generateFromTrip}; they need no
 * request of their own.
 */
public class TripEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * What happens at an event. Legs of individual transport start and arrive by mode (bicycle
	 * 107, walking up to 100, any other individual mode driving); public transport legs are
	 * entered and exited; turns along a leg are TURN events whose action name is the turn's
	 * direction code; the last arrival of a trip is REACHED_DESTINATION.
	 */
	public enum Action {
		CYCLING_START, CYCLING_ARRIVE, WALKING_START, WALKING_ARRIVE, DRIVING_START, DRIVING_ARRIVE,
		ENTER_VEHICLE, EXIT_VEHICLE, TURN, REACHED_DESTINATION
	}

	private Action action;
	private String actionName;
	private int mot;
	private Odv location;
	private int time = -1;
	private long plannedTime = 0;
	private int distance = -1;
	private boolean turnInstruction = false;
	private String displayLineName = "";
	private String towardsText = "";
	private HashMap<String, String> attributes = new HashMap<String, String>();
	private ArrayList<Note> notes = new ArrayList<Note>();
	private ArrayList<Ticket> tickets = new ArrayList<Ticket>();
	private ArrayList<TripEvent> childEvents = new ArrayList<TripEvent>();
	private ArrayList<Odv> entrances = new ArrayList<Odv>();
	private TripEvent successor = null;
	private int routePointIndex = 0;

	private TripEvent(Action action, int mot, Odv location) {
		this.action = action;
		this.actionName = action.name();
		this.mot = mot;
		this.location = location;
	}

	/**
	 * Builds the events of a trip in riding order: for every leg a start event (getting on, for
	 * public transport) and an arrival event (getting off), the arrival of the last leg being
	 * REACHED_DESTINATION. The leg's turn instructions become child events of its start event,
	 * or, when {@code flatten} is true (turn-by-turn guidance), events of their own between start
	 * and arrival. Each event's successor is the next event; the last child's successor is that of
	 * its parent. Route point indices count through the points of all legs in order, as
	 * PersistentTrip.getRoutePoints lists them.
	 */
	public static ArrayList<TripEvent> generateFromTrip(Trip trip, boolean flatten) {
		ArrayList<TripEvent> events = new ArrayList<TripEvent>();
		int offset = 0;
		int legCount = trip.getPartialTripCount();
		for (int i = 0; i < legCount; i++) {
			PartialTrip pt = trip.getPartialTrip(i);
			int mot = pt.getMot();
			boolean publicTransport = PartialTrip.isPublicTransport(mot);
			int numPoints = pt.getRoute().getNumRoutePoints();

			TripEvent start = new TripEvent(startAction(mot), mot, pt.getOrigin());
			start.plannedTime = pt.getPlannedDepartureStamp();
			start.time = minuteOfDay(pt.getDepartureStamp());
			start.routePointIndex = offset;
			start.attributes.putAll(pt.getAttributes());
			start.notes = pt.getNotes();
			start.tickets = pt.getTickets();
			if (publicTransport) {
				Line line = pt.getLine();
				String lineName = line.getName() != null && line.getName().length() > 0 ? line.getName() : line.getNumber();
				start.displayLineName = lineName == null ? "" : lineName;
				if (line.getDestination() != null && line.getDestination().length() > 0) {
					start.towardsText = "\u2192 " + line.getDestination();
				}
			} else {
				start.distance = legDistance(pt);
			}

			ArrayList<TripEvent> turns = new ArrayList<TripEvent>();
			for (TurnInstruction ti : pt.getTurnInstructions()) {
				Odv at = new Odv(pt.getOrigin().getMapName());
				at.setName(ti.getLocationName() == null ? "" : ti.getLocationName());
				at.setCoords(ti.getX(), ti.getY());
				TripEvent turn = new TripEvent(Action.TURN, mot, at);
				turn.actionName = ti.getAction();
				turn.turnInstruction = true;
				turn.distance = ti.getDistance();
				turn.attributes.putAll(ti.getAttributes());
				turn.routePointIndex = offset + nearestPointIndex(pt.getRoute(), ti.getX(), ti.getY());
				turns.add(turn);
			}

			Action endAction = i == legCount - 1 ? Action.REACHED_DESTINATION : arriveAction(mot);
			TripEvent end = new TripEvent(endAction, mot, pt.getDestination());
			end.plannedTime = pt.getPlannedArrivalStamp();
			end.time = minuteOfDay(pt.getArrivalStamp());
			end.routePointIndex = offset + Math.max(numPoints - 1, 0);

			events.add(start);
			if (flatten) {
				events.addAll(turns);
			} else {
				start.childEvents = turns;
			}
			events.add(end);
			offset += numPoints;
		}

		for (int i = 0; i < events.size() - 1; i++) {
			events.get(i).successor = events.get(i + 1);
		}
		for (TripEvent event : events) {
			ArrayList<TripEvent> children = event.childEvents;
			for (int k = 0; k < children.size(); k++) {
				children.get(k).successor = k < children.size() - 1 ? children.get(k + 1) : event.successor;
			}
		}
		return events;
	}

	private static Action startAction(int mot) {
		if (PartialTrip.isPublicTransport(mot)) {
			return Action.ENTER_VEHICLE;
		}
		if (mot == 107) {
			return Action.CYCLING_START;
		}
		return mot <= 100 ? Action.WALKING_START : Action.DRIVING_START;
	}

	private static Action arriveAction(int mot) {
		if (PartialTrip.isPublicTransport(mot)) {
			return Action.EXIT_VEHICLE;
		}
		if (mot == 107) {
			return Action.CYCLING_ARRIVE;
		}
		return mot <= 100 ? Action.WALKING_ARRIVE : Action.DRIVING_ARRIVE;
	}

	/**
	 * The leg's distance; -1 when it is not known.
	 */
	private static int legDistance(PartialTrip pt) {
		float distance = pt.getITDistance();
		return distance > 0 ? Math.round(distance) : -1;
	}

	private static int nearestPointIndex(Route route, double x, double y) {
		int best = 0;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < route.getNumRoutePoints(); i++) {
			RoutePoint p = route.getPoint(i);
			double d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		return best;
	}

	private static int minuteOfDay(long stamp) {
		if (stamp <= 0) {
			return -1;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(stamp);
		return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
	}

	/**
	 * Adds an additional entrance found near the event's location (another way into the same
	 * place).
	 */
	public void addEntrance(Odv entrance) {
		entrances.add(entrance);
	}

	public ArrayList<Odv> getEntrances() {
		return entrances;
	}

	public Action getAction() {
		return action;
	}

	/**
	 * The action's name; for a turn the server's direction code, e.g. "LEFT".
	 */
	public String getActionName() {
		return actionName;
	}

	/**
	 * Attributes of the leg (start events) or of the turn (turn events).
	 */
	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * The turns of a leg when they are not flattened; empty otherwise.
	 */
	public ArrayList<TripEvent> getChildEvents() {
		return childEvents;
	}

	public boolean hasChildEvents() {
		return childEvents.size() > 0;
	}

	/**
	 * The line to show at a public transport departure, "" elsewhere.
	 */
	public String getDisplayLineName() {
		return displayLineName;
	}

	/**
	 * Metres to ride or walk from here (the leg at a start event, the stretch after a turn); -1
	 * when not known or not shown.
	 */
	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public Odv getLocation() {
		return location;
	}

	public void setLocation(Odv location) {
		this.location = location;
	}

	public int getMot() {
		return mot;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	/**
	 * Planned time of the event in ms since the epoch; 0 or less for events without a time.
	 */
	public long getPlannedTime() {
		return plannedTime;
	}

	/**
	 * Index of the event's place in the route points of the whole trip.
	 */
	public int getRoutePointIndex() {
		return routePointIndex;
	}

	public TripEvent getSuccessor() {
		return successor;
	}

	/**
	 * Tickets for the leg that starts here.
	 */
	public ArrayList<Ticket> getTickets() {
		return tickets;
	}

	/**
	 * Time of day of the event in minutes after midnight, from the realtime when known, else the
	 * planned time; -1 for events without a time, such as turns.
	 */
	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	/**
	 * The direction of a public transport departure ("→ destination"), "" elsewhere.
	 */
	public String getTowardsText() {
		return towardsText;
	}

	public boolean isTurnInstruction() {
		return turnInstruction;
	}

	/**
	 * Everything that identifies the event, for logs.
	 */
	public String toLongerString() {
		return "TripEvent[" + actionName + " mot=" + mot + " at=" + location + " time=" + time + " planned=" + plannedTime
				+ " distance=" + distance + " line='" + displayLineName + "' routePoint=" + routePointIndex
				+ " children=" + childEvents.size() + " entrances=" + entrances.size() + "]";
	}
}
