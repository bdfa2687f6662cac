package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's trip planner. A trip is a line from the origin over the vias to the
 * destination: ridden at the requested cycle speed (cycleSpeed, km/h) when the request asks for
 * cycling only, or, for the public transport macros (rrpOnlyPTMacro, rrpBRMacro), ridden to the
 * station nearest the last via (or the origin), then by train to the station nearest the
 * destination, and from there ridden (bike taken along, rrpBikeOnPTMacro) or walked (bike and
 * ride). Trains leave every 20 minutes; each public transport answer offers three of them.
 */
final class EfaTrips {

	static final int MOT_TRAIN = 1;
	static final int MOT_WALK = 100;
	static final int MOT_BICYCLE = 107;
	private static final double WALK_SPEED = 4.5;
	private static final double TRAIN_SPEED = 45;
	private static final double POINT_SPACING = 100;
	private static final long MINUTE = 60000L;

	/** A point of a trip: a place of the list or a coordinate, with its time. */
	static final class Stop {
		String id = "";
		String name;
		String type;
		String town = "";
		int townId = -1;
		double x;
		double y;
		long time;

		Stop copy(long time) {
			Stop stop = new Stop();
			stop.id = id;
			stop.name = name;
			stop.type = type;
			stop.town = town;
			stop.townId = townId;
			stop.x = x;
			stop.y = y;
			stop.time = time;
			return stop;
		}

		static Stop of(EfaPlaces.Place place) {
			Stop stop = new Stop();
			stop.id = place.id;
			stop.name = place.name;
			stop.type = place.type;
			stop.town = place.town;
			stop.townId = place.townId;
			stop.x = place.x;
			stop.y = place.y;
			return stop;
		}
	}

	static final class Turn {
		String direction;
		String name;
		int distance;
		double x;
		double y;
	}

	static final class Leg {
		int mot;
		Stop from;
		Stop to;
		final List<double[]> points = new ArrayList<double[]>();
		double distance;
		String lineName;
		String lineNumber;
		String lineDestination;
		final List<Stop> passed = new ArrayList<Stop>();
		final List<Turn> turns = new ArrayList<Turn>();
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Ticket> tickets = new ArrayList<Ticket>();
	}

	static final class Ticket {
		String key;
		float fare;
		int units;
	}

	static final class Trip {
		final List<Leg> legs = new ArrayList<Leg>();
		final List<Integer> vias = new ArrayList<Integer>();
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Ticket> tickets = new ArrayList<Ticket>();

		double length() {
			double length = 0;
			for (Leg leg : legs) {
				length += leg.distance;
			}
			return length;
		}

		List<double[]> points() {
			List<double[]> points = new ArrayList<double[]>();
			for (Leg leg : legs) {
				points.addAll(leg.points);
			}
			return points;
		}
	}

	/** What a trip request asks for. */
	static final class Request {
		Stop origin;
		Stop destination;
		final List<Stop> vias = new ArrayList<Stop>();
		final List<Integer> dwellMinutes = new ArrayList<Integer>();
		boolean viaSequence;
		long time;
		boolean arrival;
		double cycleSpeed = 14;
		boolean publicTransport;
		boolean bikeOnPublicTransport;
		boolean co2;
		String cycleMode;
		int maxTrips = -1;
	}

	private EfaTrips() {
	}

	static List<Trip> plan(Request request) {
		List<Trip> trips = new ArrayList<Trip>();
		if (!request.publicTransport) {
			trips.add(cycleTrip(request));
		} else {
			int count = request.maxTrips > 0 ? Math.min(3, request.maxTrips) : 3;
			for (int k = 0; k < count; k++) {
				Trip trip = publicTransportTrip(request, k);
				if (trip == null) {
					break;
				}
				trips.add(trip);
			}
			if (request.arrival) {
				// Found from the latest arrival backwards; listed by time like the others.
				Collections.reverse(trips);
			}
		}
		for (Trip trip : trips) {
			if (request.co2) {
				double trainKm = 0;
				for (Leg leg : trip.legs) {
					if (leg.mot == MOT_TRAIN) {
						trainKm += leg.distance / 1000;
					}
				}
				// Grams, about what a suburban train emits per passenger.
				trip.attributes.put("TotalCO2Emission", Long.toString(Math.round(trainKm * 60)));
			}
			trip.attributes.putAll(EfaElevation.profile(trip.points()).attributes());
		}
		return trips;
	}

	private static Trip cycleTrip(Request request) {
		List<Stop> points = new ArrayList<Stop>();
		points.add(request.origin);
		points.addAll(request.vias);
		points.add(request.destination);

		Trip trip = new Trip();
		long offset = 0;
		if (request.viaSequence) {
			for (int i = 0; i + 1 < points.size(); i++) {
				if (i > 0) {
					trip.vias.add(i);
					offset += dwell(request, i - 1) * MINUTE;
				}
				Leg leg = itLeg(MOT_BICYCLE, points.subList(i, i + 2), request.cycleSpeed, offset, request);
				trip.legs.add(leg);
				offset = leg.to.time;
			}
		} else {
			trip.legs.add(itLeg(MOT_BICYCLE, points, request.cycleSpeed, 0, request));
		}
		if (request.arrival) {
			shift(trip, request.time - trip.legs.get(trip.legs.size() - 1).to.time);
		} else {
			shift(trip, request.time);
		}
		return trip;
	}

	private static int dwell(Request request, int via) {
		return via < request.dwellMinutes.size() ? request.dwellMinutes.get(via) : 0;
	}

	/**
	 * A leg of individual transport through the points, starting at offset (ms); its times are
	 * relative until the trip is shifted. Stays at vias inside the leg lengthen it.
	 */
	private static Leg itLeg(int mot, List<Stop> through, double speed, long offset, Request request) {
		Leg leg = new Leg();
		leg.mot = mot;
		leg.from = through.get(0).copy(offset);
		double[] lengths = new double[through.size()];
		for (int i = 1; i < through.size(); i++) {
			Stop a = through.get(i - 1);
			Stop b = through.get(i);
			double segment = EfaGeo.distance(a.x, a.y, b.x, b.y);
			lengths[i] = lengths[i - 1] + segment;
			addPoints(leg.points, a, b, i == 1);
		}
		leg.distance = Math.round(lengths[lengths.length - 1]);
		long minutes = minutes(leg.distance, speed);
		for (int i = 1; i + 1 < through.size(); i++) {
			minutes += dwell(request, request.vias.indexOf(through.get(i)));
			leg.turns.add(turn(through.get(i - 1), through.get(i), through.get(i + 1), (int) Math.round(lengths[i + 1] - lengths[i])));
		}
		leg.to = through.get(through.size() - 1).copy(offset + minutes * MINUTE);
		if (mot == MOT_BICYCLE) {
			putCycleAttributes(leg, request.cycleMode);
		}
		return leg;
	}

	// The kind of way the route type prefers (cycle_mode of the route type setting).
	private static void putCycleAttributes(Leg leg, String cycleMode) {
		leg.attributes.put("TRACK_SURFACE", "ASPHALT");
		if ("normalfast".equals(cycleMode)) {
			leg.attributes.put("BIKE_TRACK_STRUCTURE", "ROAD");
		} else if ("normalgreen".equals(cycleMode) || "normalcomfortable".equals(cycleMode)) {
			leg.attributes.put("BIKE_TRACK_STRUCTURE", "CYCLE_PATH");
		} else {
			leg.attributes.put("BIKE_TRACK_STRUCTURE", "CYCLE_LANE");
		}
		leg.attributes.put("BIKE_ROUTE_ENVIRONMENT", "normalgreen".equals(cycleMode) ? "GREEN" : "URBAN");
	}

	private static Turn turn(Stop before, Stop at, Stop after, int distance) {
		double inX = at.x - before.x;
		double inY = at.y - before.y;
		double outX = after.x - at.x;
		double outY = after.y - at.y;
		// MRCV's y axis points south, so a positive cross product in * out turns right: the angle
		// takes it the other way round, positive to the left.
		double angle = Math.toDegrees(Math.atan2(inY * outX - inX * outY, inX * outX + inY * outY));
		Turn turn = new Turn();
		if (Math.abs(angle) < 20) {
			turn.direction = "STRAIGHT";
		} else if (Math.abs(angle) < 60) {
			turn.direction = angle > 0 ? "SLIGHT_LEFT" : "SLIGHT_RIGHT";
		} else if (Math.abs(angle) < 135) {
			turn.direction = angle > 0 ? "LEFT" : "RIGHT";
		} else {
			turn.direction = angle > 0 ? "SHARP_LEFT" : "SHARP_RIGHT";
		}
		turn.name = at.name;
		turn.distance = distance;
		turn.x = at.x;
		turn.y = at.y;
		return turn;
	}

	private static Trip publicTransportTrip(Request request, int departureIndex) {
		Stop lastVia = request.vias.isEmpty() ? request.origin : request.vias.get(request.vias.size() - 1);
		EfaPlaces.Place board = EfaPlaces.nearestStop(lastVia.x, lastVia.y);
		EfaPlaces.Place alight = EfaPlaces.nearestStop(request.destination.x, request.destination.y);
		if (board == alight) {
			// No train to take: the places are served by the same station.
			return null;
		}
		Stop boardStop = Stop.of(board);
		Stop alightStop = Stop.of(alight);

		List<Stop> toStation = new ArrayList<Stop>();
		toStation.add(request.origin);
		toStation.addAll(request.vias);
		toStation.add(boardStop);
		Leg first = itLeg(MOT_BICYCLE, toStation, request.cycleSpeed, 0, request);
		int lastMot = request.bikeOnPublicTransport ? MOT_BICYCLE : MOT_WALK;
		double lastSpeed = request.bikeOnPublicTransport ? request.cycleSpeed : WALK_SPEED;
		double trainDistance = Math.round(EfaGeo.distance(board.x, board.y, alight.x, alight.y));
		long trainMinutes = Math.max(2, minutes(trainDistance, TRAIN_SPEED));
		long lastMinutes = minutes(EfaGeo.distance(alight.x, alight.y, request.destination.x, request.destination.y), lastSpeed);
		long firstMinutes = first.to.time / MINUTE;

		// Trains leave at :05, :25 and :45; two minutes to get from the bike onto the platform.
		long departure;
		if (!request.arrival) {
			departure = nextDeparture(request.time + (firstMinutes + 2) * MINUTE) + departureIndex * 20 * MINUTE;
		} else {
			departure = previousDeparture(request.time - (lastMinutes + trainMinutes) * MINUTE) - departureIndex * 20 * MINUTE;
		}
		long start = departure - (firstMinutes + 2) * MINUTE;

		Trip trip = new Trip();
		trip.legs.add(first);
		shift(trip, start);
		// Starting at the station itself leaves nothing to ride.
		if (first.distance < 50) {
			trip.legs.remove(first);
		}

		Leg train = new Leg();
		train.mot = MOT_TRAIN;
		train.from = boardStop.copy(departure);
		train.to = alightStop.copy(departure + trainMinutes * MINUTE);
		addPoints(train.points, boardStop, alightStop, true);
		train.distance = trainDistance;
		int number = 1 + Math.abs((board.id + alight.id).hashCode()) % 8;
		train.lineName = "S" + number;
		train.lineNumber = "S" + number;
		train.lineDestination = alight.town;
		for (EfaPlaces.Place place : EfaPlaces.PLACES) {
			double along = alongFraction(board, alight, place);
			if ("stop".equals(place.type) && place != board && place != alight && along > 0 && along < 1
					&& offLine(board, alight, place) < 1500) {
				int at = 0;
				while (at < train.passed.size() && alongFraction(board, alight, byStop(train.passed.get(at))) < along) {
					at++;
				}
				train.passed.add(at, Stop.of(place).copy(departure + Math.round(along * trainMinutes) * MINUTE));
			}
		}
		trip.legs.add(train);

		List<Stop> toDestination = new ArrayList<Stop>();
		toDestination.add(alightStop);
		toDestination.add(request.destination);
		Leg last = itLeg(lastMot, toDestination, lastSpeed, 0, request);
		long arrivalAtStation = train.to.time;
		last.from.time += arrivalAtStation;
		last.to.time += arrivalAtStation;
		if (last.distance >= 50) {
			trip.legs.add(last);
		}

		// The train is the only leg with a fare, so the trip's tickets are those of the train leg.
		Ticket ticket = new Ticket();
		ticket.key = "EINZELFAHRT";
		ticket.units = 1 + (int) (trainDistance / 8000);
		ticket.fare = Math.round((1.9f + (ticket.units - 1)) * 10) / 10f;
		train.tickets.add(ticket);
		if (request.bikeOnPublicTransport) {
			Ticket bike = new Ticket();
			bike.key = "TAGESKARTE_FAHRRAD";
			bike.fare = 3.2f;
			bike.units = 0;
			train.tickets.add(bike);
		}
		trip.tickets.addAll(train.tickets);
		return trip;
	}

	private static EfaPlaces.Place byStop(Stop stop) {
		return EfaPlaces.byId(stop.id);
	}

	private static double alongFraction(EfaPlaces.Place a, EfaPlaces.Place b, EfaPlaces.Place p) {
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		return ((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy);
	}

	private static double offLine(EfaPlaces.Place a, EfaPlaces.Place b, EfaPlaces.Place p) {
		double f = alongFraction(a, b, p);
		return EfaGeo.distance(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f, p.x, p.y);
	}

	private static long nextDeparture(long earliest) {
		long minute = (earliest + MINUTE - 1) / MINUTE;
		while ((minute % 20) != 5) {
			minute++;
		}
		return minute * MINUTE;
	}

	private static long previousDeparture(long latest) {
		long minute = latest / MINUTE;
		while ((minute % 20) != 5) {
			minute--;
		}
		return minute * MINUTE;
	}

	/** Whole minutes (rounded up) to cover the distance at the speed. */
	private static long minutes(double metres, double kmh) {
		return (long) Math.ceil(metres / (kmh / 3.6) / 60);
	}

	private static void shift(Trip trip, long by) {
		for (Leg leg : trip.legs) {
			leg.from.time += by;
			leg.to.time += by;
			for (Stop stop : leg.passed) {
				stop.time += by;
			}
		}
	}

	/** Points from a to b about POINT_SPACING metres apart, whole map units; a itself if first. */
	private static void addPoints(List<double[]> points, Stop a, Stop b, boolean first) {
		double length = EfaGeo.distance(a.x, a.y, b.x, b.y);
		int steps = Math.max(1, (int) Math.ceil(length / POINT_SPACING));
		for (int s = first ? 0 : 1; s <= steps; s++) {
			double f = (double) s / steps;
			points.add(new double[] { Math.round(a.x + (b.x - a.x) * f), Math.round(a.y + (b.y - a.y) * f) });
		}
	}
}
