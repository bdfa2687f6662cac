package com.ixvatro.common.hermes;

import android.content.Context;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * The ride companion's log: one file a day in the app's files, a line per event, kept until it
 * has been uploaded to the routing server's log upload (the active EFA's BaseUrl + UPLOAD_PATH),
 * where the companion's behaviour on real rides can be looked into.
 */
public class Log {

	static final String UPLOAD_PATH = "/HERMES_LOG_UPLOAD";
	private static final String LOG_TAG = "HermesLog";
	private static final String DIRECTORY = "hermes_log";

	/** Appends a line with the time to today's file. */
	static synchronized void write(Context context, String text) {
		File directory = new File(context.getFilesDir(), DIRECTORY);
		directory.mkdirs();
		long now = System.currentTimeMillis();
		try (FileWriter writer = new FileWriter(new File(directory, "hermes_" + DateTimeHelper.getTimeString(now, "yyyyMMdd") + ".log"), true)) {
			writer.write(DateTimeHelper.getTimeString(now, "HH:mm:ss") + " " + text + "\n");
		} catch (IOException e) {
			MDVLogger.w(LOG_TAG, "Log not written: " + e);
		}
	}

	/**
	 * Posts each log file to the server and deletes it once the server has taken it; a file that
	 * fails stays for the next upload. Blocks until all are through, so it must not run on the UI
	 * thread.
	 */
	public static synchronized void uploadLogFiles(Context context) {
		File[] files = new File(context.getFilesDir(), DIRECTORY).listFiles();
		if (files == null) {
			return;
		}
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).BaseUrl;
		for (File file : files) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + UPLOAD_PATH + "?file=" + URLEncoder.encode(file.getName(), "UTF-8")).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(Files.readAllBytes(file.toPath()));
				}
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					file.delete();
				} else {
					MDVLogger.w(LOG_TAG, "Upload of " + file.getName() + " refused: " + connection.getResponseCode());
				}
				connection.disconnect();
			} catch (IOException e) {
				MDVLogger.w(LOG_TAG, "Upload of " + file.getName() + " failed: " + e);
			}
		}
	}
}
