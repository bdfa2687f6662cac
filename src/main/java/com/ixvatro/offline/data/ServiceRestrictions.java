/*
 * Reads, holds and writes validity calendars. Each record is a 2-byte id, a 1-byte month count and
 * that many 4-byte month words. isValidOnDate tests one bit of those words against a start date.
 * loadServiceRestrictions walks a byte array from a given offset, and each deserialize call
 * returns where the next record starts, until the array ends. serialize writes the same layout,
 * sized by getRequiredBytes, so its output read back through deserialize yields the same id and
 * words.
 */
package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.Vector;

/**
 * Diese Klasse wird genutzt, um Gültigkeitstage abzuspeichern.
 */
public class ServiceRestrictions implements IJPDataSerializable {
    
    // Attribute
    public short id;
    /**
     * One int per month counted from the start date; bit n of an entry is tested when the day
     * difference is n.
     */
    public int[] validity;
    
    /**
     * Lädt ein Bytearray mit ServiceRestrictions ab dem übergebenen Offset, wandelt diese 
     * in Objekte um und speichert sie in dem übergebenen Vector.
     * 
     * @param restrictionData Bytedaten, aus denen die Zeitfenster geladen werden.
     * @param offset Startposition in den Bytedaten.
     * @param restrictionTable Vector, in dem die Zeitfenster eingetragen werden.
     * @throws MobileOfflineJPException
     */
    public static void loadServiceRestrictions(byte[] restrictionData, int offset, Vector restrictionTable) 
                                                                throws MobileOfflineJPException {
        
        // Records are appended in file order, so a record's position in the vector matches its
        // order in the data; if a record fails to parse, the ones already appended stay in the
        // vector.
        while(offset < restrictionData.length) {
            ServiceRestrictions newRestriction = new ServiceRestrictions();
            offset = newRestriction.deserialize(restrictionData, offset);
            restrictionTable.addElement(newRestriction);
        }
    }
    
    public int deserialize(byte[] data, int offset) throws MobileOfflineJPException {
        try {
            this.id = (short)DataConverter.getInstance().getWORD(data, offset);
            offset+=2;
            int length = DataConverter.getInstance().getUnsignedByte(data[offset]);
            offset++;
            validity = new int[length];
            
            for(int i=0;i<length;i++) {
                
                validity[i] = (int)DataConverter.getInstance().getDWORD(data, offset);
                
                offset+=4;
            }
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
        return 2+1+validity.length*4;
    }
    
    // Datumsangaben im Format JJJJMMTT; je Monat ab dateStart ein Bitfeld der Tage
    public boolean isValidOnDate(int dateWanted, int dateStart) {
        
        // A wanted date before the start date is never valid; the plain integer comparison works
        // because JJJJMMTT values sort like calendar dates.
        if(dateWanted - dateStart < 0) {
            return false;
        }
        
        int dayDiff = ((dateWanted % 100 - dateStart % 100));
        
        while(dayDiff > 32) {
            dayDiff = dayDiff - 32;
        }
        
        // Example: start 20240115 and wanted 20240320 give dayDiff 20-15=5 and monthDiff
        // (3-1)+0*12=2, so bit 5 of validity[2] decides.
        int monthDiff = ((dateWanted / 100 % 100  - dateStart / 100 % 100)
                        + (dateWanted / 10000 - dateStart / 10000) * 12);
        
        // Months beyond the stored words count as not valid instead of raising an index error.
        if(monthDiff >= validity.length) {
            return false;
        }
        
        return (validity[monthDiff] & (1 << dayDiff)) > 0;
    }
    
    public byte[] serialize() {

        byte[] data = new byte[getRequiredBytes()];
        DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(id), data, 0);

        data[2] = (byte)validity.length;
        
        int offset = 3;
        for(int i=0;i<validity.length;i++) {
            DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(validity[i]), data, offset);
            
            offset+=4;
        }

        return data;
    }
    
    public String toString() {
        String result = "";
        for(int i=0; i < validity.length; i++) {
            result += Integer.toBinaryString(validity[i]);
            if(i < validity.length - 1) {
                result += ", ";
            }
        }
        
        return result;
    }
}
