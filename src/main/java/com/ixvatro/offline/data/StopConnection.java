/*
 * Holds, for one source stop, the interchanges reachable from it, each a target stop id paired
 * with a line id, and converts them to and from bytes. The record layout is a 4-byte source stop
 * id, a 2-byte interchange count, then 6 bytes per interchange: a 4-byte stop id and a 2-byte line
 * id. loadStopConnections parses records back to back through the whole array, using the offset
 * each deserialize returns, and files each one under its source stop id. serialize, sized by
 * getRequiredBytes, writes the same layout.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Hashtable;

/**
 * Diese Klasse speichert die Umsteigemöglichkeiten (Haltestelle und Linie) ab einer Haltestelle.
 *
 */
public class StopConnection implements IJPDataSerializable {
    
    public class Interchange {
        public int stopID;
        public short lineID;
    }
    
    public int sourceStopID;
    public Interchange[] interchanges;
    
    /**
     * Lädt ein Bytearray mit StopConnections, wandelt diese in Objekte um und speichert sie 
     * unter ihrer StopID im übergebenen Hashtable.
     * 
     * @param stopConnections Hashtable, in dem die StopConnection eingetragen werden.
     * @param stopConnectionData Bytedaten, aus denen die StopConnection geladen werden.
     * @throws MobileOfflineJPException
     */
    public static void loadStopConnections(Hashtable stopConnections, byte[] stopConnectionData) 
                                                            throws MobileOfflineJPException {
        
        int offset = 0;
        
        while(offset < stopConnectionData.length) {
            StopConnection newStopConnection = new StopConnection();
            offset = newStopConnection.deserialize(stopConnectionData, offset);
            // Keyed by source stop id like getKey, so a later record with the same source stop
            // replaces the earlier one.
            stopConnections.put(new Integer(newStopConnection.sourceStopID), newStopConnection);
        }
    }
    
    public int deserialize(byte[] data, int offset) throws MobileOfflineJPException {
        
        try {
            sourceStopID = (int)DataConverter.getInstance().getDWORD(data, offset);
            offset+=4;

            int interchangeCount = DataConverter.getInstance().getWORD(data, offset);
            offset+=2;

            // The array is replaced on each call, so reusing an object discards the interchanges
            // it held before.
            this.interchanges = new Interchange[interchangeCount];

            for(int i=0;i<interchangeCount;i++) {
                int stopID = (int)DataConverter.getInstance().getDWORD(data, offset);
                offset+=4;
                short lineID = (short)DataConverter.getInstance().getWORD(data, offset);
                offset+=2;
                this.interchanges[i] = new Interchange();
                this.interchanges[i].stopID = stopID;
                this.interchanges[i].lineID = lineID;
            }
        }
        catch(Exception e) {
            // A read past the end of the array or any other read failure becomes
            // ERROR_DATA_FORMAT_INVALID; the fields may then hold partly parsed values.
            throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
        }
        
        return offset;
    }

    public Object getKey() {
        return new Integer(sourceStopID);
    }
    
    public int getRequiredBytes() {
        // Example: three interchanges need 4+2+3*6=24 bytes.
        return 4+2+interchanges.length*6;
    }
    
    public byte[] serialize() {
        
        byte[] data = new byte[getRequiredBytes()];
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(sourceStopID), data, 0);
        
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(interchanges.length), data, 4);
        
        // Interchanges follow the 4-byte id and the 2-byte count, in array order, matching what
        // deserialize reads.
        int offset = 6;
        for(int i=0;i<interchanges.length;i++) {
            DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(interchanges[i].stopID), data, offset);
            offset+=4;
            DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(interchanges[i].lineID), data, offset);
            offset+=2;
        }
        return data;
    }
}
