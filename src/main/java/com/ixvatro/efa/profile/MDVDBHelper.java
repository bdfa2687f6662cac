/*
 * Opens an app-private SQLite file named databaseName + ".db" and brings its schema up to
 * currentVersion using SQL scripts from raw resources. prepare opens the file, then runs the
 * "create_" script on a new file or steps through "update_" scripts on an older one. getDatabase
 * returns null until prepare succeeds.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixvatro.common.sqlite.SQLiteHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;

public class MDVDBHelper {

	protected Context context;
	protected SQLiteDatabase database;
	protected final String databaseName;
	protected final int currentVersion;

	public MDVDBHelper(Context context, String databaseName, int version) {
		this.context = context;
		this.databaseName = databaseName;
		currentVersion = version;
	}

	protected void checkForUpdates() {
		int version = database.getVersion();
		if (version < currentVersion) {
			try {
				Resources resources = context.getResources();
				while (version < currentVersion) {
					// The step goes from version to version + 1; for "profile" at version 2 with
					// currentVersion 4 this loads "update_profile_2_3", then "update_profile_3_4".
					String scriptRes = "update_" + databaseName + "_" + (version++) + "_" + version;
					int id = resources.getIdentifier(scriptRes, "raw", context.getPackageName());
					String script = TextHelper.loadResToString(id, context);
					// A missing script skips only that step. A failing script, like any exception,
					// stops the remaining steps (only logged); each step done is stored at once.
					if (script != null && !SQLiteHelper.executeStatements(database, script))
						break;
					// Storing each step at once lets a later prepare resume after the last script
					// that succeeded.
					database.setVersion(version);
				}
			}
			catch(Exception e) {
				Log.e("ProfileManager", "Update of database failed!");
			}
		}
	}

	
	/**
	 * Runs the create script and marks the file as currentVersion, so none of the update scripts
	 * run on a new file.
	 */
	protected void createDatabase() {
		boolean success = false;
		try {
			Resources resources = context.getResources();
			String scriptRes = "create_" + databaseName;
			int id = resources.getIdentifier(scriptRes, "raw", context.getPackageName());
			String script = TextHelper.loadResToString(id, context);
			if (SQLiteHelper.executeStatements(database, script)) {
				database.setVersion(currentVersion);
				success = true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		if(!success) {
			Log.e("ProfileManager", "Could not create profile database!");
			// Removing the file makes the next prepare see version 0 and try to create it again.
			context.deleteDatabase(databaseName + ".db");
		}
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void prepare() {
		database = null;
		try {
			database = context.openOrCreateDatabase(databaseName + ".db", Context.MODE_PRIVATE, null);
		}
		catch(SQLiteException e) {
			MDVLogger.e("ProfileManager", e.getMessage(), e);
			Log.i("ProfileManager", "Could not access or create profile database!");
			database = null;
			return;
		}
		// A version of 0 means the file was just created and has no schema yet.
		int version = database.getVersion();
		if(version == 0)
			createDatabase();
		else
			checkForUpdates();
		
		
	}
}
