package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Represents a NoteIndex. A NoteIndex lists several @see Note objects. 
 * The Note objects must be displayed together with a @see JourneyPatternTime.
 *
 *
 */
public class NoteIndex implements IJPDataSerializable{
	//id of this NoteIndex
	public short id;
	//note ids in that list
	public short[] notes = new short[0];
	//sequence number
	public short sequenceNumber;
	//id of the first departure
	public int firstDepartureID;
	
	/**
	 * add a note to the note index
	 * @param noteId is the id of the note 
	 */
	public void addNote(short noteId){
		int a = 0;
		// The array grows by exactly one, so n calls copy O(n²) elements.
		short[] arr = new short[notes.length + 1];
		
		for(a = 0; a < notes.length; a++){
			arr[a] = notes[a];
		}
		
		arr[notes.length] = noteId;
		
		notes = arr;
	}
	
	/**
	 * Loads the whole notes from the provided data byte array into the Hashtable.
	 * @param data is the byte array to be parsed
	 * @throws MobileOfflineJPException if any error occurs during the deserialization
	 */
	public static void loadNoteIndices(Hashtable notesIndex, byte[] data) throws MobileOfflineJPException{
		int pos = 0;
		
		// Records are read in sequence. A repeated id replaces the earlier entry.
		while(pos < data.length){
			NoteIndex noteIndex = new NoteIndex();
			pos = noteIndex.deserialize(data, pos);
			
			notesIndex.put(new Short(noteIndex.id), noteIndex);
		}
	}
	
	/**
	 * @see IJPDataSerializable
	 */
	public int deserialize(byte[] data, int pos) throws MobileOfflineJPException {
		try{
			// Wire order is id, firstDepartureID, sequenceNumber, note count (1 unsigned byte, at
			// most 255), then 2 bytes per note id. This order differs from the field order, and
			// serialize must match it.
			id = (short) DataConverter.getInstance().getWORD(data, pos);
			pos += 2;

			firstDepartureID = (int) DataConverter.getInstance().getDWORD(data, pos);
			pos += 4;
			
			sequenceNumber = (short) DataConverter.getInstance().getWORD(data, pos);
			pos += 2;
			
			int noteCount = DataConverter.getInstance().getUnsignedByte(data[pos]);
			pos++;
			this.notes = null;
			this.notes = new short[noteCount];
			
			for(int i = 0; i < noteCount; i++){
				short noteID = (short) DataConverter.getInstance().getWORD(data, pos);
				pos += 2;
				
				notes[i] = noteID;
			}
			
		}catch(Exception ex){
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
		
		return pos;
	}

	/**
	 * @return a list containing all notes of this index, in reverse order.
	 * Note: Must only be called when all notes are available
	 */
	public ArrayList getAllNotes(){
		//return list with all notes described by this index.
		ArrayList list = new ArrayList();
		
		for(int a = 0; a < notes.length; a++){
			// Inserting at index 0 reverses the order, so ids [1, 2, 3] give notes 3, 2, 1.
			list.add(0, DataManager.getInstance().getNote(notes[a]));
		}
		
		return list;
	}

	/**
	 * @inheritDoc
	 */
	public Object getKey() {
		return new Short(this.id);
	}

	/**
	 * @see IJPDataSerializable
	 */
	public int getRequiredBytes() {
		//id, sequence_number, first departure id, notes, note count
		return 2 + 2 + 4 + notes.length * 2 + 1;
	}

	/**
	 * @see IJPDataSerializable
	 */
	public byte[] serialize() {
		int pos = 0;
		// Example: 3 note ids need 2 + 2 + 4 + 6 + 1 = 15 bytes.
		byte[] data = new byte[getRequiredBytes()];
		
		//required id
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(id), data, pos);
		pos += 2;
		//first departure id
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().DWORDToBytes(firstDepartureID), data, pos);
		pos += 4;
		//sequence number
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(sequenceNumber), data, pos);
		pos += 2;
		//length of list
		data[pos] = (byte) notes.length;
		pos++;
		
		
		for(int i = 0; i < notes.length; i++){
			short element = notes[i];
			
			DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(element), data, pos);
			pos += 2;
		}
		
		return data;
	}	
}
