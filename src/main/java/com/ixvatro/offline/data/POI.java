package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Diese Klasse repräsentiert einen Point of Interest (für das Routing)
 */
public class POI extends Odv {
    
    /**
     * One stop reachable from this POI, with the walk time to it as stored in a single byte.
     */
    public class AssignedStop {
        public int stopID;
        public byte walkTime;
    }
    
    /**
     * Holds AssignedStop entries in file order; deserialize clears it first, so reading into a
     * reused POI replaces the stops rather than appending to them.
     */
    public Vector assignedStops = new Vector();
    public int omc = -1;
    
    /**
     * Lädt ein Bytearray mit POIs, wandelt diese in Objekte um und speichert sie 
     * unter ihrer ID im übergebenen Hashtable.
     * 
     * @param pois Hashtable, in dem die POIS eingetragen werden.
     * @param poiData Bytedaten, aus denen die POIs geladen werden.
     * @throws MobileOfflineJPException
     */
    public static void loadPOIs(Hashtable pois, byte[] poiData) throws MobileOfflineJPException {
        int offset = 0;
        
        // Each deserialize call returns the offset just past its entry. The data must end exactly
        // on an entry boundary; a cut-off last entry fails as ERROR_DATA_FORMAT_INVALID.
        while (offset<poiData.length) {
            POI newPOI = new POI();
            offset = newPOI.deserialize(poiData, offset);
            // Keyed by getKey(), so a POI can be looked up by its own key. A later entry with the
            // same id replaces the earlier one.
            pois.put(newPOI.getKey(), newPOI);
        }
    }
    
    /**
     * Erzeugt einen leeren POI für die Deserialisierung
     */
    public POI() {}
    
    /**
     * Erzeugt einen POI mit der übergebenen ID und dem übergebenen Namen. 
     * Die Zuordnungen zu den Haltestellen fehlen jedoch noch.
     *
     */
    public POI(short id, String name) {
        this.id = id;
        this.name = name;
        
    }
    
    public void addAssignedStop(int stopID, byte walkTime) {
        AssignedStop assignedStop = new AssignedStop();
        assignedStop.stopID = stopID;
        assignedStop.walkTime = walkTime;
        assignedStops.addElement(assignedStop);
    }
    
    /**
     * Layout: 2-byte id, 1-byte name length, name bytes, 1-byte stop count, then for each stop a
     * 4-byte stop id and a 1-byte walk time. Returns the offset after the entry.
     */
    public int deserialize(byte[] poiData, int offset) throws MobileOfflineJPException {
        try {
            
            id = (short)DataConverter.getInstance().getWORD(poiData, offset);
            offset+=2;
            
            int length = DataConverter.getInstance().getUnsignedByte(poiData[offset]);
            offset++;
            
            name = new String(poiData, offset, length, DataManager.DATA_ENCODING);

            offset+=length;
            
            int assignedStopCount = DataConverter.getInstance().getUnsignedByte(poiData[offset]);
            offset++;
            
            assignedStops.removeAllElements();
            
            for(int i=0;i<assignedStopCount;i++) {
                AssignedStop assignedStop = new AssignedStop();
                assignedStop.stopID = (int)DataConverter.getInstance().getDWORD(poiData, offset);
                offset+=4;
                // The unsigned value is cast back to a signed byte, so walk times above 127 read
                // back as negative.
                assignedStop.walkTime = (byte)DataConverter.getInstance().getUnsignedByte(poiData[offset]);
                offset+=1;
                assignedStops.addElement(assignedStop);
            }
            return offset;
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
        }
    }
    
    public Object getKey() {
        return new Integer(id);
    }
    
    public int getRequiredBytes() {
        // 5 bytes per stop, plus 2 for id, 1 for name length and 1 for stop count. Example: 2
        // stops and a 6-byte name give 10+4+6 = 20.
        int requiredBytes = assignedStops.size()*5 + 3 + 1;
        try {
            requiredBytes = requiredBytes + name.getBytes(DataManager.DATA_ENCODING).length;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return requiredBytes;
    }
    
    public byte[] serialize() {
        
        byte[] poiData = new byte[getRequiredBytes()];
        
        int offset = 0;
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes((short)id), poiData, offset);
        offset+=2;
        
        try {
            // The length is written as a single byte and read back unsigned, so only names that
            // encode to at most 255 bytes round-trip.
            poiData[offset] = (byte)name.getBytes(DataManager.DATA_ENCODING).length;
            offset++;
            DataConverter.getInstance().insertIntoArray(name.getBytes(DataManager.DATA_ENCODING), poiData, offset);
            offset+= name.getBytes(DataManager.DATA_ENCODING).length;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        // The count is one byte, so at most 255 assigned stops survive serialization.
        poiData[offset] = (byte)assignedStops.size();
        offset++;
        
        for(int i=0;i<assignedStops.size();i++) {
            AssignedStop assignedStop = (AssignedStop)assignedStops.elementAt(i);
            DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(assignedStop.stopID), poiData, offset);
            offset+=4;
            poiData[offset] = assignedStop.walkTime;
            offset++;
        }
        
        return poiData;
    }
    
    public String toParameterString(String pre, String post) {
        String str =  "type_"+pre+"=poiID";
        str += "&";
        // %3A is a URL-encoded colon, so the value is id:omc:-1.
        str += "name_"+pre+"="+id+"%3A"+omc+"%3A-1";
        return str;
    }
}
