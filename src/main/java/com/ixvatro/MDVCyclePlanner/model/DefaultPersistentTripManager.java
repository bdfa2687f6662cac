/*
 * Stores routes as files on external storage, in one directory for custom routes and one for
 * predefined routes under persistantTrips/1. Each route id maps to a set of files: the route as
 * XML in .trip, elevation XML in .elevation, two elevation PNGs, an optional thumbnail and
 * serialized metadata in .meta. The save methods write these files and then update the in-memory
 * lists kept by the superclass, and the init methods clear those lists and rebuild them from the
 * .trip files on disk. The delete methods remove the files first and the list entry only after.
 * initAsync sets the base directory that every directory getter builds on.
 */
package com.ixvatro.MDVCyclePlanner.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Xml;

import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;
import com.ixvatro.efa.http.elevation.ElevationResponseCreator;
import com.ixvatro.efa.http.trip.TripResponseCreator;
import com.ixvatro.efa.http.trip.TripResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class DefaultPersistentTripManager extends PersistentTripManager {
	private File baseDir;

	/**
	 * Becomes the last part of the base directory path, so files saved under another value are not
	 * seen.
	 */
	private final int VERSION = 1;

	protected DefaultPersistentTripManager(final Context context, final OverlayActionListener listener) {
		super(context, listener);
	}

	public DefaultPersistentTripManager(final Context context, final OverlayActionListener listener, final CyclePlannerActivity.HomeRegion homeRegion) {
		super(context, listener, homeRegion);
	}

	@Override
	public boolean deleteCustomTripLocally(final String id) {
		// Files go first: when a delete fails the route stays in the list, matching what is still
		// on disk.
		final boolean success = deleteTripLocally(id, getCustomTripsDir());
		if (!success) return false;

		final PersistentTrip persistentTrip = getPersistentTrip(id);
		if (persistentTrip != null && this.customTrips.contains(persistentTrip)) this.customTrips.remove(persistentTrip);
		return true;
	}

	@Override
	public boolean deletePredefinedTripLocally(final String id) {
		final boolean success = deleteTripLocally(id, getPredefinedTripsDir());
		if (!success) return false;

		final PersistentTrip persistentTrip = getPersistentTrip(id);
		if (persistentTrip != null && this.predefinedTrips.contains(persistentTrip)) this.predefinedTrips.remove(persistentTrip);
		return true;
	}

	protected boolean deleteTripLocally(final String id, final File baseDir) {

		try {
			boolean success;

			// Deletes in a fixed order: .trip, .elevation, both PNGs, then .meta. A missing file
			// is skipped, and the first failed delete returns false and leaves the later files in
			// place.
			final File dataFile = new File(baseDir, id + ".trip");
			if (dataFile != null && dataFile.exists()) {
				success = dataFile.delete();
				if (!success) return false;
			}

			final File dataFileElevation = new File(baseDir, id + ".elevation");
			if (dataFileElevation != null && dataFileElevation.exists()) {
				success = dataFileElevation.delete();
				if (!success) return false;
			}

			final File dataFileElevationImage = new File(baseDir, id + ".elevation.png");
			if (dataFileElevationImage != null && dataFileElevationImage.exists()) {
				success = dataFileElevationImage.delete();
				if (!success) return false;
			}

			final File dataFileElevationAxis = new File(baseDir, id + ".elevationAxis.png");
			if (dataFileElevationAxis != null && dataFileElevationAxis.exists()) {
				success = dataFileElevationAxis.delete();
				if (!success) return false;
			}

			final File dataFileMeta = new File(baseDir, id + ".meta");
			if (dataFileMeta != null && dataFileMeta.exists()) {
				success = dataFileMeta.delete();
				if (!success) return false;
			}
		} catch (final Exception e) {
			// Errors are ignored; the deletion counts as successful
		}
		return true;
	}

	protected File getCustomTripsDir() {
		return new File(this.baseDir, "customTrips");
	}

	protected File getPredefinedTripsDir() {
		return new File(this.baseDir, "predefinedTrips");
	}

	@Override
	public void initAsync() {
		// Built as external files dir, then persistantTrips, then 1; set before delegating to the
		// superclass.
		this.baseDir = new File(new File(getContext().getExternalFilesDir(null), "persistantTrips"), String.valueOf(this.VERSION));
		super.initAsync();
	}

	@Override
	public boolean initCustomTrips() {
		// Cleared first so a rerun does not duplicate entries; when external storage is
		// unavailable the list stays empty and false is returned.
		this.customTrips.clear();

		if (this.isExternalStorageAvailable) {
			final String[] customTripFiles = getCustomTripsDir().list();

			if (customTripFiles != null) {
				for (final String file : customTripFiles) {
					if (file.endsWith(".trip")) {
						// Cutting the 5 characters of .trip gives the id, e.g. abc.trip gives abc.
						// Unlike predefined routes, custom routes are kept even without metadata.
						final PersistentTrip persistentTrip = loadCustomTripLocally(file.substring(0, file.length() - 5));
						if (persistentTrip != null) {
							this.customTrips.add(persistentTrip);
						}
					}
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean initPredefinedTripsListing() {
		this.predefinedTrips.clear();

		if (this.isExternalStorageAvailable) {
			final String[] predefinedTripFiles = getPredefinedTripsDir().list();

			if (predefinedTripFiles != null) {
				for (final String file : predefinedTripFiles) {
					if (file.endsWith(".trip")) {
						final PersistentTrip persistentTrip = loadPredefinedTripLocally(file.substring(0, file.length() - 5));
						// A route whose save was cut short before its .meta counts as not saved:
						// the host check then loads it anew.
						if (persistentTrip != null && persistentTrip.getMetaData() != null) {
							this.predefinedTrips.add(persistentTrip);

							if (persistentTrip.getMetaData() != null) {
								// Try to add THEMED_ROUTE info in existing
								// trips
								if (persistentTrip.getMetaData().get("THEMED_ROUTE") == null) {
									// Changes only the metadata in memory; nothing here writes it
									// back to the .meta file.
									persistentTrip.getMetaData().set("THEMED_ROUTE", true);
								}

								final Object tiles_objSaved = persistentTrip.getMetaData().get("TILES_SAVED");
								// A missing TILES_SAVED entry counts as false.
								final boolean tilesSaved = tiles_objSaved != null ? (Boolean) tiles_objSaved : false;

								// Routes whose tiles were saved are sent to the listener as a
								// SAVE_THEMED_ROUTE command carrying the route's Trip, with no
								// source argument.
								if (this.listener != null && tilesSaved) {
									final Command command = new Command("SAVE_THEMED_ROUTE");
									command.setParameter("TRIP", persistentTrip.getTrip());
									this.listener.onCommandTriggered(null, command);
								}

							}
						}
					}
				}
			}

			// Sent after the loop even when the directory listing is null, but not when storage is
			// unavailable.
			if (this.onPredefinedTripsInitialisedListener != null) this.onPredefinedTripsInitialisedListener.onPredefinedTripsInitialised();

			return true;
		}

		return false;
	}

	@Override
	public PersistentTrip loadCustomTripLocally(final String id) {
		return loadTripLocally(getCustomTripsDir(), id);
	}

	@Override
	public PersistentTrip loadPredefinedTripLocally(final String id) {
		return loadTripLocally(getPredefinedTripsDir(), id);
	}

	protected PersistentTrip loadTripLocally(final File baseDir, final String id) {
		// The id is set up front; the other parts are filled only from the files found, so a route
		// may come back without elevation data, metadata or image.
		final PersistentTrip trip = new PersistentTrip();
		trip.setId(id);

		final String xml = readFromFile(new File(baseDir, id + ".trip"));
		final ArrayList<Trip> trips = new ArrayList<Trip>();
		final TripResponseHandler handler = new TripResponseHandler(trips);
		HttpRequest.parseXmlResponse(xml.getBytes(), Xml.Encoding.UTF_8, handler);

		// Only the first trip parsed from the XML is kept.
		if (trips.size() > 0) {
			trip.setTrip(trips.get(0));
		}

		final String xmlElevation = readFromFile(new File(baseDir, id + ".elevation"));
		if (xmlElevation != null) {
			final ElevationData elevationData = new ElevationData();
			final ElevationRequestResponseHandler elevationHandler = new ElevationRequestResponseHandler(elevationData);
			HttpRequest.parseXmlResponse(xmlElevation.getBytes(), elevationHandler);

			// Elevation data counts only when its URL was parsed; only then are the two PNGs
			// loaded.
			if (elevationData.getElevationUrl() != null) {
				trip.setElevationData(elevationData);

				final Bitmap elevationImg = ImageHelper.loadBitmap(new File(baseDir, id + ".elevation.png"));
				final Bitmap elevationAxis = ImageHelper.loadBitmap(new File(baseDir, id + ".elevationAxis.png"));

				elevationData.setElevationImage(elevationImg);
				elevationData.setElevationAxis(elevationAxis);
			}
		}

		final Serializable metaData = readFromSerializableFile(new File(baseDir, id + ".meta"));
		// A missing or unreadable .meta yields null, which fails instanceof and leaves the
		// metadata unset.
		if (metaData instanceof TripMetaData) {
			trip.setMetaData((TripMetaData) metaData);
		}

		if (trip.getMetaData() != null && trip.getMetaData().get("image") != null) {
			String key = id;
			// With a thumbnail base URL set, the file is named after the image value, otherwise
			// after the route id, matching the name saveTripLocally gives it.
			if (!"".equalsIgnoreCase(AppConfig.getInstance().CyclePaths_ThumbnailsBaseUrl)) key = trip.getMetaData().get("image").toString();

			final Bitmap image = ImageHelper.loadBitmap(new File(baseDir, key));
			trip.setImage(image);
		}

		return trip;
	}

	protected String readFromFile(final File dataFile) {
		FileInputStream fis = null;
		String result = null;
		try {
			fis = new FileInputStream(dataFile);
			result = TextHelper.readFully(fis);
		} catch (final IOException e) {
			// Any IOException, including a missing file, gives null; a failure on close is printed
			// and the text read is still returned.
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	protected Serializable readFromSerializableFile(final File dataFile) {
		ObjectInputStream ois = null;
		Serializable result = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(dataFile));
			// Any exception, such as a missing file or a class that no longer deserializes, leaves
			// the result null.
			result = (Serializable) ois.readObject();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (final IOException e) {
				}
			}
		}
		return result;
	}

	@Override
	public boolean saveCustomTripLocally(final PersistentTrip persistentTrip, final String id) {
		final File customTrips = getCustomTripsDir();
		customTrips.mkdirs();

		final boolean success = saveTripLocally(persistentTrip, customTrips, id);
		if (!success) return false;

		// Custom routes are added once; an equal route already listed is kept as it is, not
		// replaced.
		if (!this.customTrips.contains(persistentTrip)) {
			this.customTrips.add(persistentTrip);
		}

		return true;
	}

	@Override
	public boolean savePredefinedTripLocally(final PersistentTrip persistentTrip, final String id) {
		final File predefinedTrips = getPredefinedTripsDir();
		predefinedTrips.mkdirs();

		final boolean success = saveTripLocally(persistentTrip, predefinedTrips, id);
		if (!success) return false;

		if (this.predefinedTrips.contains(persistentTrip)) {
			// An equal route already listed is replaced by this instance at the same index,
			// keeping the list order.
			this.predefinedTrips.set(this.predefinedTrips.indexOf(persistentTrip), persistentTrip);
		} else {
			this.predefinedTrips.add(persistentTrip);
		}

		return true;
	}

	protected boolean saveTripLocally(final PersistentTrip persistentTrip, final File baseDir, final String id) {
		final TripResponseCreator responseCreator = new TripResponseCreator(persistentTrip.getTrip());
		// Times the XML build and the string conversion separately and logs each in milliseconds.
		long time = System.currentTimeMillis();
		final XmlElement xml = responseCreator.toXml();
		MDVLogger.d("DefaultPersistent", "Save: Create XML " + (System.currentTimeMillis() - time) + "ms");
		time = System.currentTimeMillis();
		final String xmlString = xml.toString();
		MDVLogger.d("DefaultPersistent", "Save: to string " + (System.currentTimeMillis() - time) + "ms");

		// The route file comes first; if it fails, nothing else is written.
		final boolean success = writeToFile(new File(baseDir, id + ".trip"), xmlString);
		if (!success) return false;

		if (persistentTrip.getElevationData() != null) {
			final String xmlStringElevation = new ElevationResponseCreator(persistentTrip.getElevationData()).toXml().toString();
			final boolean successElevation = writeToFile(new File(baseDir, id + ".elevation"), xmlStringElevation);
			if (!successElevation) return false;

			// Image writes are not checked; only a failed elevation XML write stops the save.
			ImageHelper.saveBitmap(new File(baseDir, id + ".elevation.png"), persistentTrip.getElevationData().getElevationImage());

			ImageHelper.saveBitmap(new File(baseDir, id + ".elevationAxis.png"), persistentTrip.getElevationData().getElevationAxis());
		}

		if (persistentTrip.getMetaData().get("image") != null && AppConfig.getInstance().CyclePaths_ThumbnailsBaseUrl != null) {

			String url = persistentTrip.getMetaData().get("image").toString();
			// The thumbnail is loaded from the base URL plus the image value. With a base URL set,
			// an image value of a.png is saved as file a.png; with an empty base URL it is stored
			// under the route id instead.
			final Bitmap image = ImageHelper.loadBitmap(AppConfig.getInstance().CyclePaths_ThumbnailsBaseUrl + url);
			String key = url;
			if ("".equalsIgnoreCase(AppConfig.getInstance().CyclePaths_ThumbnailsBaseUrl)) key = id;
			if (image != null) {
				ImageHelper.saveBitmap(new File(baseDir, key), image);
				persistentTrip.setImage(image);
			}
		}

		// The .meta file goes last, so an interruption anywhere earlier leaves no .meta; the
		// result of this write is the result of the whole save.
		return writeToFile(new File(baseDir, id + ".meta"), persistentTrip.getMetaData());

	}

	private boolean writeToFile(final File dataFile, final Serializable serializable) {
		ObjectOutputStream oos = null;
		try {
			// Any exception, not only IOException, makes the write return false; a failed close is
			// ignored.
			oos = new ObjectOutputStream(new FileOutputStream(dataFile));
			oos.writeObject(serializable);
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (final IOException e) {
				}
			}
		}
		return true;
	}

	protected boolean writeToFile(final File dataFile, final String data) {
		FileWriter fileWriter = null;
		try {
			// FileWriter replaces any existing file; a write error returns false, while a close
			// error is only printed.
			fileWriter = new FileWriter(dataFile);
			fileWriter.write(data);
		} catch (final IOException e) {
			return false;
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
}
