package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Represents a Line in the data. Lines hold information about the name and the MOT (type of the line). 
 *
 */
public class Line implements IJPDataSerializable {
	
	public static short LINE_ID_FOOTPATH = -99;
	
	public short id = 0;
	public String name; 
	public byte motType = 1;
	public short overallServiceRestrictionID;
	public byte vmIndex = -1;
	
	public Line(){}
	
	public Line(short id, String name){
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Loads Lines from the provided data byte array into the Hashtable.
	 * @param data is the byte array to be parsed
	 * @throws MobileOfflineJPException if any error occurs during the deserialization
	 */
	public static void loadLines(Hashtable l, byte[] data) throws MobileOfflineJPException{
		// Records have variable length, so they are read in sequence. A repeated id replaces the
		// earlier entry.
		int pos = 0;
		
		while(pos < data.length){
			Line line = new Line();
			pos = line.deserialize(data, pos);
			
			l.put(new Short(line.id), line);
		}
	}

	/**
	 * @see IJPDataSerializable
	 */
	public int deserialize(byte[] data, int pos) throws MobileOfflineJPException {
		try{
			id = (short) DataConverter.getInstance().getWORD(data, pos);
			pos += 2;
			// Layout is id (2), name length (1), name bytes in DATA_ENCODING, motType (1), vmIndex
			// (1), overallServiceRestrictionID (2). The length is one unsigned byte, so an encoded
			// name holds at most 255 bytes.
			int strLen = DataConverter.getInstance().getUnsignedByte(data[pos]);
			pos++;
			
			name = new String(data, pos, strLen, DataManager.DATA_ENCODING);
			pos += strLen;
			motType = (byte) DataConverter.getInstance().getUnsignedByte(data[pos]);
			pos++;
			// This is kept as a signed byte, so a stored 255 reads back as -1, the same as the
			// default.
			vmIndex = (byte) DataConverter.getInstance().getUnsignedByte(data[pos]);
			pos++;
			overallServiceRestrictionID = (short) DataConverter.getInstance().getWORD(data, pos);
			pos += 2;
		}catch(Exception ex){
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
		
		return pos;
	}
	
	public Object getKey() {
		return new Short(id);
	}

	public byte getMot() {
		// This returns vmIndex. motType is a separate field.
		return vmIndex;
	}
	
	/**
	 * @see IJPDataSerializable
	 */
	public int getRequiredBytes() {
		int l = 0;
		
		// id, motIndex, overallservice restriction id
		// string length byte, byte motType
		l = 2 + 1 + 2 + 2;
		
		try {
			l+= name.getBytes(DataManager.DATA_ENCODING).length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Example: a name of 4 encoded bytes needs 7 + 4 = 11 bytes.
		return l;
	}

	/**
	 * @see IJPDataSerializable
	 */
	public byte[] serialize() {
		int pos = 0;
		byte[] data = new byte[this.getRequiredBytes()];
		
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(id), data, pos);
		pos += 2;
		//length name
		
		try {
			data[pos] = (byte) name.getBytes(DataManager.DATA_ENCODING).length;
			pos++;
			DataConverter.getInstance().insertIntoArray(name.getBytes(DataManager.DATA_ENCODING), data, pos);
			pos += name.getBytes(DataManager.DATA_ENCODING).length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		data[pos] = motType;
		pos++;
		data[pos] = vmIndex;
		pos++;
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(overallServiceRestrictionID), data, pos);
		
		return data;
	}

	
}
