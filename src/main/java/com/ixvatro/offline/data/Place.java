package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Diese Klasse repräsentiert einen Ort.
 *
 */
public class Place implements IJPDataSerializable {
    
    // Attribute
    public short            id;
    public String           name; // e.g. "Musterort"
    
    /**
     * Lädt ein Bytearray mit Places, wandelt diese in Objekte um und speichert sie 
     * unter ihrer ID im übergebenen Hashtable.
     * 
     * Optional wird als Parameter eine ID mit übergeben, bei der nach dem Platz mit der 
     * entsprechenden ID als Ergebnis abgebrochen werden soll. (Bei @param placeID oder 
     * ein "null"-Wert)
     * 
     * @param places Hashtable, in dem die Places eingetragen werden.
     * @param placeData Bytedaten, aus denen die Places geladen werden.
     * @throws MobileOfflineJPException
     */
    public static Place loadPlaces(Hashtable places, byte[] placeData, Short placeID) throws MobileOfflineJPException {
        
        // Every entry is parsed even when only one is wanted, because the offset of the next entry
        // is known only after the current one is read.
        int offset = 0;
        
        while (offset<placeData.length) {
            Place newPlace = new Place();
            offset = newPlace.deserialize(placeData, offset);
            
            // When a placeID is given, non-matching places are skipped without being stored.
            if(placeID != null && placeID.shortValue() != newPlace.id) {
                continue;
            }
            
            // Keyed by Short id. A duplicate id replaces the earlier place.
            places.put(new Short(newPlace.id), newPlace);
            
            // With a placeID, loading stops at the first match and only that place is added.
            // Returns null when no placeID is given or none matches.
            if(placeID != null) {
                return newPlace;
            }
        }
        
        return null;
    }
    
    /**
     * Layout: 2-byte id, 1-byte name length, then name bytes. Any read failure surfaces as
     * ERROR_DATA_FORMAT_INVALID.
     */
    public int deserialize(byte[] data, int offset) throws MobileOfflineJPException {
        try {

            id = (short)DataConverter.getInstance().getWORD(data, offset);
            offset+=2;

            int length = DataConverter.getInstance().getUnsignedByte(data[offset]);
            offset++;
            
            name = new String(data, offset, length, DataManager.DATA_ENCODING);
            
            offset+=length;
        }
        catch (Exception e) {
            throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
        }
        
        return offset;
    }

    public Object getKey() {
        return new Short(id);
    }
    
    public int getRequiredBytes() {
        // 2 bytes for the id and 1 for the name length. Example: a 9-byte name needs 12 bytes.
        int requiredBytes = 3;
        try {
            requiredBytes = requiredBytes + name.getBytes(DataManager.DATA_ENCODING).length;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return requiredBytes;
    }
    
    public byte[] serialize() {

        byte[] data = new byte[getRequiredBytes()];
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(id), data, 0);

        int offset = 2;
        try {
            
            // A single length byte, so a name must encode to at most 255 bytes to round-trip.
            data[offset] = (byte)name.getBytes(DataManager.DATA_ENCODING).length;
            offset++;
            DataConverter.getInstance().insertIntoArray(name.getBytes(DataManager.DATA_ENCODING), data, offset);
            offset+= name.getBytes(DataManager.DATA_ENCODING).length;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return data;
    }
}
