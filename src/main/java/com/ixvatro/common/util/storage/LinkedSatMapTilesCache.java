package com.ixvatro.common.util.storage;

import java.io.File;

/**
 * The tiles of the satellite images kept for saved routes.
 */
public class LinkedSatMapTilesCache extends LinkedCache {

	public LinkedSatMapTilesCache(File directory) {
		super(directory);
	}
}
