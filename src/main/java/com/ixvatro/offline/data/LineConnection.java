package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

/**
 * Represents a Line Connection (JPCC). 
 * Connections are saved for every Line and contain information about the next reachable lines (can by the same line).
 * 
 *
 */
public class LineConnection implements IJPDataSerializable {
	/**
	 * source line id
	 */
	public short sourceLineID = 0;
	/**
	 * Contains all reachable interchanges for one line
	 */
	public Interchange[] interchanges;
	
	
	
	public class Interchange{
		public short targetLineID;
		public int fromStopID;
		public int toStopID;
		/**
		 * These defaults apply only to interchanges built in code. deserialize overwrites every
		 * field.
		 */
		public byte interchangeTime = 1;
		public short serviceRestrictionID = -1;
	}
	
	/**
	 * loads LineConnections from the provided data byte array into the Hashtable.
	 * If lineID is null all line connections are loaded, otherwise only the corresponding @see LineConnection.
	 * @param data is the byte array to be parsed
	 * @param lineID is the filter key of the LineConnections to be loaded
	 * @throws MobileOfflineJPException if any error occurs during the deserialization
	 */
	public static void loadLineConnections(Hashtable lc, byte[] data, Short lineID) throws MobileOfflineJPException {
		// With a lineID, reading stops at the first matching record. Earlier records are parsed
		// only to advance pos. No match leaves the table unchanged, and without a filter a
		// repeated id replaces the earlier entry.
		int pos = 0;
		
		while(pos < data.length){
			LineConnection connection = new LineConnection();
			pos = connection.deserialize(data, pos);
			
			if(lineID != null){
				if(lineID.shortValue() == connection.sourceLineID){
					lc.put(new Short(connection.sourceLineID), connection);
					break;
				}
			}else{
				lc.put(new Short(connection.sourceLineID), connection);
			}
		}
	}
	
	/**
	 * @see IJPDataSerializable
	 */
	public int deserialize(byte[] data, int pos) throws MobileOfflineJPException {
		try{
			sourceLineID = (short) DataConverter.getInstance().getWORD(data, pos);
			pos += 2;
			// The count is read unsigned, as serialize writes it.
			int entryCount = DataConverter.getInstance().getWORD(data, pos);
			pos += 2;
			this.interchanges = new Interchange[entryCount];
			
			for(int i = 0; i < entryCount; i++){
				interchanges[i] = new Interchange();
				
				interchanges[i].targetLineID = (short) DataConverter.getInstance().getWORD(data, pos);
				pos += 2;
				interchanges[i].fromStopID = (int) DataConverter.getInstance().getDWORD(data, pos);
				pos += 4;
				interchanges[i].toStopID = (int) DataConverter.getInstance().getDWORD(data, pos);
				pos += 4;
				// The time is copied as a raw signed byte, not through getUnsignedByte.
				interchanges[i].interchangeTime = data[pos];
				pos++;
				interchanges[i].serviceRestrictionID = (short) DataConverter.getInstance().getWORD(data, pos);
				pos += 2;
			}
		}catch(Exception ex){
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
		
		return pos;
	}
	
	/**
	 * @inheritDoc
	 */
	public Object getKey() {
		return new Short(sourceLineID);
	}

	/**
	 * @see IJPDataSerializable
	 */
	public int getRequiredBytes() {
		// Each interchange takes 13 bytes: target line (2), from stop (4), to stop (4), time (1)
		// and restriction (2). Example: 3 interchanges need 4 + 39 = 43 bytes. interchanges stays
		// null until deserialize or an assignment sets it.
		return 2 + 2 + interchanges.length * 13;
	}

	/**
	 * @see IJPDataSerializable
	 */
	public byte[] serialize() {
		int pos = 0;
		byte[] data = new byte[this.getRequiredBytes()];
		
		//line id
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(sourceLineID), data, pos);
		pos += 2;
		//number of entries
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(interchanges.length), data, pos);
		pos += 2;
		
		for(int i = 0; i < interchanges.length; i++){
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(interchanges[i].targetLineID), data, pos);
			pos += 2;
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(interchanges[i].fromStopID), data, pos);
			pos += 4;
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(interchanges[i].toStopID), data, pos);
			pos += 4;
			data[pos] = interchanges[i].interchangeTime;
			pos++;
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(interchanges[i].serviceRestrictionID), data, pos);
			pos += 2;
		}
		
		return data;
	}

}
