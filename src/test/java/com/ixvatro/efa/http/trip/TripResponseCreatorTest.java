/*
 * Writes a trip, and separately elevation data, to XML with the creators and reads it back with
 * the same handlers that parse the server's answers. The trip is filled with nearly every field: a
 * label with XML special characters, planned and real times, a route, a turn instruction with
 * attributes, passed stops, a note, tickets, via indices and generic attributes. Writing the trip
 * that was read back must give the same text, which catches any field that is written but not
 * read. The elevation test compares attribute maps instead.
 */
package com.ixvatro.efa.http.trip;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.CoordInfoDetails;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;
import com.ixvatro.efa.http.elevation.ElevationResponseCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stored trips (.trip and .elevation files) are written by the creators and read back by the
 * handlers of the server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class TripResponseCreatorTest {

	@Test
	public void tripReadsBackAsWritten() {
		Trip trip = new Trip();
		trip.setSessionId("S7");
		trip.setRequestId("2");
		trip.setResultIndex(1);
		// The < and & must be escaped when written and restored when read.
		trip.setLabel("To <work> & back");
		trip.setTotalLength(12345.5);
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("TotalCO2Emission", "120");
		trip.setGenericAttributes(attributes);
		trip.addPartialTrip(leg(107, "Home", "Bahnhof"));
		PartialTrip train = leg(1, "Bahnhof", "Zentrum");
		train.setRealtimeMonitored(true);
		train.getLine().setNumber("S3");
		train.getLine().setDestination("Zentrum");
		// A fractional x checks that decimals survive the text form.
		train.getPassedStops().add(odv("Mitte", 1290000.25, 5870000));
		Note note = new Note();
		note.setHeader("Works");
		// Markup inside note text must come back as text and not as XML elements.
		note.setText("<b>Delays</b>");
		note.setPriority("high");
		note.getLinks().add(new Link("More", "https://www.transit.example/works"));
		// The note points at the train's own Line; after reading, an equal Line is expected in its
		// place.
		note.getConcernedLines().add(train.getLine());
		train.getNotes().add(note);
		train.getTickets().add(ticket("EINZELFAHRT", 2.9f));
		trip.addPartialTrip(train);
		trip.getViaIndices().add(1);
		trip.addTicket(ticket("TAGESKARTE_FAHRRAD", 3.2f));

		String xml = new TripResponseCreator(trip).toXml().toString();
		ArrayList<Trip> read = new ArrayList<Trip>();
		// Hauptstraße holds a non-ASCII letter, so the bytes and the declared encoding must agree
		// as UTF-8.
		HttpRequest.parseXmlResponse(xml.getBytes(StandardCharsets.UTF_8), Xml.Encoding.UTF_8, new TripResponseHandler(read));

		assertEquals(1, read.size());
		Trip back = read.get(0);
		// Every field that is written is read: writing the read trip gives the same text.
		assertEquals(xml, new TripResponseCreator(back).toXml().toString());
		assertEquals("To <work> & back", back.getLabel());
		// Route length and realtime arrival are computed from the legs, so equal values show that
		// the routes and times were read back.
		assertEquals(trip.getRouteLength(), back.getRouteLength(), 0.0);
		assertEquals(trip.getRealtimeArrivalStamp(), back.getRealtimeArrivalStamp());
		assertEquals("RIGHT", back.getPartialTrip(0).getTurnInstructions().get(0).getAction());
		// The trip's origin is expected to be the first leg's origin, with its CoordInfoDetails
		// intact.
		assertEquals("op1", back.getOrigin().getCoordInfoDetails().operatingAreaID);
		assertEquals(train.getLine(), back.getPartialTrip(1).getNotes().get(0).getConcernedLines().get(0));
	}

	@Test
	public void elevationReadsBackAsWritten() {
		ElevationData data = new ElevationData();
		HashMap<String, String> figures = new HashMap<String, String>();
		figures.put(ElevationData.KEY_ELEVATION_URL, "/elevation/profile.png?id=7");
		figures.put(ElevationData.KEY_Y_AXIS_IMAGE, "/elevation/axis.png?id=7");
		figures.put(ElevationData.KEY_LENGTH, "12345.0");
		figures.put(ElevationData.KEY_TOTAL_UPWARD, "230.0");
		figures.put(ElevationData.KEY_MAX_DECLINE, "6.1");
		data.fillFromAttributes(figures);

		String xml = new ElevationResponseCreator(data).toXml().toString();
		ElevationData back = new ElevationData();
		// No encoding argument here, unlike the trip parse.
		HttpRequest.parseXmlResponse(xml.getBytes(StandardCharsets.UTF_8), new ElevationRequestResponseHandler(back));

		// The figures are given as strings like "230.0", so toAttributes must return the same
		// text; keys never set must stay absent.
		assertEquals(figures, back.toAttributes());
	}

	private static PartialTrip leg(int mot, String from, String to) {
		PartialTrip leg = new PartialTrip();
		leg.setMot(mot);
		leg.setOrigin(odv(from, 1288000, 5871000));
		leg.setDestination(odv(to, 1291000.5, 5869000));
		leg.getOrigin().setPlannedTime(1718287200000L);
		leg.getDestination().setPlannedTime(1718288100000L);
		leg.getDestination().setRealTime(1718288220000L);
		leg.setITDistance(3210.5f);
		leg.setLineMotType(mot);
		leg.setLineName("Line " + mot);
		Route route = new Route("MRCV");
		// The first and last route points equal the leg's origin and destination coordinates.
		Route.parseRoute(route, "1288000,5871000 1289500.5,5870000 1291000.5,5869000", 0);
		leg.setRoute(route);
		TurnInstruction turn = new TurnInstruction();
		turn.setAction("RIGHT");
		turn.setLocationName("Hauptstraße");
		turn.setDistance(800);
		turn.setX(1289500.5f);
		turn.setY(5870000f);
		turn.addAttribute("TRACK_SURFACE", "ASPHALT");
		leg.getTurnInstructions().add(turn);
		leg.getAttributes().put("BIKE_ROUTE_ENVIRONMENT", "GREEN");
		return leg;
	}

	private static Odv odv(String name, double x, double y) {
		Odv odv = new Odv("MRCV");
		odv.setID("id-" + name);
		odv.setName(name);
		odv.setType("stop");
		// A newline in the description must survive both writing and reading.
		odv.setDescription("line 1\n#FF0000 red");
		odv.setCoords(x, y);
		odv.setPlaceName("Town");
		odv.setPlaceID(42);
		odv.setPlatformString("Gl. 2");
		odv.setStatelessID("de:1:" + name);
		odv.setForeignKey("fk-" + name);
		odv.setOmc(9162000);
		odv.setMajorMot(1);
		// A negative level checks that signs survive.
		odv.setLevel(-1);
		odv.setMatchQuality(950);
		// A nested field, written only if the creator reaches into the additional stop
		// information.
		odv.getAdditionalStopInformation().globalId = "gid-" + name;
		CoordInfoDetails details = new CoordInfoDetails();
		details.providerID = "bike";
		details.operatingAreaID = "op1";
		odv.setCoordInfoDetails(details);
		odv.getAttributes().put("usage", "departure");
		return odv;
	}

	private static Ticket ticket(String key, float fare) {
		Ticket ticket = new Ticket();
		ticket.setKey(key);
		ticket.setFare(fare);
		ticket.setCurrency("EUR");
		ticket.setUnits("2");
		ticket.setUnitName("Zonen");
		ticket.setTrafficNetworkId("net");
		return ticket;
	}
}
