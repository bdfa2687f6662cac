package com.ixvatro.common.hermes.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hands the ride companion's log files to the server: opening it uploads them behind a progress
 * dialog.
 */
public class HermesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uploadLog();
	}

	private void uploadLog() {
		new LogUploadTask(this).execute();
	}
}
