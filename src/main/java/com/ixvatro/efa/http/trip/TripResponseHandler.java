/*
 * Turns each tp element that the base handler delivers into a Trip and appends it to the caller's
 * list, which is shared and never cleared here. onElement reads the trip's scalar fields, then
 * hands each leg to readLeg and each turn instruction to readTurn. Missing optional sections leave
 * the new objects' defaults in place. A malformed number in vias, dis or a turn coordinate throws
 * from the parse call, so that trip is never added.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.http.EfaXmlFormat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the trips of the routing server's trip answer, which is also the format of the app's
 * .trip files (written by TripResponseCreator), appending them to the given list in the order of
 * the answer:
 * <pre>
 * &lt;efa&gt;&lt;ts&gt;&lt;tp&gt;
 *   &lt;sid&gt;session&lt;/sid&gt;&lt;rid&gt;request&lt;/rid&gt;&lt;ix&gt;result index&lt;/ix&gt;&lt;label/&gt;&lt;len&gt;total metres&lt;/len&gt;
 *   &lt;attrs&gt;trip attributes&lt;/attrs&gt;
 *   &lt;ls&gt;&lt;l&gt;
 *     &lt;mot&gt;107&lt;/mot&gt;&lt;dis&gt;leg metres&lt;/dis&gt;&lt;realtime&gt;0|1&lt;/realtime&gt;
 *     &lt;ps&gt;&lt;p&gt;origin&lt;/p&gt;&lt;p&gt;destination&lt;/p&gt;&lt;/ps&gt;&lt;m&gt;line&lt;/m&gt;
 *     &lt;mt&gt;map&lt;/mt&gt;&lt;pt&gt;x,y x,y ...&lt;/pt&gt;
 *     &lt;pss&gt;&lt;p&gt;passed stop&lt;/p&gt;...&lt;/pss&gt;
 *     &lt;ti&gt;&lt;i&gt;&lt;di&gt;direction&lt;/di&gt;&lt;n&gt;street&lt;/n&gt;&lt;ds&gt;metres&lt;/ds&gt;&lt;c&gt;x,y&lt;/c&gt;&lt;attrs/&gt;&lt;/i&gt;&lt;/ti&gt;
 *     &lt;ns&gt;&lt;no&gt;note&lt;/no&gt;&lt;/ns&gt;&lt;attrs&gt;leg attributes&lt;/attrs&gt;&lt;tcs&gt;&lt;tc&gt;ticket&lt;/tc&gt;&lt;/tcs&gt;
 *   &lt;/l&gt;...&lt;/ls&gt;
 *   &lt;vias&gt;&lt;v&gt;index of a leg that starts at a via&lt;/v&gt;&lt;/vias&gt;&lt;tcs&gt;...&lt;/tcs&gt;
 * &lt;/tp&gt;...&lt;/ts&gt;&lt;/efa&gt;
 * </pre>
 * Points, lines, notes, tickets and attribute lists are those of EfaXmlFormat; times are those of
 * the legs' origin and destination points.
 */
public class TripResponseHandler extends EfaResponseHandler {

	private final ArrayList<Trip> trips;

	public TripResponseHandler(ArrayList<Trip> trips) {
		// "tp" names the elements the base handler passes to onElement, one call per trip.
		super("tp");
		this.trips = trips;
	}

	@Override
	protected void onElement(XmlElement tp) {
		Trip trip = new Trip();
		trip.setSessionId(EfaXmlFormat.text(tp, "sid"));
		trip.setRequestId(EfaXmlFormat.text(tp, "rid"));
		// The fresh Trip's own value is passed as the fallback, so an absent ix leaves the default
		// unchanged.
		trip.setResultIndex(EfaXmlFormat.intValue(tp, "ix", trip.getResultIndex()));
		trip.setLabel(EfaXmlFormat.text(tp, "label"));
		trip.setTotalLength(EfaXmlFormat.doubleValue(tp, "len", trip.getTotalLength()));
		XmlElement attrs = EfaXmlFormat.child(tp, "attrs");
		// A map is created only when attrs is present, so a trip without it keeps null attributes,
		// the same case the writer checks for.
		if (attrs != null) {
			HashMap<String, String> attributes = new HashMap<String, String>();
			EfaXmlFormat.readAttributes(attrs, attributes);
			trip.setGenericAttributes(attributes);
		}
		XmlElement legs = EfaXmlFormat.child(tp, "ls");
		if (legs != null) {
			// Every child of ls is read as a leg, in document order, without checking its tag
			// name.
			for (XmlElement l : legs.getChildren()) {
				trip.addPartialTrip(readLeg(l));
			}
		}
		XmlElement vias = EfaXmlFormat.child(tp, "vias");
		if (vias != null) {
			for (XmlElement v : vias.getChildren()) {
				// Content is trimmed before parseInt, so surrounding whitespace in v is accepted.
				trip.getViaIndices().add(Integer.parseInt(v.getContent().trim()));
			}
		}
		XmlElement tickets = EfaXmlFormat.child(tp, "tcs");
		if (tickets != null) {
			for (XmlElement tc : tickets.getChildren()) {
				trip.addTicket(EfaXmlFormat.readTicket(tc));
			}
		}
		// The trip is appended only after all its parts are read, so the list never holds a
		// half-built trip.
		trips.add(trip);
	}

	private static PartialTrip readLeg(XmlElement l) {
		PartialTrip leg = new PartialTrip();
		leg.setMot(EfaXmlFormat.intValue(l, "mot", leg.getMot()));
		String distance = EfaXmlFormat.text(l, "dis");
		// An absent or empty dis keeps the leg's default distance instead of failing in
		// parseFloat.
		if (distance != null && distance.length() > 0) {
			leg.setITDistance(Float.parseFloat(distance));
		}
		// Only the exact text "1" marks real-time monitoring; "0", any other text or an absent
		// element gives false.
		leg.setRealtimeMonitored("1".equals(EfaXmlFormat.text(l, "realtime")));
		XmlElement points = EfaXmlFormat.child(l, "ps");
		// Origin and destination are set only when ps has exactly two children; any other count
		// leaves both unset.
		if (points != null && points.getChildren().size() == 2) {
			leg.setOrigin(EfaXmlFormat.readOdv(points.getChildren().get(0)));
			leg.setDestination(EfaXmlFormat.readOdv(points.getChildren().get(1)));
		}
		XmlElement line = EfaXmlFormat.child(l, "m");
		if (line != null) {
			leg.setLine(EfaXmlFormat.readLine(line));
		}

		// Every leg gets a Route carrying the map name, even when pt is absent and the route has
		// no points.
		Route route = new Route(EfaXmlFormat.text(l, "mt"));
		String coords = EfaXmlFormat.text(l, "pt");
		if (coords != null) {
			// Besides the parsed points, the raw coordinate text is kept on the leg as its coord
			// string.
			Route.parseRoute(route, coords, 0);
			leg.setCoordString(coords);
		}
		leg.setRoute(route);

		XmlElement stops = EfaXmlFormat.child(l, "pss");
		if (stops != null) {
			for (XmlElement p : stops.getChildren()) {
				leg.getPassedStops().add(EfaXmlFormat.readOdv(p));
			}
		}
		XmlElement turns = EfaXmlFormat.child(l, "ti");
		if (turns != null) {
			for (XmlElement i : turns.getChildren()) {
				leg.getTurnInstructions().add(readTurn(i));
			}
		}
		XmlElement notes = EfaXmlFormat.child(l, "ns");
		if (notes != null) {
			for (XmlElement no : notes.getChildren()) {
				leg.getNotes().add(EfaXmlFormat.readNote(no));
			}
		}
		XmlElement attrs = EfaXmlFormat.child(l, "attrs");
		if (attrs != null) {
			EfaXmlFormat.readAttributes(attrs, leg.getAttributes());
		}
		XmlElement tickets = EfaXmlFormat.child(l, "tcs");
		if (tickets != null) {
			for (XmlElement tc : tickets.getChildren()) {
				leg.getTickets().add(EfaXmlFormat.readTicket(tc));
			}
		}
		return leg;
	}

	private static TurnInstruction readTurn(XmlElement i) {
		TurnInstruction turn = new TurnInstruction();
		turn.setAction(EfaXmlFormat.text(i, "di"));
		turn.setLocationName(EfaXmlFormat.text(i, "n"));
		turn.setDistance(EfaXmlFormat.intValue(i, "ds", turn.getDistance()));
		String c = EfaXmlFormat.text(i, "c");
		// The comma must come after the first character, e.g. "12.5,7" gives x 12.5 and y 7, while
		// a value starting with a comma is skipped.
		if (c != null && c.indexOf(',') > 0) {
			String[] xy = c.split(",");
			turn.setX(Float.parseFloat(xy[0]));
			turn.setY(Float.parseFloat(xy[1]));
		}
		XmlElement attrs = EfaXmlFormat.child(i, "attrs");
		if (attrs != null) {
			EfaXmlFormat.readAttributes(attrs, turn.getAttributes());
		}
		return turn;
	}
}
