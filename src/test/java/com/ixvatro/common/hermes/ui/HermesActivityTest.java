package com.ixvatro.common.hermes.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

import server.StandInServer;

/**
 * The companion's log upload: opened from the main screen's menu, HermesActivity sends the log
 * files to the server behind a progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class HermesActivityTest {

	@Test
	public void theMenuOpensTheScreenThatUploadsTheLogFiles() throws Exception {
		StandInServer.start();
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hermes_log/hermes_20240601.log");
		log.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(log)) {
			writer.write("08:00:00 NO_CURRENT_POSITION\n");
		}

		// opened from the main screen's menu, beside the companion itself
		MVVCyclePlannerActivity main = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_companion_log);
		Intent intent;
		do
			intent = shadowOf(main).getNextStartedActivity();
		while (!HermesActivity.class.getName().equals(intent.getComponent().getClassName()));
		Robolectric.buildActivity(HermesActivity.class, intent).setup();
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
