package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Describes a connection to another line.
 * 
 *
 */
public class ConnectionInfo implements IJPDataSerializable {

	/**
	 * Masks tested against flags by the is... methods below. A method returns true when any bit of
	 * its mask is set in flags.
	 */
	public static int INTERCHANGE_TIME_SUFFICIENT = 0x20;
	public static int CHANGE_OF_MOT = 0x02;
	public static int THROUGH_COACH = 0x32;
	public static int INVISIBLE_VIA = 0x01;
	public static int KEEP_SITTING = 0x10;
	public static int GUARANTEED_CONNECTION = 0x04;
	public static int INVISIBLE_DESTINATION = 0x08;

	public static String INTERCHANGE_TIME_SUFFICIENT_KEY = "ConnectionInfo_InterchangeTimesufficient";
	public static String CHANGE_OF_MOT_KEY = "ConnectionInfo_ChangeOfMot";
	public static String THROUGH_COACH_KEY = "ConnectionInfo_ThroughCoach";
	public static String INVISIBLE_VIA_KEY = "ConnectionInfo_InvisibleVia";
	public static String KEEP_SITTING_KEY = "ConnectionInfo_KeepSitting";
	public static String USUALLY_WAITS_KEY = "ConnectionInfo_UsuallyWaits";
	public static String GUARANTEED_CONNECTION_KEY = "ConnectionInfo_GuaranteedConnection";
	public static String INVISIBLE_DESTINATION_KEY = "ConnectionInfo_InvisibleDestination";
	
	
	/**
	 * Parses a byte array for elements.
	 * 
	 * @param elements Hashtable keyed by Integer containing array lists containing connection infos
	 * @param data to read from
	 * @throws MobileOfflineJPException if the data format is invalid
	
	 * @see #deserialize(byte[], int)
	 */
	public static void loadConnectionInfo(Hashtable elements, byte[] data) throws MobileOfflineJPException 
	{
		int index = 0;
		ConnectionInfo element;

		// Records are read back to back until data is used up. A truncated last record raises the
		// format error after earlier records are already stored.
		while (index < data.length) 
		{

			element = new ConnectionInfo();
			index = element.deserialize(data, index);

			// Connections with the same source and destination line pair go into one list, in data
			// order.
			Integer key = (Integer)element.getKey();
			ArrayList infoList;
			if ( elements.containsKey(key) ) {
				infoList = (ArrayList)elements.get(key);
			} else {
				infoList = new ArrayList();
				elements.put(key, infoList);
			}
			
			infoList.add(element);
		}
	}

	/** Destination stop    */  
	public int destinationStopID;
	/** Source stop    */  
	public int sourceStopID;
	/** Arrival time */
	public short arrivalTime;
	/** Departure Time      */
	public short departureTime;
	/** Source line ID */
	public short sourceLineID;
	/** Destination line */
	public short destinationLineID;
	/** The restriction ID */
 	public short serviceRestricitonID;
	/** Some checks as binary */
	public byte flags;
	
	private final Integer key = null;
	
    /**
     * Deserializes the Java object.
     *
     * @param data - the binary data to deserialize
     * @param startIndex - the start offset in the data
     *
     * @return the index of the next byte to deserialize
     */
    public int deserialize(byte[] data, int startIndex) throws MobileOfflineJPException {
    	// Record layout, 19 bytes: source line (2), destination line (2), source stop (4),
    	// destination stop (4), arrival (2), departure (2), service restriction (2), flags (1).
    	int index = startIndex;
    	try {
	    	sourceLineID = (short)DataConverter.getInstance().getWORD(data, index);
		    index += 2;
		    destinationLineID = (short)DataConverter.getInstance().getWORD(data, index);
		    index += 2;
		    sourceStopID = (int)DataConverter.getInstance().getDWORD(data, index);
		    index += 4;
		    destinationStopID = (int)DataConverter.getInstance().getDWORD(data, index);
		    index += 4;
		    arrivalTime = (short)DataConverter.getInstance().getWORD(data, index);
		    index += 2;
		    departureTime = (short)DataConverter.getInstance().getWORD(data, index);
		    index += 2;
		    serviceRestricitonID = (short)DataConverter.getInstance().getWORD(data, index);
		    index += 2;
		    flags = data[index++];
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
    	// Packs the line pair into one int with the source line in the upper 16 bits. For example,
    	// source 3 and destination 7 give 3 * 65536 + 7 = 196615.
    	int hash = (sourceLineID << 16) + (int)destinationLineID;
    	return new Integer(hash);
    }

    
    /**
     * Returns the amount of bytes required to serialize the Java object.
     *
     * @return the amount of required bytes
     */
    public int getRequiredBytes() {
    	// Fixed size 2+2+4+4+2+2+2+1 = 19. It must stay in step with the offsets used in serialize
    	// and deserialize.
    	return 19;
    }

    /**
     * Serializes the Java object.
     *
     * @return the byte representation of the object
     */
    public byte[] serialize() {
   	    byte[] buffer = new byte[getRequiredBytes()];
    	// The offsets follow the field order read by deserialize, not the declaration order of the
    	// fields.
    	DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(sourceLineID), buffer, 0);
     	DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(destinationLineID), buffer, 2);
     	DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(sourceStopID), buffer, 4);
     	DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(destinationStopID), buffer, 8);
     	DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(arrivalTime), buffer, 12);
     	DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(departureTime), buffer, 14);
     	DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(serviceRestricitonID), buffer, 16);
	    buffer[18] = flags;
    	
    	return buffer;
    }

    /**
     * Anschlusszeit ist für direkten Umstieg ausreichend.
     */
    public boolean isEnoughTimeEvenWithoutGuarantee() {
    	// The byte is widened to int before masking, and a nonzero result means at least one mask
    	// bit is set.
    	return (flags & INTERCHANGE_TIME_SUFFICIENT) > 0;
    }
    
    /**
     * Anschluß ist garantiert.
     */
   	public boolean isGuaranteedConnection() {
   		return (flags & GUARANTEED_CONNECTION) > 0;
   	}
    
    /**
     * True, wenn der Nutzer unmittelbar am Zielort zwischen den Linien wechselt. 
     */
    public boolean isInvisibleInterchangeWithDestination() {
    	return (flags & INVISIBLE_DESTINATION) > 0;
    }

    /**
     * True, wenn der Nutzer unmittelbar am Umsteigepunkt zwischen den Linien wechselt. 
     */
    public boolean isInvisibleInterchangeWithVia() {
    	return (flags & INVISIBLE_VIA) > 0;
    }

    /**
     * True, wenn der Nutzer die Einsteigestelle nicht verläßt zum Umsteigen. 
     */
    public boolean isKeepSitting() {
    	return (flags & KEEP_SITTING) > 0;
    }

}
