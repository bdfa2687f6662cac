package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Diese Klasse repräsentiert eine Haltestelle.
 *
 */

public class Stop extends Odv {
    
    // Attribute
    public short[]          servingLines = new short[0]; // welche Linien halten hier
    
    /**
     * Lädt ein Bytearray mit Stops, wandelt diese in Objekte um und speichert sie 
     * unter ihrer ID im übergebenen Hashtable.
     * 
     * @param stops Hashtable, in dem die Stops eingetragen werden.
     * @param stopData Bytedaten, aus denen die Stops geladen werden.
     * @throws MobileOfflineJPException
     */
    public static void loadStops(Hashtable stops, byte[] stopData) throws MobileOfflineJPException {
        // Entries are read until the array ends; a cut-off last entry fails as
        // ERROR_DATA_FORMAT_INVALID.
        int offset = 0;
        
        while (offset<stopData.length) {
            Stop newStop = new Stop();
            offset = newStop.deserialize(stopData, offset);
            // Keyed by Integer id. A duplicate id replaces the earlier stop.
            stops.put(new Integer(newStop.id), newStop);
        }
    }
    
    /**
     * Erzeugt einen leeren Stop für die Deserialisierung
     */
    public Stop() { }
    
    /**
     * Erzeugt einen Stop mit den hier übergebenen ID, Name und StadtID.
     */
    public Stop(int id, String name, short placeID) {
        this.id = id;
        this.name = name;
        this.placeId = placeID;
        
    }
    
    /**
     * Grows the array by one on every call, copying all entries. The same line can be added twice;
     * no check prevents it.
     */
    public void addServingLine(short lineID) {
        short[] newServingLines = new short[servingLines.length+1];
        
        for(int i=0;i<servingLines.length;i++) {
            newServingLines[i] = servingLines[i];
        }
        
        newServingLines[servingLines.length] = lineID;
        servingLines = newServingLines;
    }
    
    /**
     * Layout: 4-byte id, 1-byte name length, name bytes, 2-byte place id, 2-byte line count, 2
     * bytes per line, then 4-byte X and 4-byte Y. Returns the offset after the entry.
     */
    public int deserialize(byte[] stopData, int offset) throws MobileOfflineJPException {
        try {
            
            // die ID des Stops ist vom Typ int (4 Byte)
            id = (int)DataConverter.getInstance().getDWORD(stopData, offset);
            offset+=4;
            
            // zuerst die Länge des Stop Namen auslesen (1Byte)
            int length = DataConverter.getInstance().getUnsignedByte(stopData[offset]);
            offset++;
            
            // und dann den eigentlichen Namen auslesen
            name = new String(stopData, offset, length, DataManager.DATA_ENCODING);
            offset+=length;
            
            // ID der Stelle
            placeId = (short)DataConverter.getInstance().getWORD(stopData, offset);
            offset+=2;
            
            // Anzahl an Linien aus denen die Haltestellen bedient wird
            int lines = DataConverter.getInstance().getWORD(stopData, offset);
            offset+=2;
            // ID der Linien
            servingLines = new short[lines];
            
            for(int i=0;i<lines;i++) {
                short lineID = (short)DataConverter.getInstance().getWORD(stopData, offset);
                offset+=2;
                servingLines[i]=lineID;
            }

            // reale X Koordinate
            realX = (int)DataConverter.getInstance().getDWORD(stopData, offset);
            offset+=4;
            // reale Y Koordinate
            realY = (int)DataConverter.getInstance().getDWORD(stopData, offset);
            offset+=4;
        }
        catch(Exception e) {
            throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
        }
        
        return offset;
    }
    
    public Object getKey() {
        return new Integer(id);
    }
    
    public int getRequiredBytes() {
        // Fixed fields plus 2 bytes per line; the name bytes are added below. Example: a 5-byte
        // name and 3 lines need 4+1+2+2+6+4+4+5 = 28 bytes.
        int requiredBytes = 4+1+2+2+servingLines.length*2+4+4;
        try {
            requiredBytes = requiredBytes + name.getBytes(DataManager.DATA_ENCODING).length;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return requiredBytes;
    }
    
    public boolean isServedByLine(short lineID) {
        for(int i=0;i<servingLines.length;i++) {
            if(servingLines[i] == lineID) return true;
        }
        return false;
    }

    public byte[] serialize() {
        byte[] data = new byte[getRequiredBytes()];
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(id), data, 0);
        
        int offset = 4;
        try {
            
            // The length is one byte, so only names that encode to at most 255 bytes round-trip.
            data[offset] = (byte)name.getBytes(DataManager.DATA_ENCODING).length;
            offset++;
            DataConverter.getInstance().insertIntoArray(name.getBytes(DataManager.DATA_ENCODING), data, offset);
            offset+= name.getBytes(DataManager.DATA_ENCODING).length;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(placeId), data, offset);
        offset+=2;
        
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(servingLines.length), data, offset);
        offset+=2;
        
        for(int i=0;i<servingLines.length;i++) {
            short lineID = servingLines[i];
            DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(lineID), data, offset);
            offset+=2;
        }
        
        // The coordinates are the last two fields, so the offset is not advanced after them.
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(realX), data, offset);
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(realY), data, offset+4);
        
        return data;
    }
    
    public String toParameterString(String pre, String post) {
        String str =  "type_"+pre+"=stop";
        str += "&";
        str += "name_"+pre+"="+id;
        return str;
    }
}
