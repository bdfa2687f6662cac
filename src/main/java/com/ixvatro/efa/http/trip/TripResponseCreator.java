/*
 * Builds an XmlElement tree from one Trip for the trip reader to parse back. toXml() wraps the
 * trip-level element built by the static toXml(Trip), which in turn calls toXml(PartialTrip) for
 * each leg and tickets() for the trip's and each leg's tickets. Points, lines, notes, tickets and
 * attribute lists come from EfaXmlFormat. The vias, tickets, passed stops, turns and notes are
 * written only when non-empty, and the trip's attribute list only when not null. Each leg's line
 * and attribute list and each turn's attribute list are always written.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.EfaXmlFormat;

/**
 * Writes a trip as the routing server's trip answer with this one trip, the format that
 * TripResponseHandler reads (see there), e.g. for the .trip file of a stored trip.
 */
public class TripResponseCreator {

	private final Trip trip;

	public TripResponseCreator(Trip trip) {
		this.trip = trip;
	}

	/**
	 * The root always holds exactly one ts with a single tp, the element name the reader is built
	 * to pick out.
	 */
	public XmlElement toXml() {
		XmlElement root = new XmlElement("efa");
		XmlElement trips = new XmlElement("ts");
		trips.addChild(toXml(trip));
		root.addChild(trips);
		return root;
	}

	private static XmlElement toXml(Trip trip) {
		XmlElement tp = new XmlElement("tp");
		EfaXmlFormat.add(tp, "sid", trip.getSessionId());
		EfaXmlFormat.add(tp, "rid", trip.getRequestId());
		EfaXmlFormat.add(tp, "ix", Integer.toString(trip.getResultIndex()));
		EfaXmlFormat.add(tp, "label", trip.getLabel());
		// The length goes through EfaXmlFormat.number, while the leg distance below uses
		// Float.toString; the reader parses both as plain numbers.
		EfaXmlFormat.add(tp, "len", EfaXmlFormat.number(trip.getTotalLength()));
		// A trip without attributes keeps null rather than an empty map.
		if (trip.getGenericAttributes() != null) {
			tp.addChild(EfaXmlFormat.toXml(trip.getGenericAttributes()));
		}
		XmlElement legs = new XmlElement("ls");
		for (PartialTrip leg : trip.getPartialTrips()) {
			legs.addChild(toXml(leg));
		}
		tp.addChild(legs);
		// Each via index becomes its own v element, e.g. indices 0 and 2 give two v children with
		// "0" and "2"; the reader turns them back into integers with parseInt.
		if (!trip.getViaIndices().isEmpty()) {
			XmlElement vias = new XmlElement("vias");
			for (Integer index : trip.getViaIndices()) {
				EfaXmlFormat.add(vias, "v", index.toString());
			}
			tp.addChild(vias);
		}
		if (!trip.getTickets().isEmpty()) {
			tp.addChild(tickets(trip.getTickets()));
		}
		return tp;
	}

	private static XmlElement toXml(PartialTrip leg) {
		XmlElement l = new XmlElement("l");
		EfaXmlFormat.add(l, "mot", Integer.toString(leg.getMot()));
		EfaXmlFormat.add(l, "dis", Float.toString(leg.getITDistance()));
		EfaXmlFormat.add(l, "realtime", leg.isRealtimeMonitored() ? "1" : "0");
		XmlElement points = new XmlElement("ps");
		// Origin must come before destination: the reader takes a ps with exactly two children as
		// origin then destination.
		points.addChild(EfaXmlFormat.toXml(leg.getOrigin()));
		points.addChild(EfaXmlFormat.toXml(leg.getDestination()));
		l.addChild(points);
		l.addChild(EfaXmlFormat.toXml(leg.getLine()));

		EfaXmlFormat.add(l, "mt", leg.getRoute().getMapName());
		// Route points become space-separated x,y pairs, e.g. two points give "x1,y1 x2,y2"; the
		// separator is added only before the second and later pairs, so there is no leading space.
		StringBuilder coords = new StringBuilder();
		for (RoutePoint point : leg.getRoute().getPoints()) {
			if (coords.length() > 0) {
				coords.append(' ');
			}
			coords.append(EfaXmlFormat.number(point.x)).append(',').append(EfaXmlFormat.number(point.y));
		}
		EfaXmlFormat.add(l, "pt", coords.toString());

		if (!leg.getPassedStops().isEmpty()) {
			XmlElement stops = new XmlElement("pss");
			for (Odv stop : leg.getPassedStops()) {
				stops.addChild(EfaXmlFormat.toXml(stop));
			}
			l.addChild(stops);
		}
		if (!leg.getTurnInstructions().isEmpty()) {
			XmlElement turns = new XmlElement("ti");
			for (TurnInstruction turn : leg.getTurnInstructions()) {
				XmlElement i = new XmlElement("i");
				EfaXmlFormat.add(i, "di", turn.getAction());
				EfaXmlFormat.add(i, "n", turn.getLocationName());
				EfaXmlFormat.add(i, "ds", Integer.toString(turn.getDistance()));
				// Coordinates are joined by a single comma, the form the reader splits to get x
				// and y back.
				EfaXmlFormat.add(i, "c", EfaXmlFormat.number(turn.getX()) + "," + EfaXmlFormat.number(turn.getY()));
				// The turn's attribute list is added even when it is empty.
				i.addChild(EfaXmlFormat.toXml(turn.getAttributes()));
				turns.addChild(i);
			}
			l.addChild(turns);
		}
		if (!leg.getNotes().isEmpty()) {
			XmlElement notes = new XmlElement("ns");
			for (Note note : leg.getNotes()) {
				notes.addChild(EfaXmlFormat.toXml(note));
			}
			l.addChild(notes);
		}
		// Unlike the trip-level attributes, the leg's attribute list is added unconditionally.
		l.addChild(EfaXmlFormat.toXml(leg.getAttributes()));
		if (!leg.getTickets().isEmpty()) {
			l.addChild(tickets(leg.getTickets()));
		}
		return l;
	}

	/**
	 * Takes an Iterable so that both the trip's ticket list and each leg's ticket list can be
	 * passed.
	 */
	private static XmlElement tickets(Iterable<Ticket> tickets) {
		XmlElement tcs = new XmlElement("tcs");
		for (Ticket ticket : tickets) {
			tcs.addChild(EfaXmlFormat.toXml(ticket));
		}
		return tcs;
	}
}
