package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixvatro.common.R;

/**
 * Splash screen. It shows the app's name for a moment, then starts the main class that the app's
 * own startup screen names, handing on the intent's data, and finishes.
 */
public class StartupScreen extends Activity {

	/** How long the splash stays, in ms. */
	private static final long SPLASH_DURATION = 1000;

	private Class<? extends Activity> mainClass;

	/**
	 * Only stores the class: subclasses call this from their constructor, before any context
	 * exists.
	 */
	public void setMainClass(Class<? extends Activity> mainClass) {
		this.mainClass = mainClass;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_screen);
		// The main class starts after the subclass's onCreate has run, so it sees the intent as the
		// subclass left it (a GPX import clears the data), and a subclass that finished the splash
		// starts nothing.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())
					return;
				Intent intent = new Intent(StartupScreen.this, mainClass);
				intent.setData(getIntent().getData());
				startActivity(intent);
				finish();
			}
		}, SPLASH_DURATION);
	}
}
