package com.ixvatro.common.util.storage;

import java.io.File;

/**
 * The tiles of the street map kept for saved routes.
 */
public class LinkedMapTilesCache extends LinkedCache {

	public LinkedMapTilesCache(File directory) {
		super(directory);
	}
}
