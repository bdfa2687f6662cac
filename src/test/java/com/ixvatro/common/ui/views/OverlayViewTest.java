/*
 * Tests OverlayView through a minimal subclass. The attribute setters show or hide a layout group
 * depending on whether the trip's attributes hold the given key. The progress dialog can be shown
 * and hidden from a non-main thread, and the change becomes visible once the main looper runs.
 */
package com.ixvatro.common.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.efa.basic.PartialTrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OverlayViewTest {

	/**
	 * Overrides only getLabel, so everything else under test is OverlayView's own behaviour.
	 */
	private static class PlainOverlay extends OverlayView {
		PlainOverlay(Context context) {
			super(context);
		}

		@Override
		public String getLabel() {
			return "plain";
		}
	}

	@Test
	public void presentAttributeShowsItsGroupAndAbsentOneHidesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PlainOverlay overlay = new PlainOverlay(activity);
		PartialTrip ride = new PartialTrip();
		ride.getAttributes().put("TRACK_SURFACE", "asphalt");

		LinearLayout surfaceGroup = new LinearLayout(activity);
		// The group starts GONE, so finding it VISIBLE afterwards proves the setter turned it on.
		surfaceGroup.setVisibility(View.GONE);
		TextView surfaceText = new TextView(activity);
		overlay.setTrackSurfaceText(ride, "TRACK_SURFACE", surfaceGroup, surfaceText);
		assertEquals(View.VISIBLE, surfaceGroup.getVisibility());
		assertEquals("asphalt", surfaceText.getText().toString());

		LinearLayout structureGroup = new LinearLayout(activity);
		// The ride has no BIKE_TRACK_STRUCTURE entry, so the group, visible by default as a new
		// LinearLayout, ends up GONE.
		overlay.setBikeTrackStructureText(ride, "BIKE_TRACK_STRUCTURE", structureGroup, new TextView(activity));
		assertEquals(View.GONE, structureGroup.getVisibility());
	}

	@Test
	public void progressDialogShowsAndHidesFromAWorkerThread() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final PlainOverlay overlay = new PlainOverlay(activity);

		// An HTTP callback hides first, with nothing showing, and then shows.
		runOnWorker(new Runnable() {
			public void run() {
				overlay.hideProgressDialog();
				overlay.showProgressDialog();
			}
		});
		// Idling the main looper runs whatever the worker left queued on it before the dialog is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(com.ixvatro.common.R.string.please_wait_with_dots),
				shadowOf(dialog).getMessage().toString());

		runOnWorker(new Runnable() {
			public void run() {
				overlay.hideProgressDialog();
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	/**
	 * join makes the job finish before the caller idles the main looper, so all of its queued work
	 * is in place by then.
	 */
	private static void runOnWorker(Runnable job) throws InterruptedException {
		Thread worker = new Thread(job);
		worker.start();
		worker.join();
	}
}
