package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Represents an information not represented by a pictogram or text in other forms (such as certain amenities of a stop).
 * A Note can be something like "direction Konstanz". It is attached to one or more stops, which contain an id to this Note.
 * They can be reused for different lines, therefore they should be loaded once. 
 *
 */
public class Note implements IJPDataSerializable {

	/**
	 * Content type is generic. No special mark up. Will be displayed as it is
	 */
	public static final int TYPE_GENERIC = 0;
	
	/**
	 * Content type is train name
	 */
	public static final int TYPE_TRAIN_NAME = 1;
	
	/**
	 * Content type ist phonenumber_ast
	 */
	public static final int TYPE_PHONE_NUMBER_AST = 2;
	
	/**
	 * type is a bicycle regulation
	 */
	public static final int TYPE_BICYCLE_REGULATION = 3;
	
	/**
	 * content contains track information regarding usability of the platform indications
	 */
	public static final int TYPE_TRACK_USAGE = 4;
	
	//id of this note
	public short id = 0;
	//type of the note, see TYPE_ constants
	public byte contentType = 0;
	//text of this note
	public String text;
	
	/**
	 * Loads notes from the provided data byte array into the Hashtable.
	 * If noteId is not null, only the matching note is returned and nothing is stored.
	 * @param data is the byte array to be parsed
	 * @throws MobileOfflineJPException if any error occurs during the deserialization
	 */
	public static Note loadNotes(Hashtable noteMap, byte[] data, Short noteId) throws MobileOfflineJPException{
		// With noteId set, the matching note is returned and nothing is stored, and null means no
		// match. Without it, every note goes into noteMap, a repeated id replaces the earlier one,
		// and null is returned.
		int pos = 0;
		
		while(pos < data.length){
			Note note = new Note();
			
			pos = note.deserialize(data, pos);

			if(noteId != null){
				if(noteId.shortValue() == note.id){
					return note;
				}
			}else{
				noteMap.put(new Short(note.id), note);
			}
		}
		
		return null;
	}
	
	/**
	 * @see IJPDataSerializable
	 */
	public int deserialize(byte[] data, int startIndex) throws MobileOfflineJPException {
		int pos = startIndex;
		int noteTextLength = 0;
		
		try{
			id = (short) DataConverter.getInstance().getWORD(data, pos);
			pos += 2;
			
			// Layout is id (2), contentType (1), text length (1), then the text bytes in
			// DATA_ENCODING. The length is one unsigned byte, so text holds at most 255 encoded
			// bytes.
			contentType = (byte) DataConverter.getInstance().getUnsignedByte(data[pos]);
			pos++;
			
			noteTextLength = DataConverter.getInstance().getUnsignedByte(data[pos]);
			pos++;

			text = new String(DataConverter.getInstance().getSubArray(data, pos, noteTextLength), DataManager.DATA_ENCODING);
			pos += noteTextLength;
		}
		catch(Exception ex){
			throw new MobileOfflineJPException(MobileOfflineJPException.ERROR_DATA_FORMAT_INVALID);
		}
		
		return pos;
	}

	/**
	 * @inheritDoc
	 */
	public Object getKey() {
		return new Short(id);
	}

	/**
	 * @see IJPDataSerializable
	 */
	public int getRequiredBytes() {
		try{
			return 2 + 1 + 1 + text.getBytes(DataManager.DATA_ENCODING).length;
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		// Only the 4 header bytes are counted when the encoding is unsupported.
		return 4;
	}

	/**
	 * @see IJPDataSerializable
	 */
	public byte[] serialize() {
		int pos = 0;
		byte[] data = new byte[this.getRequiredBytes()];
		
		//id
		DataConverter.getInstance().insertIntoArray(DataConverter.getInstance().WORDToBytes(id), data, pos);
		pos += 2;
		
		//content type
		data[pos] = contentType;
		pos ++;
		
		//text length
		try{
			// text must be set here. A null text throws here and in getRequiredBytes.
			data[pos] = (byte) text.getBytes(DataManager.DATA_ENCODING).length;
			pos++;
			
			DataConverter.getInstance().insertIntoArray(text.getBytes(DataManager.DATA_ENCODING), data, pos);
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		return data;
	}
}
