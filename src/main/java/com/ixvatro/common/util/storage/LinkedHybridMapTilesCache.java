package com.ixvatro.common.util.storage;

import java.io.File;

/**
 * The tiles of the hybrid layer (streets over the satellite images) kept for saved routes.
 */
public class LinkedHybridMapTilesCache extends LinkedCache {

	public LinkedHybridMapTilesCache(File directory) {
		super(directory);
	}
}
