/*
 * Tests the offline data layer in four ways. It round-trips each record type through its static
 * loader, and checks DataConverter's byte order and its rejection of a truncated record. It also
 * checks the ConnectionInfo flag bits one at a time and note gathering for a departure through the
 * DataManager singleton's tables.
 */
package com.ixvatro.offline.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The offline timetable records: written back to back, loaded by their load method and written
 * again, they give the same bytes (so every field came back).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDataTest {

	/**
	 * Concatenates the serialized records as a data stream holds them, and checks each record's
	 * getRequiredBytes against its actual length.
	 */
	private static byte[] join(IJPDataSerializable... records) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (IJPDataSerializable r : records) {
			byte[] b = r.serialize();
			assertEquals(r.getRequiredBytes(), b.length);
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	/**
	 * Equality is judged by serializing both sides, so the record types need no equals method.
	 */
	private static void assertLoaded(IJPDataSerializable expected, Object loaded) {
		assertArrayEquals(expected.serialize(), ((IJPDataSerializable)loaded).serialize());
	}

	@Test
	public void everyRecordLoadsBackAsWritten() throws Exception {
		// A negative serving line, a negative realY and a second stop with no lines cover signed
		// fields and empty lists.
		Stop stop = new Stop(70001, "Marienplatz Süd", (short)3);
		stop.addServingLine((short)7);
		stop.addServingLine((short)-2);
		stop.realX = 4468123;
		stop.realY = -5;
		Stop bare = new Stop(2, "X", (short)1);
		Hashtable stops = new Hashtable();
		// Stops are looked up with an int that autoboxes to Integer.
		Stop.loadStops(stops, join(stop, bare));
		assertLoaded(stop, stops.get(70001));
		assertLoaded(bare, stops.get(2));

		POI poi = new POI((short)5, "Museum");
		poi.addAssignedStop(70001, (byte)3);
		poi.addAssignedStop(2, (byte)12);
		Hashtable pois = new Hashtable();
		POI.loadPOIs(pois, join(poi));
		assertLoaded(poi, pois.get(poi.getKey()));

		// The last place has an empty name, so its record is only 3 bytes long.
		Place town = new Place();
		town.id = 300;
		town.name = "Freising";
		Place unnamed = new Place();
		unnamed.id = 301;
		unnamed.name = "";
		Hashtable places = new Hashtable();
		Place.loadPlaces(places, join(town, unnamed), null);
		// These tables are read with Short keys, hence the casts. A plain int would box to Integer
		// and find nothing.
		assertLoaded(town, places.get((short)300));
		assertLoaded(unnamed, places.get((short)301));

		Direction direction = new Direction((short)9, "Richtung Flughafen");
		Hashtable directions = new Hashtable();
		Direction.loadDirections(directions, join(direction), null);
		assertLoaded(direction, directions.get((short)9));

		Line line = new Line((short)12, "S8");
		line.motType = 3;
		line.vmIndex = 4;
		line.overallServiceRestrictionID = 6;
		Hashtable lines = new Hashtable();
		Line.loadLines(lines, join(line));
		assertLoaded(line, lines.get((short)12));

		Note note = new Note();
		note.id = 4;
		note.contentType = Note.TYPE_BICYCLE_REGULATION;
		note.text = "Fahrradmitnahme möglich";
		Hashtable notes = new Hashtable();
		Note.loadNotes(notes, join(note), null);
		assertLoaded(note, notes.get((short)4));

		NoteIndex noteIndex = new NoteIndex();
		noteIndex.id = 8;
		noteIndex.firstDepartureID = 100000;
		noteIndex.sequenceNumber = 2;
		noteIndex.addNote((short)4);
		Hashtable noteIndices = new Hashtable();
		NoteIndex.loadNoteIndices(noteIndices, join(noteIndex));
		assertLoaded(noteIndex, noteIndices.get((short)8));

		JourneyPatternTime jpt = new JourneyPatternTime();
		jpt.id = 21;
		// PartialRoute is an inner class, so it is created through the jpt instance.
		JourneyPatternTime.PartialRoute part = jpt.new PartialRoute();
		part.directionId = 9;
		part.noteIndexID = -1;
		// stops, waitDuration and duration each get one entry per stop of the route.
		part.stops = new int[] { 70001, 2 };
		part.waitDuration = new byte[] { 0, 1 };
		part.duration = new byte[] { 5, 0 };
		jpt.addPartialRoute(part);
		Hashtable jpts = new Hashtable();
		JourneyPatternTime.loadJourneyPatternTimes(jpts, join(jpt), null);
		assertLoaded(jpt, jpts.get((short)21));

		FirstDepartures fd = new FirstDepartures();
		fd.id = 100000;
		fd.serviceRestrictionID = 6;
		fd.lineID = 12;
		FirstDepartures.TripLaunch launch = fd.new TripLaunch();
		// A negative departure time checks that the field keeps its sign.
		launch.depTime = -30;
		launch.journeyPatternID = 21;
		fd.launches = new FirstDepartures.TripLaunch[] { launch };
		Hashtable<Short, Hashtable<Short, Integer>> vessels = new Hashtable<>();
		Hashtable lineIndex = new Hashtable();
		Hashtable<Integer, FirstDepartures> fds = new Hashtable<>();
		FirstDepartures.loadFirstDepartures(vessels, lineIndex, fds, join(fd), null);
		assertLoaded(fd, fds.get(100000));
		assertEquals(Integer.valueOf(100000), vessels.get((short)6).get((short)12));

		LineConnection lc = new LineConnection();
		lc.sourceLineID = 12;
		LineConnection.Interchange lci = lc.new Interchange();
		lci.targetLineID = 13;
		lci.fromStopID = 70001;
		lci.toStopID = 2;
		lc.interchanges = new LineConnection.Interchange[] { lci };
		Hashtable lcs = new Hashtable();
		LineConnection.loadLineConnections(lcs, join(lc), null);
		assertLoaded(lc, lcs.get((short)12));

		ConnectionInfo ci = new ConnectionInfo();
		ci.sourceLineID = 12;
		ci.destinationLineID = 13;
		ci.sourceStopID = 70001;
		ci.destinationStopID = 2;
		ci.arrivalTime = 600;
		ci.departureTime = 605;
		ci.serviceRestricitonID = 6;
		ci.flags = (byte)ConnectionInfo.GUARANTEED_CONNECTION;
		Hashtable cis = new Hashtable();
		// The same record goes in twice. Records sharing one key collect in an ArrayList instead
		// of replacing each other.
		ConnectionInfo.loadConnectionInfo(cis, join(ci, ci));
		ArrayList sameLines = (ArrayList)cis.get(ci.getKey());
		assertEquals(2, sameLines.size());
		assertLoaded(ci, sameLines.get(1));

		AssignedStop as = new AssignedStop();
		as.stopID = 70001;
		as.assignedStops = new int[] { 2, 3 };
		Hashtable ass = new Hashtable();
		AssignedStop.loadAssignedStops(ass, join(as));
		assertLoaded(as, ass.get(70001));

		ServiceRestrictions sr = new ServiceRestrictions();
		sr.id = 6;
		// The largest positive int and a value with the top bit set check that all 32 bits of each
		// validity word come back.
		sr.validity = new int[] { 0x7FFFFFFF, 0x80000001 };
		Vector srs = new Vector();
		// This loader takes the data and a start offset of 0, and appends to a Vector in order.
		ServiceRestrictions.loadServiceRestrictions(join(sr), 0, srs);
		assertLoaded(sr, srs.get(0));

		StopConnection sc = new StopConnection();
		sc.sourceStopID = 70001;
		StopConnection.Interchange sci = sc.new Interchange();
		sci.stopID = 2;
		sci.lineID = 12;
		sc.interchanges = new StopConnection.Interchange[] { sci };
		Hashtable scs = new Hashtable();
		StopConnection.loadStopConnections(scs, join(sc));
		assertLoaded(sc, scs.get(70001));
	}

	@Test
	public void numbersAreLittleEndianAndCutOffDataIsAFormatError() throws Exception {
		DataConverter dc = DataConverter.getInstance();
		// 0x01020304 is written low byte first, as 4, 3, 2, 1.
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, dc.DWORDToBytes(0x01020304));
		byte[] minusTwo = dc.signedWORDToBytes(-2);
		// -2 as a 16-bit word is 0xFFFE, which reads as 65534 unsigned and -2 signed.
		assertEquals(65534, dc.getWORD(minusTwo, 0));
		assertEquals(-2, dc.getSignedWORD(minusTwo, 0));
		// The unsigned read returns a long, so -1 comes back as 4294967295.
		assertEquals(0xFFFFFFFFL, dc.getDWORD(dc.DWORDToBytes(-1), 0));

		byte[] data = new Stop(1, "Ostbahnhof", (short)1).serialize();
		// Drops the final byte so that the stop record is incomplete.
		byte[] cut = dc.getSubArray(data, 0, data.length - 1);
		try {
			Stop.loadStops(new Hashtable(), cut);
			// Reached only if the cut record loaded without an exception.
			fail();
		} catch (MobileOfflineJPException expected) {
		}
	}

	@Test
	public void connectionFlagsAreReadEachOnItsOwn() throws Exception {
		ConnectionInfo guaranteed = new ConnectionInfo();
		// Two flags are set together, and each getter must test only its own bit, so the other two
		// report false.
		guaranteed.flags = (byte)(ConnectionInfo.GUARANTEED_CONNECTION | ConnectionInfo.CHANGE_OF_MOT);
		ConnectionInfo read = new ConnectionInfo();
		read.deserialize(guaranteed.serialize(), 0);
		assertTrue(read.isGuaranteedConnection());
		assertFalse(read.isKeepSitting());
		assertFalse(read.isEnoughTimeEvenWithoutGuarantee());

		// Assigning flags directly, with no deserialize, checks that the getters read the current
		// field value.
		read.flags = (byte)ConnectionInfo.KEEP_SITTING;
		assertTrue(read.isKeepSitting());
		assertFalse(read.isGuaranteedConnection());
	}

	@Test
	public void departureGathersTheNotesOfItsLaunch() throws Exception {
		// The notes and noteIndices maps belong to the DataManager singleton, so the entries put
		// here stay in it after this test.
		DataManager dm = DataManager.getInstance();
		Note note = new Note();
		note.id = 4;
		note.text = "Zug hält nicht in Moosach";
		dm.notes.put(note.getKey(), note);
		NoteIndex launchNotes = new NoteIndex();
		launchNotes.id = 8;
		launchNotes.firstDepartureID = 100000;
		launchNotes.sequenceNumber = 2;
		launchNotes.addNote((short)4);
		dm.noteIndices.put(launchNotes.getKey(), launchNotes);

		// Departure is an inner class of FirstDepartures, so it needs an outer instance.
		FirstDepartures.Departure departure = new FirstDepartures().new Departure();
		departure.firstDeparturesID = 100000;
		departure.sequenceNumber = 2;
		// The departure carries the same first-departures ID and sequence number as the note
		// index, 100000 and 2. Gathering yields that index's single note, 4.
		departure.gatherNotes(dm);
		assertEquals(1, departure.notes.size());
		assertEquals(note, departure.notes.get(0));
	}
}
