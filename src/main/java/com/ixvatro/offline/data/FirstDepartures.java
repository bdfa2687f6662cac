package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Data type describes the first departure of a line (in general based on journey patterns).
 * 
 * 
 */
public class FirstDepartures implements IJPDataSerializable {

	/**
	 * The trip launch times of a single journey pattern.
	 * 
	 * 
	 */
	public class TripLaunch {
		/**
		 * depTime is read and written as a signed word, so it may be negative.
		 */
		public short depTime;
		public short journeyPatternID;
	}

	/**
	 * A departure from a stop.
	 * 
	 * 
	 */
	public class Departure {
		public short directionID;
		public String directionTowardsText;
		public short sequenceNumber;
		public int originStopID;
		public int lastStopID;
		public long departureTime;
		public int firstDeparturesID;
		public short journeyPatternID;

		public short lineID;

		public ArrayList notes = new ArrayList();

		/**
		 * Merges all notes of the departure into a list of notes independent from whether they belong to the partial
		 * route or the whole journey pattern.<br/>
		 * First the note index of the first departure is resolved and its notes added. If there are no notes determined
		 * on basis of the note index then all note indices of partial routes of the journey's path will be collected.
		 * 
		 * @param dm the data manager to resolve notes with
		 */
		public void gatherNotes(DataManager dm) {
			// Notes are rebuilt from scratch on every call.
			notes.clear();
			
			// -1 marks an unset ID. The first-departure note index is used only when both IDs are
			// set, and if found it replaces the per-route fallback entirely.
			if (firstDeparturesID != -1 && sequenceNumber != -1) {
				// get note index for the first departures of the line
				NoteIndex ni = dm.getNoteIndex(firstDeparturesID, sequenceNumber);
				if (ni != null) {
					notes.addAll(ni.getAllNotes()); // add all of them
					return;
				}
			}

			// there's no index yet, so use all note indices of the partial routes
			if (journeyPatternID >= 0 ) {
				// Fallback: collect the notes of every partial route of the journey pattern that
				// has a note index.
				JourneyPatternTime jpt = dm.getJourneyPatternTime(journeyPatternID);

				if (jpt != null) {
					for (int i = 0 ; i < jpt.partialRoutes.length ; i++) {
						if (jpt.partialRoutes[i].noteIndexID >= 0) {
							// the partial route has a note index
							NoteIndex ni2 = dm.getNoteIndex(jpt.partialRoutes[i].noteIndexID);
							if (ni2 != null) {
								ArrayList arl = ni2.getAllNotes();
								for ( int j = 0 ; j < arl.size() ; j++) {
									Note note = (Note)arl.get(j);
									// Partial routes can share notes, so a note already in the
									// list (by Note.equals) is skipped.
									if (!notes.contains(note)) {
										notes.add(note);
									}
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Compares two departures and returns true if they are matching
		 * @param departure to compare to this
		 * @return true if both departures match
		 */
		public boolean equals(Departure departure) {
			// Matches on time, line, origin stop and direction only. This overloads rather than
			// overrides Object.equals, so collection methods such as contains do not call it.
			return this.departureTime == departure.departureTime &&
				this.lineID == departure.lineID &&
				this.originStopID == departure.originStopID &&
				this.directionID == departure.directionID;
		}

		/**
		 * Returns the textual representation of the object
		 * 
		 * @return the textual representation
		 */
		public String toString() {
			DataManager dm = DataManager.getInstance();

			return 
				dm.getDate(this.departureTime) + " " + 
				dm.getTime(this.departureTime) + " from " + 
				this.originStopID + " with " + this.lineID;
		}

	}

	/**
	 * A itinerary.
	 * 
	 * 
	 */
	public class Trip {
		public long departureTime;
		public long arrivalTime;
		public int originStopID;
		public int destinationStopID;

		/**
		 * -1 marks the optional references as unset.
		 */
		public short directionID = -1;
		public int firstDepartureID = -1;
		public short journeyPatternID = -1;
		public int lastStopID = -1;
		public short sequenceNumber = -1;

		/**
		 * Returns the textual representation of the object
		 * 
		 * @return the textual representation
		 */
		public String toString() {
			DataManager dm = DataManager.getInstance();

			return 
					dm.getDate(this.departureTime) + " " + 
					dm.getTime(this.departureTime) + " from " + 
					this.originStopID + " to " + this.destinationStopID;
		}

	}

	/**
	 * Reads the binary data representation and stores data into given vessels.
	 * 
	 * @param vessels   Hashtable keyed by Short and values are of type Hashtables keyed by line ID and pointing onto First Departures IDs
	 * @param lineIndex Hashtable keyed by Short and values are of type ArrayList containing integers
	 * @param elements  Hashtable keyed by Integer - FirstDepartures
	 * @param data      binary data to read
	 * @param lookFor   a first departures ID to look for or null
	 * 
	 * @throws MobileOfflineJPException if the data format is invalid
	 * 
	 * @see #deserialize(byte[], int)
	 */
	public static void loadFirstDepartures(Hashtable<Short, Hashtable<Short, Integer>> vessels, Hashtable lineIndex, Hashtable<Integer, FirstDepartures> elements, byte[] data, Integer lookFor) throws MobileOfflineJPException {
		int index = 0;
		FirstDepartures element;

		// Records are read back to back until data is used up. A truncated record raises the
		// format error after earlier records are already stored.
		while (index < data.length) 
		{
			element = new FirstDepartures();
			index = element.deserialize(data, index);

			// With a filter, non-matching records are parsed only to advance index, and the loop
			// stops after the first match is stored.
			if ( lookFor != null) {
				if ( lookFor.intValue() != element.id ) {
					continue;
				}
			}
			
			// lineIndex is optional. It collects every first-departures id per line, in data
			// order, including duplicates.
			if (lineIndex != null) {
				Short key = new Short(element.lineID);
				if ( !lineIndex.containsKey(key) ) {
					lineIndex.put(key, new ArrayList());
				}
				ArrayList lookup = (ArrayList)lineIndex.get(key);
				lookup.add(new Integer(element.id));
			}
			
			// vessels maps service restriction, then line, to a first-departures id. A later
			// record for the same pair replaces the earlier id.
			if ( vessels.containsKey(element.serviceRestrictionID)) {
				vessels.get(element.serviceRestrictionID).put(element.lineID, new Integer(element.id));
			} else {
				Hashtable<Short, Integer> vessel = new Hashtable<>();
				vessel.put(element.lineID, new Integer(element.id));
				vessels.put(element.serviceRestrictionID, vessel);
			}

			elements.put(new Integer(element.id), element);

			if ( lookFor != null ) {
				break;
			}

		}
	}

	/**
	 * 4 Byte ID of the journey profile [Dieser ID ist zugleich der Suchindex] (Primary
	 * DWORD 0[4] Key)
	 */
	public int id;

	/** One related service restriction ID */
	public short serviceRestrictionID;

	/** One Related Line ID */
	public short lineID;

	/** List of TripLaunches */
	public TripLaunch[] launches = new TripLaunch[0];

	/**
	 * Deserializes the Java object.
	 * 
	 * @param data - the binary data to deserialize
	 * @param startIndex - the start offset in the data
	 * 
	 * @return the index of the next byte to deserialize
	 */
	public int deserialize(byte[] data, int startIndex) throws MobileOfflineJPException {

		// Record layout: id (4), service restriction (2), line (2), launch count (2), then for
		// each launch a signed departure time (2) and a journey pattern id (2).
		int index = startIndex;
		
		try {
			id = (int) DataConverter.getInstance().getDWORD(data, index);
			index += 4;

			serviceRestrictionID = (short) DataConverter.getInstance().getWORD(data, index);
			index += 2;

			lineID = (short) DataConverter.getInstance().getWORD(data, index);
			index += 2;

			int length = DataConverter.getInstance().getWORD(data, index);
			index += 2;
			launches = null;

			launches = new TripLaunch[length];

			for (int i = 0; i < length; i++) {
				launches[i] = new TripLaunch();
				launches[i].depTime = (short) DataConverter.getInstance().getSignedWORD(data, index);
				index += 2;
				launches[i].journeyPatternID = (short) DataConverter.getInstance().getWORD(data, index);
				index += 2;
			}
		} catch (Exception e) {
			// Any failure, including reading past the end of data, is reported as a format error.
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}

		return index;
	}

	/**
	 * Returns the key used to store the element.
	 * 
	 * @return the key
	 */
	public Object getKey() {
		return new Integer(id);
	}

	/**
	 * Returns the amount of bytes required to serialize the Java object.
	 * 
	 * @return the amount of required bytes
	 */
	public int getRequiredBytes() {
		// 10-byte header plus 4 bytes per launch. For example, 3 launches need 10 + 12 = 22 bytes.
		int result = 8 + 2; /* serviceRestrictionID, id, lineID, launches.length */

		result += 4 * launches.length; /* launches */
		return result;
	}

	/**
	 * Serializes the Java object.
	 * 
	 * @return the byte representation of the object
	 */
	public byte[] serialize() {
		byte[] buffer = new byte[getRequiredBytes()];

		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(id), buffer, 0);
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(serviceRestrictionID), buffer, 4);
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(lineID), buffer, 6);
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(launches.length), buffer, 8);

		int index = 10;

		for (int i = 0; i < launches.length; i++) {
			TripLaunch launch = launches[i];

			// depTime uses the signed converter here and in deserialize, so negative times
			// round-trip.
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().signedWORDToBytes(launch.depTime), buffer, index);
			index += 2;

			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(launch.journeyPatternID), buffer, index);
			index += 2;
		}

		return buffer;
	}

}
