package com.ixvatro.offline.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds the loaded offline timetable tables that records refer to by id (notes, note indices,
 * journey pattern times) and formats timetable times. The tables are the ones the static load
 * methods of the record classes fill, e.g. {@code Note.loadNotes(dm.notes, data, null)}.
 */
public class DataManager {

	/**
	 * Charset of all strings in the data. Their length prefix counts encoded bytes, so any charset
	 * round-trips; UTF-8 keeps every character of a name.
	 */
	public static String DATA_ENCODING = "UTF-8";

	private static final DataManager instance = new DataManager();

	/** Short id to Note. */
	public final Hashtable notes = new Hashtable();
	/** Short id to NoteIndex. */
	public final Hashtable noteIndices = new Hashtable();
	/** Short id to JourneyPatternTime. */
	public final Hashtable journeyPatternTimes = new Hashtable();

	public static DataManager getInstance() {
		return instance;
	}

	public Note getNote(short noteID) {
		return (Note)notes.get(new Short(noteID));
	}

	public NoteIndex getNoteIndex(short noteIndexID) {
		return (NoteIndex)noteIndices.get(new Short(noteIndexID));
	}

	/**
	 * Finds the note index written for one launch of a first departures record. Note indices are
	 * keyed by their own id, so this walks the table.
	 */
	public NoteIndex getNoteIndex(int firstDeparturesID, short sequenceNumber) {
		Enumeration e = noteIndices.elements();
		while (e.hasMoreElements()) {
			NoteIndex ni = (NoteIndex)e.nextElement();
			if (ni.firstDepartureID == firstDeparturesID && ni.sequenceNumber == sequenceNumber) {
				return ni;
			}
		}
		return null;
	}

	public JourneyPatternTime getJourneyPatternTime(short journeyPatternID) {
		return (JourneyPatternTime)journeyPatternTimes.get(new Short(journeyPatternID));
	}

	/**
	 * @param time milliseconds since the epoch, as in departure and trip times
	 */
	public String getDate(long time) {
		return new SimpleDateFormat("dd.MM.yyyy").format(new Date(time));
	}

	/**
	 * @param time milliseconds since the epoch, as in departure and trip times
	 */
	public String getTime(long time) {
		return new SimpleDateFormat("HH:mm").format(new Date(time));
	}
}
