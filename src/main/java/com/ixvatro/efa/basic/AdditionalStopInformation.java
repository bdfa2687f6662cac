package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * Stop details beyond the name and id that the server may add to a stop. The global id is stored
 * with favourites ("gid") only when it is set.
 */
public class AdditionalStopInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	public String globalId = null;
}
