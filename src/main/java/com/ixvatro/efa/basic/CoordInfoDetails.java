package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * Identifies a vehicle-sharing object at its provider; a vehicle detail request sends it as
 * "{id}:{providerID}:{operatingAreaID}".
 */
public class CoordInfoDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	public String providerID;
	public String operatingAreaID;
}
