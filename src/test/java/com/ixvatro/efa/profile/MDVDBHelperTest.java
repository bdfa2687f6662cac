package com.ixvatro.efa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MDVDBHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The profile database is built from its create script, and a later version is stored once
	 * the database has been brought to it, keeping what it holds.
	 */
	@Test
	public void profileDatabaseIsCreatedFromItsScriptAndKeepsItsVersion() {
		MDVDBHelper helper = new MDVDBHelper(context, "profile", 1);
		helper.prepare();
		SQLiteDatabase db = helper.getDatabase();
		assertEquals(1, db.getVersion());
		db.execSQL("INSERT INTO favorite_odvs (xml) VALUES (?)", new Object[] { "<p><n>Marienplatz</n></p>" });
		db.execSQL("INSERT INTO favorite_connections (xml) VALUES (?)", new Object[] { "<c/>" });
		db.close();

		MDVDBHelper upgraded = new MDVDBHelper(context, "profile", 2);
		upgraded.prepare();
		assertEquals(2, upgraded.getDatabase().getVersion());
		assertEquals("<p><n>Marienplatz</n></p>",
				DatabaseUtils.stringForQuery(upgraded.getDatabase(), "SELECT xml FROM favorite_odvs", null));
		upgraded.getDatabase().close();
	}

	/**
	 * A database that cannot be created leaves no file behind, so the next attempt starts afresh.
	 */
	@Test
	public void failedCreationLeavesNoDatabase() {
		MDVDBHelper helper = new MDVDBHelper(context, "unscripted", 1);
		helper.prepare();
		helper.getDatabase().close();
		assertFalse(context.getDatabasePath("unscripted.db").exists());
	}
}
