package com.ixvatro.offline.data.io;

/**
 * Converts between numbers and the bytes of the offline timetable files. A WORD is 2 bytes and a
 * DWORD 4 bytes, both little-endian (least significant byte first).
 * <p>
 * All record readers and writers go through this one instance, so the byte order is chosen only
 * here and every record reads back what was written.
 */
public class DataConverter {

	private static final DataConverter instance = new DataConverter();

	private DataConverter() {
	}

	public static DataConverter getInstance() {
		return instance;
	}

	/**
	 * Reads 4 bytes as an unsigned number (0 to 2^32-1); callers cast it to int to get the signed
	 * value back.
	 */
	public long getDWORD(byte[] data, int offset) {
		return (data[offset] & 0xFFL)
				| (data[offset + 1] & 0xFFL) << 8
				| (data[offset + 2] & 0xFFL) << 16
				| (data[offset + 3] & 0xFFL) << 24;
	}

	/**
	 * Reads 2 bytes as an unsigned number (0 to 65535). Counts are read with it directly, ids are
	 * cast to short.
	 */
	public int getWORD(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
	}

	/**
	 * Reads 2 bytes as a two's complement number (-32768 to 32767).
	 */
	public int getSignedWORD(byte[] data, int offset) {
		return (short)getWORD(data, offset);
	}

	public int getUnsignedByte(byte b) {
		return b & 0xFF;
	}

	/**
	 * Copies length bytes from start. A range past the end throws, which is how the readers notice
	 * cut-off data.
	 */
	public byte[] getSubArray(byte[] data, int start, int length) {
		byte[] sub = new byte[length];
		System.arraycopy(data, start, sub, 0, length);
		return sub;
	}

	/**
	 * Copies all of source into destination from destPos on.
	 */
	public void insertIntoArray(byte[] source, byte[] destination, int destPos) {
		System.arraycopy(source, 0, destination, destPos, source.length);
	}

	/**
	 * Writes the low 16 bits, so both unsigned values up to 65535 and shorts (ids) fit.
	 */
	public byte[] WORDToBytes(int value) {
		return new byte[] { (byte)value, (byte)(value >> 8) };
	}

	/**
	 * The bytes of a two's complement WORD are those of its low 16 bits; only the reader
	 * (getSignedWORD) differs from the unsigned one.
	 */
	public byte[] signedWORDToBytes(int value) {
		return WORDToBytes(value);
	}

	public byte[] DWORDToBytes(int value) {
		return new byte[] { (byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24) };
	}
}
