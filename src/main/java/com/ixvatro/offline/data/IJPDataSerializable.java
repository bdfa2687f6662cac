package com.ixvatro.offline.data;

import com.ixvatro.offline.MobileOfflineJPException;

/**
 * A record of the offline timetable data that can be written to and read from its binary form.
 * Records of one kind follow back to back in one byte array, so deserialize returns where the
 * next record starts.
 */
public interface IJPDataSerializable {

	/**
	 * Reads the record starting at start.
	 *
	 * @return the index of the first byte after the record
	 * @throws MobileOfflineJPException if the data ends inside the record or cannot be read
	 */
	int deserialize(byte[] data, int start) throws MobileOfflineJPException;

	/**
	 * Returns the key under which the record is stored in its table.
	 */
	Object getKey();

	/**
	 * Returns the length of the array that serialize returns.
	 */
	int getRequiredBytes();

	/**
	 * Returns the binary form that deserialize reads back.
	 */
	byte[] serialize();
}
