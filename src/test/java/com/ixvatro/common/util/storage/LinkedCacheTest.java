/*
 * Tests LinkedMapTilesCache in a temporary directory. A file written by one owner and linked twice
 * by another stays after the first owner removes it. The links persist, so a new cache over the
 * same directory still knows them, and the links file goes away with the tile.
 */
package com.ixvatro.common.util.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Collections;

public class LinkedCacheTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aFileStaysWhileARouteIsLinkedToItAlsoAfterARestart() throws Exception {
		File directory = folder.getRoot();
		// TemporaryFolder gives each test an empty directory and deletes it afterwards.
		LinkedCache cache = new LinkedMapTilesCache(directory);
		cache.writeFile("trip", "9_2171_1427", new byte[] { 1, 2 });
		cache.increaseLinkCount("route", Collections.singleton("9_2171_1427"));
		cache.increaseLinkCount("route", Collections.singleton("9_2171_1427"));
		cache.removeFile("trip", "9_2171_1427");
		assertTrue(cache.inCache("9_2171_1427"));

		// the links are kept with the files; a route linked twice lets go once
		cache = new LinkedMapTilesCache(directory);
		// This instance knows the links only from what the previous one wrote to disk.
		cache.removeFile("route", "9_2171_1427");
		assertFalse(cache.inCache("9_2171_1427"));
		// The links are stored beside the tile in a file named with LINKS_SUFFIX, which goes when
		// the tile does.
		assertFalse(new File(directory, "9_2171_1427" + LinkedCache.LINKS_SUFFIX).exists());
	}
}
