package com.ixvatro.common.util.storage;

import android.content.Context;

import com.ixvatro.common.util.ContextProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's file caches, one of each kind for the whole process, so that every user of a kind
 * writes to the same files. A cache lives in a directory of its kind ("tiles/map", "tiles/sat",
 * "tiles/hyb") under the app's external files, or its internal ones.
 */
public class ExternalStorageManager {

	private static final ExternalStorageManager instance = new ExternalStorageManager();

	private final List<LinkedCache> caches = new ArrayList<LinkedCache>();

	public static ExternalStorageManager getInstance() {
		return instance;
	}

	/**
	 * Makes a cache of a kind: "map", "sat" or "hyb" for the tiles of that map layer; null for any
	 * other. It is not registered.
	 *
	 * @param external on the external storage, or when none is mounted on the internal one
	 */
	public static LinkedCache createCache(String type, boolean external) {
		Context context = ContextProvider.getInstance().getContext();
		File base = external ? context.getExternalFilesDir(null) : null;
		if (base == null)
			base = context.getFilesDir();
		File directory = new File(new File(base, "tiles"), type);
		if ("map".equals(type))
			return new LinkedMapTilesCache(directory);
		if ("sat".equals(type))
			return new LinkedSatMapTilesCache(directory);
		if ("hyb".equals(type))
			return new LinkedHybridMapTilesCache(directory);
		return null;
	}

	/** The registered cache of that class, or null. */
	public synchronized LinkedCache getCache(Class<?> cacheClass) {
		for (LinkedCache cache : caches) {
			if (cache.getClass() == cacheClass)
				return cache;
		}
		return null;
	}

	public synchronized void registerCache(LinkedCache cache) {
		caches.add(cache);
	}
}
