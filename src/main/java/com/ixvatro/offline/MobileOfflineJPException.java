package com.ixvatro.offline;

/**
 * Raised by the offline timetable readers when their binary data cannot be read. The cause is
 * given as one of the ERROR_ codes, because the readers catch every low-level failure and report
 * it under a single code.
 */
public class MobileOfflineJPException extends Exception {

	/** The data ended inside a record or held a value that cannot be read. */
	public static final int ERROR_DATA_FORMAT_INVALID = 1;

	public MobileOfflineJPException(int errorCode) {
		// No caller asks for the code itself; it is kept in the message so a logged exception
		// still tells the cause.
		super("Offline timetable error " + errorCode);
	}
}
