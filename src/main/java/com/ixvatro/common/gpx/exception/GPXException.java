package com.ixvatro.common.gpx.exception;

/**
 * A GPX file could not be read. The error code tells callers which message to show:
 * 1 = the data is not readable XML (or a point in it is malformed), 2 = the parse gave no GPX,
 * 3 = the file holds more track points than GPXFileParser.MAX_NUMBEROF_TRACKPOINTS.
 */
public class GPXException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public GPXException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
