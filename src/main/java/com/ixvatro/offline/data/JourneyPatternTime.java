package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

/**
 * Represents a Journey Pattern Time (JPTT). 
 * A Journey Pattern time consists of one or more PartialRoutes where the train travels along direction. 
 *
 */
public class JourneyPatternTime implements IJPDataSerializable {
	public short id = 0;
	public PartialRoute[] partialRoutes = new PartialRoute[0];
	
	
	/**
	 * Represents a partial Route in a @see JourneyPatternTime.
	 * JourneyTimes do not contain too much information, so they refer to a partial route which will be travelled. 
	 */
	public class PartialRoute{
		//time in minutes to travel from stop to stop
		public byte[] duration = new byte[0];
		//all stops of the partial route
		public int [] stops = new int[0];
		//direction id
		public short directionId;
		//index of a note which must be displayed together with the journey pattern time
		public short noteIndexID = 0;
		//wait duration after arriving at a stop 
		public byte[] waitDuration = new byte[0];
	}

	
	/**
	 * loads Journey Pattern Times from the provided data byte array into the Hashtable using the indicated id.
	 * If the id value is null, all JPTTs are loaded!
	 * @param data is the byte array to be parsed
	 * @param id is the id of the JPTT
	 * @throws MobileOfflineJPException if any error occurs during the deserialization
	 */
	public static void loadJourneyPatternTimes(Hashtable journeyPatternTimes, byte[] data, Short id) throws MobileOfflineJPException{
		// Records have variable length, so they are parsed in sequence. With an id filter, earlier
		// records are still parsed only to advance pos. Parsing stops at the first match, and no
		// match leaves the table unchanged. Without a filter, a repeated id replaces the earlier
		// entry.
		int pos = 0;
		
		while(pos < data.length){
			JourneyPatternTime jptt = new JourneyPatternTime();
			
			pos = jptt.deserialize(data, pos);
			
			if(id != null){
				if(id.shortValue() == jptt.id){
					journeyPatternTimes.put(new Short(jptt.id), jptt);
					break;
				}
			}else{
				journeyPatternTimes.put(new Short(jptt.id), jptt);
			}
		}
	}
	
	/**
	 * Adds a partial route to the route 
	 * @param pr
	 */
	public void addPartialRoute(PartialRoute pr){
		int a = 0;
		// The array grows by exactly one, so n calls copy O(n²) elements. Anyone still holding the
		// old array keeps seeing the old contents.
		PartialRoute[] arr = new PartialRoute[partialRoutes.length + 1];
		
		for(a = 0; a < partialRoutes.length; a++){
			arr[a] = partialRoutes[a];
		}
		
		arr[partialRoutes.length] = pr;
		
		partialRoutes = arr;
	}

	/**
	 * @see IJPDataSerializable
	 */
	public int deserialize(byte[] data, int pos) throws MobileOfflineJPException {
		DataConverter dc = DataConverter.getInstance();
		
		try {
			// Layout is id (2), route count (1), then per route directionId (2), signed
			// noteIndexID (2), stop count (1), and per stop the stop id (4), wait (1) and travel
			// time (1). Any exception, such as reading past the end of truncated data, becomes
			// ERROR_DATA_FORMAT_INVALID.
			id = (short) dc.getWORD(data, pos);
			pos += 2;
			int numParts = dc.getUnsignedByte(data[pos]);
			pos++;
			this.partialRoutes = null;
			this.partialRoutes = new PartialRoute[numParts];
			
			for(int i = 0; i < numParts; i++){
				PartialRoute pr = new PartialRoute();
				
				pr.directionId = (short) dc.getWORD(data, pos);
				pos += 2;
				pr.noteIndexID = (short) dc.getSignedWORD(data, pos);
				pos += 2;
				
				int numStops = dc.getUnsignedByte(data[pos]);
				pos++;
				
				pr.stops = new int[numStops];
				pr.duration = new byte[numStops];
				pr.waitDuration = new byte[numStops];
				
				for(int s = 0; s < numStops; s++){
					pr.stops[s] = (int) dc.getDWORD(data, pos);
					pos += 4;
					pr.waitDuration[s] = (byte) dc.getUnsignedByte(data[pos]);
					pos++;
					pr.duration[s] = (byte) dc.getUnsignedByte(data[pos]);
					pos++;
				}
				
				this.partialRoutes[i] = pr;
			}
		} catch (Exception e) {
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
		
		return pos;
	}

	/**
	 * Returns the direction number of a stop.
	 * @param stop is the using stop
	 * @returns the direction number or -1 if the stop is not part of a JPTT
	 */
	public  short getDirectionAtStop(int stop) {
		// look in which partial route of the stop is
		for(int i = 0; i < this.partialRoutes.length; i++){
			// The first partial route listing the stop decides the direction.
			PartialRoute pr = this.partialRoutes[i];
			
			for(int j = 0; j < pr.stops.length; j++){
				if(pr.stops[j] == stop){
					return pr.directionId;
				}
			}
		}
		
		return -1;
	}

	/**
	 * Calculates the duration for one journey pattern time from one stop to the last stop of the route.
	 * @param from is the stop
	 * @param to is the destination stop
	 * @param destination
	 * @return the duration of the route in minutes
	 */
	public short getDurationTo(int from, int to, boolean destination) {
		short duration = 0;
		//duration up to the departure at the start stop
		short startDuration = 0;
		boolean startFound = false;
		
		//calculate result
		for(int i = 0; i < partialRoutes.length; i++){
			PartialRoute pr = partialRoutes[i];
			
			for(int j = 0; j < pr.stops.length; j++){
				int stopID = pr.stops[j];
				
				if(stopID == from){
					// duration[j] is the travel time from stop j to the next one. Example: stops
					// A, B, C with waits [0,1,0] and travel [5,3,0] give a departure offset of 6
					// at B and an arrival of 9 at C.
					startDuration = (short) (pr.waitDuration[j] + duration);
					
					// With a negative to and destination false, the departure offset is returned
					// at once, unless from is the last stop of the whole pattern.
					if(to < 0 && !destination && (j < pr.stops.length -1 || i < partialRoutes.length - 1)){
						return startDuration;
					}
					
					startFound = true;
				}else if(stopID == to){					
					if(startFound){
						if(destination){
							return duration;
						}else{
							return startDuration;
						}
					}else{
						// Meeting to before from means the pattern runs the other way.
						return -1;
					}
				}
				
				duration += pr.waitDuration[j];
				duration += pr.duration[j];
			}
		}
		
		return -1;
	}

	/**
	 * Returns the index number of a stop.
	 * @param stop is the stop
	 * @returns the index of the stop or -1 if the stop does not belong to the JPTT
	 */
	public int getIndexOf(int stop) {
		// The index counts across all partial routes. With routes of 3 and 2 stops, the first stop
		// of the second route has index 3.
		int count = 0;
		
		for(int i = 0; i < this.partialRoutes.length; i++){
			PartialRoute pr = this.partialRoutes[i];
			
			for(int j = 0; j < pr.stops.length; j++){
				int stopID = pr.stops[j];
				
				if(stopID == stop){
					return count;
				}
				
				count++;
			}
		}
		
		return -1;
	}
	
	public Object getKey() {
		return new Short(id);
	}

	/**
	 * @return last stop of this JPTT
	 */
	public int getLastStopID() {
		try{
			// Walks back from the last partial route and skips routes without stops. Any exception
			// also ends in -1.
			for(int pos = partialRoutes.length -1; pos >= 0; pos--){
				int max = 0;
	
				if(this.partialRoutes[pos].stops != null)
					max = this.partialRoutes[pos].stops.length;
				
				max--;
				
				if(max >= 0){
					return this.partialRoutes[pos].stops[max];
				}
			}
		}catch(Exception ex){
		}
		
		return -1;
	}

	/**
	 * @see IJPDataSerializable
	 */
	public int getRequiredBytes() {
		// Example: one route with 3 stops needs 3 + 5 + 3 * 6 = 26 bytes. This must stay in step
		// with serialize and deserialize.
		int length = 1 + 2;
		
		for(int i = 0; i < partialRoutes.length; i++){
			PartialRoute pr = partialRoutes[i];
			
			length += 2 * 2 + 1; //directionID, noteIndex, count stops
			length += pr.stops.length * 6; // stop, waitTime, stopTime
		}
		
		return length;
	}

	public long getTimeAt(int from, long deptime, int to, boolean destination){
		short duration = getDurationTo(from, to, destination);
		
		// An unreachable stop gives Long.MAX_VALUE, which is later than any real time. Minutes
		// become milliseconds, so 9 minutes adds 540000.
		if(duration == -1){
			return Long.MAX_VALUE;
		}
		
		return deptime + duration * 60000L;
	}

	/**
	 * Checks if from stop is before to stop. 
	 * @param from is the from stop
	 * @param to is the destination stop
	 * @return true if from stop is before to stop, otherwise false
	 */
	public boolean isRightSequence(int from, int to) {
		boolean startFound = false;
		
		for(int i = 0; i < this.partialRoutes.length; i++){
			PartialRoute pr = this.partialRoutes[i];
			
			for(int j = 0; j < pr.stops.length; j++){
				int stopID = pr.stops[j];
				
				// to is tested before from at each stop, so from == to gives false.
				if(stopID == to && !startFound){
					return false;
				}else if(stopID == to && startFound){
					return true;
				}
				
				if(stopID == from){
					startFound = true;
				}
			}
		}
		
		return false;
	}

	/**
	 * @see IJPDataSerializable
	 */
	public byte[] serialize() {
		DataConverter dc = DataConverter.getInstance();
		
		byte[] data = new byte[this.getRequiredBytes()];
		//id
		dc.insertIntoArray(DataConverter.getInstance().WORDToBytes(id), data, 0);
		//num partial routes
		data[2] = (byte) partialRoutes.length;
		int pos = 3;
		
		for(int i = 0; i < partialRoutes.length; i++){
			PartialRoute pr = partialRoutes[i];
			int len = pr.stops.length;
			
			dc.insertIntoArray(dc.WORDToBytes(pr.directionId), data, pos);
			pos += 2;
			dc.insertIntoArray(dc.signedWORDToBytes(pr.noteIndexID), data, pos);
			pos += 2;
			
			//length stops
			data[pos] = (byte) len;
			pos++;
			
			for(int j = 0; j < len; j++){
				dc.insertIntoArray(dc.DWORDToBytes(pr.stops[j]), data, pos);
				pos += 4;
				data[pos] = pr.waitDuration[j];
				pos++;
				data[pos] = pr.duration[j];
				pos++;
			}
		}
		
		return data;
	}
}
