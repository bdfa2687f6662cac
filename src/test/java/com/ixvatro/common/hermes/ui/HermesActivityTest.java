package com.ixvatro.common.hermes.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.EfaTestSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

/**
 * The companion's log upload: opening HermesActivity sends the log files to the server behind a
 * progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class HermesActivityTest {

	@Test
	public void openingTheScreenUploadsTheLogFiles() throws Exception {
		EfaTestSetup.start();
		ContextProvider.getInstance().setContext(RuntimeEnvironment.getApplication());
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hermes_log/hermes_20240601.log");
		log.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(log)) {
			writer.write("08:00:00 NO_CURRENT_POSITION\n");
		}

		Robolectric.buildActivity(HermesActivity.class).setup();
		// Shown while the upload runs; it may be done already.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		for (int i = 0; i < 100 && log.exists(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertFalse(log.exists());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
	}
}
