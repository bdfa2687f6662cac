package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * A direction describe where to or from a line will travel/comes. The same line may have 
 * multiple directions.
 * 
 *
 */
public class Direction implements IJPDataSerializable {

	/** ID */
	public short id;

	/** Description */
	public String description;

	public Direction() { };

	/**
	 * @param id the direction ID
	 * @param description the direction description
	 */
	public Direction( short id, String description ) {
		super();
		this.id = id;
		this.description = description;
	}

	
	/**
	 * Parses a byte array for elements.
	 * 
	 * @param elements - the elements to test against
	 * @param data - the binary data
	 * @param lookFor a filter or null to create all directions
	 * 
	 * @return the element if one was matched
	 * 
	 * @throws MobileOfflineJPException if the data format is invalid
	 * 
	 * @see #deserialize(byte[], int)
	 */
	public static Direction loadDirections(Hashtable elements, byte[] data, Short lookFor) throws MobileOfflineJPException {
		int index = 0;
		Direction element = null;

		// Records are read back to back until data is used up. Empty data adds nothing.
		while (index < data.length) {

			element = new Direction();
			index = element.deserialize(data, index);

			// With a filter, records are only scanned: the first one with a matching id is
			// returned and nothing is put into elements. Null is returned when no record matches,
			// and also whenever no filter is given.
			if ( lookFor != null ) {
				if ( lookFor.shortValue() != element.id ) {
					continue;
				}
				
				return element;
			}
			
			// Without a filter, a later record with the same id replaces the earlier one.
			elements.put(new Short(element.id), element);

		}
		
		return null;
	}

	/**
	 * Deserializes the Java object.
	 * 
	 * @param data - the binary data to deserialize
	 * @param startIndex - the start offset in the data
	 * 
	 * @return the index of the next byte to deserialize
	 * 
	 * @throws MobileOfflineJPException if the data format is invalid
	 */
	public int deserialize(byte[] data, int startIndex) throws MobileOfflineJPException {

		DataConverter dc = DataConverter.getInstance();
		int index = startIndex;
		
		try {
			// Record layout: 2-byte id, 1-byte text length read unsigned (0 to 255), then that
			// many bytes of text in DataManager.DATA_ENCODING.
			id = (short)dc.getWORD(data, index);
			index += 2;

			int textlen = dc.getUnsignedByte(data[index]);
			index += 1;
			
			byte[] subarray = dc.getSubArray(data, index, textlen);
			index += textlen;

			description = new String(subarray, DataManager.DATA_ENCODING);
		} catch ( Exception e ) {
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}

		return index;
	}

	/**
	 * Returns the {@link Short} key used to store the element.
	 * 
	 * @return new Short(id)
	 */
	public Object getKey() {
		return new Short(id);
	}

	/**
	 * Returns the amount of bytes required to serialize the Java object.
	 * 
	 * @return the amount of required bytes
	 */
	public int getRequiredBytes() {

		int ret = 2/*id*/;

		/* string */
		try {
			// Counts encoded bytes, not characters, because the length prefix is a byte count.
			ret += description.getBytes(DataManager.DATA_ENCODING).length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		/* string size */
		ret += 1;

		return ret;
	}

	/**
	 * Serializes the Java object.
	 * 
	 * @return the binary data representation of the object
	 */
	public byte[] serialize() {

		DataConverter dc = DataConverter.getInstance();

		byte[] buffer = new byte[getRequiredBytes()];

		dc.insertIntoArray(dc.WORDToBytes(id), buffer, 0);

		try {
			// The prefix is written as a single byte and read back unsigned, so encoded text of up
			// to 255 bytes round-trips.
			int index = 2;

			// string
			buffer[index++] = (byte)description.getBytes(DataManager.DATA_ENCODING).length;
			dc.insertIntoArray(description.getBytes(DataManager.DATA_ENCODING), buffer, index);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return buffer;
	}

}
