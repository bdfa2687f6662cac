package com.ixvatro.offline.data;

/**
 * A place a journey can start or end at in the offline timetable data: a stop or a point of
 * interest. Each kind has its own record layout, so reading and writing stay with the subclasses.
 */
public abstract class Odv implements IJPDataSerializable {

	/** Stops store a 4-byte id; POIs store 2 bytes and cut the id to a short. */
	public int id;

	public String name;

	/** Id of the Place (town) the Odv lies in. */
	public short placeId;

	/** Map coordinates in the units of the timetable data. */
	public int realX;
	public int realY;
}
