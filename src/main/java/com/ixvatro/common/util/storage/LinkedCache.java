package com.ixvatro.common.util.storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A store of files that several routes share, such as the map tiles along saved routes. Each file
 * keeps the ids of the routes linked to it beside it (its name plus {@link #LINKS_SUFFIX}, one id
 * a line), so the links outlive the app; a file goes when its last route lets go of it.
 */
public abstract class LinkedCache {

	public static final String LINKS_SUFFIX = ".links";

	private final File directory;

	protected LinkedCache(File directory) {
		this.directory = directory;
	}

	public synchronized boolean inCache(String filename) {
		return new File(directory, filename).exists();
	}

	/**
	 * Stores a file for a route and links the route to it. A file already there is replaced, and
	 * the routes linked to it keep their links.
	 */
	public synchronized void writeFile(String routeId, String filename, byte[] data) throws IOException {
		File file = new File(directory, filename);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		Set<String> links = readLinks(filename);
		links.add(routeId);
		writeLinks(filename, links);
	}

	/**
	 * Links a route to files that are already in the cache; a route linked before counts once.
	 */
	public synchronized void increaseLinkCount(String routeId, Set<String> filenames) throws IOException {
		for (String filename : filenames) {
			Set<String> links = readLinks(filename);
			if (links.add(routeId))
				writeLinks(filename, links);
		}
	}

	/**
	 * Unlinks a route from a file, and deletes the file when no route is linked to it any more.
	 */
	public synchronized void removeFile(String routeId, String filename) throws IOException {
		Set<String> links = readLinks(filename);
		links.remove(routeId);
		if (links.isEmpty()) {
			new File(directory, filename).delete();
			new File(directory, filename + LINKS_SUFFIX).delete();
		} else {
			writeLinks(filename, links);
		}
	}

	private Set<String> readLinks(String filename) throws IOException {
		Set<String> links = new LinkedHashSet<String>();
		File file = new File(directory, filename + LINKS_SUFFIX);
		if (!file.exists())
			return links;
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.length() > 0)
					links.add(line);
			}
		} finally {
			in.close();
		}
		return links;
	}

	private void writeLinks(String filename, Set<String> links) throws IOException {
		File file = new File(directory, filename + LINKS_SUFFIX);
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		try {
			for (String link : links)
				out.write(link + "\n");
		} finally {
			out.close();
		}
	}
}
