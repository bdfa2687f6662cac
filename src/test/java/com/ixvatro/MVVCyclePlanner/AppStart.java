/*
 * Reuses StartTest.start to launch the app and StartTest.collect to gather every shown view. It
 * then prints one line per view by kind: a checkbox state, text with its hint, or a clickable
 * view's content description. Finally it draws the decor view into a bitmap, which the native
 * graphics mode renders as real pixels at the 400×700 dp size set by the qualifiers.
 */
package com.ixvatro.MVVCyclePlanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;

import server.StandInServer;

/**
 * The start command of README: starts the app from its launcher with the stand-in server running,
 * prints what the main screen shows and saves a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		// StandInServer is started before the launch, so it is already running when the app starts
		// up.
		StandInServer.start();
		MVVCyclePlannerActivity activity = StartTest.start();
		View root = activity.getWindow().getDecorView();

		System.out.println("== " + activity.getTitle());
		ArrayList<View> views = new ArrayList<View>();
		// Collecting View.class gathers every shown view depth-first, each parent before its
		// children.
		StartTest.collect(root, View.class, views);
		for (View view : views) {
			String name = view.getClass().getSimpleName();
			// CompoundButton is a TextView subclass, so it must be tested first; otherwise
			// checkboxes would print as plain text.
			if (view instanceof CompoundButton)
				System.out.println("[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + name);
			else if (view instanceof TextView)
				System.out.println(name + ": " + ((TextView) view).getText() + (((TextView) view).getHint() != null ? " (" + ((TextView) view).getHint() + ")" : ""));
			else if (view.isClickable())
				System.out.println(name + " (" + view.getContentDescription() + ")");
		}

		// The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour with alpha.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Try-with-resources closes the stream even if compressing fails. The target directory
		// must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== saved target/main-screen.png");
	}
}
