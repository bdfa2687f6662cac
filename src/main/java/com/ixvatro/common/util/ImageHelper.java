package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Bitmaps of the app: drawables looked up by name (the name is often built from data, such as
 * "mot107" or "direction_turn", so a missing drawable simply gives null), and bitmaps kept in
 * files or fetched from a server.
 */
public class ImageHelper {

	private static final String LOG_TAG = "ImageHelper";

	/**
	 * The drawable of that name decoded as a bitmap, or null when the app has none (or it is not a
	 * bitmap, such as a selector).
	 */
	public static Bitmap getBitmap(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		if (id == 0) {
			return null;
		}
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	/**
	 * The icon of a means of transport, drawable "mot&lt;mot&gt;"; null when there is none.
	 */
	public static Bitmap getMotIcon(Context context, int mot) {
		return getBitmap(context, "mot" + mot);
	}

	/**
	 * The icon of a line: a drawable of the line itself ("line_&lt;net&gt;_&lt;name&gt;", or
	 * "line_&lt;name&gt;" without a net) if the app has one, else the icon of its kind of
	 * transport ("mot&lt;mot&gt;_&lt;subMot&gt;", then "mot&lt;mot&gt;"); null when there is none.
	 */
	public static Bitmap getLineIcon(Context context, String lineName, String net, int mot, int subMot) {
		String lineKey = (net != null ? net + "_" : "") + lineName;
		Bitmap icon = getBitmap(context, "line_" + lineKey.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_"));
		if (icon == null) {
			icon = getBitmap(context, "mot" + mot + "_" + subMot);
		}
		if (icon == null) {
			icon = getMotIcon(context, mot);
		}
		return icon;
	}

	/**
	 * Null when the file is missing or holds no image.
	 */
	public static Bitmap loadBitmap(File file) {
		try {
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch (RuntimeException e) {
			// A file still being written holds no whole image yet; some decoders throw on it.
			return null;
		}
	}

	/**
	 * Downloads an image; this blocks, so call it off the main thread. Null when the server does
	 * not deliver one.
	 */
	public static Bitmap loadBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			MDVLogger.e(LOG_TAG, "Loading image failed: " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Writes the bitmap as PNG; false when there is none or it could not be written.
	 */
	public static boolean saveBitmap(File file, Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			MDVLogger.e(LOG_TAG, "Saving image failed: " + file, e);
			return false;
		}
	}
}
