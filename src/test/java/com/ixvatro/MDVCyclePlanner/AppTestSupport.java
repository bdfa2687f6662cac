package com.ixvatro.MDVCyclePlanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.efa.basic.Odv;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Helpers that several tests of the app share: running the main looper while the stand-ins
 * answer, finding shown views and their texts, and the places the tests search between.
 */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	public static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void settle(long ms) {
		settle();
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		settle();
	}

	/** Runs the main looper while the stand-ins answer. */
	public static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			settle(50);
		settle(0);
		assertTrue(done.getAsBoolean());
	}

	/** Runs the main looper 50 ms on along its clock, for what the app posts delayed. */
	public static void settleAndTick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		settle(50);
	}

	/** As {@link #waitFor}, with the main looper's clock going on. */
	public static void waitForTicks(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			settleAndTick();
		assertTrue(done.getAsBoolean());
	}

	public static void idle() {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** Runs the work on a thread of its own, as the app's callbacks do, and fails with its fault. */
	public static void onWorkerThread(final Runnable work) throws InterruptedException {
		final Throwable[] failure = new Throwable[1];
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					work.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		});
		worker.start();
		worker.join();
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	public static Odv place(String id, String name) {
		Odv odv = new Odv("MRCV");
		odv.setID(id);
		odv.setName(name);
		odv.setType("stop");
		return odv;
	}

	public static List<View> shown(View view, Class<?> type) {
		ArrayList<View> found = new ArrayList<View>();
		collect(view, type, found);
		return found;
	}

	private static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view) && view.isShown())
			found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
