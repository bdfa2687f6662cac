package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

/**
 * Desscribes a stop.
 * 
 *
 */
public class AssignedStop implements IJPDataSerializable {

	/**
	 * Parses a byte array for elements.
	 * 
	 * @param elements Hashmap keyed by Integer - AssignedStop
	 * @param data Binary data
	 * @throws MobileOfflineJPException if the data format is invalid
	 */
	public static void loadAssignedStops(Hashtable elements, byte[] data) throws MobileOfflineJPException 
	{
		// Records are read back to back until data is used up, so empty data adds nothing. A
		// truncated last record raises the format error after earlier records are already stored.
		int index = 0;
		AssignedStop element;

		while (index < data.length) {

			element = new AssignedStop();
			index = element.deserialize(data, index);

			// A later record with the same stop ID replaces the earlier one.
			elements.put(new Integer(element.stopID), element);

		}
	}

	/** Stop ID       */
	public int stopID = -1;
	/** Assigned stops */
	public int assignedStops[];
	
    /**
     * Deserializes the Java object.
     *
     * @param data - the binary data to deserialize
     * @param startIndex - the start offset in the data
     *
     * @return the index of the next byte to deserialize
     */
    public int deserialize(byte[] data, int startIndex) throws MobileOfflineJPException 
    {
    	// Record layout: 4-byte stop ID, 1-byte count, then that many 4-byte stop IDs.
    	int index = startIndex;
    	try {
    		stopID = (int)DataConverter.getInstance().getDWORD(data, index);
    		index += 4;

    		byte length = data[index++];
    		
    		assignedStops = new int[length];
    		for (int i = 0 ; i < length ; i++) {
    			assignedStops[i] = (int)DataConverter.getInstance().getDWORD(data, index);
    			index += 4;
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
    public Object getKey() 
    {
        return new Integer(stopID);
    }

    
    /**
     * Returns the amount of bytes required to serialize the Java object.
     *
     * @return the amount of required bytes
     */
    public int getRequiredBytes() {
    	// Must match the layout in deserialize. For example, 3 assigned stops need 4 + 1 + 12 = 17
    	// bytes.
    	return 4 + 1 + assignedStops.length * 4;
    }

    /**
     * Serializes the Java object.
     *
     * @return the byte representation of the object
     */
    public byte[] serialize() {
   	    byte[] buffer = new byte[getRequiredBytes()];

    	DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(stopID), buffer, 0);
    	int index = 4;

   	    // The count takes one byte, mirroring the read in deserialize.
   	    buffer[index++] = (byte)assignedStops.length;
   	    for (int i = 0 ; i < assignedStops.length ; i++, index += 4)
   	    {
   	    	DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(assignedStops[i]), buffer, index);
   	    }
    	
    	return buffer;
    }

}
