/*
 * start() launches the app the way its launcher does and is shared with AppStart. It lets the
 * splash screen run and builds the main activity from the intent the splash started. collect walks
 * a view tree. The test checks the location permission request, a single routing panel holding
 * three route-type checkboxes, and that a toggled route type is stored and comes back unchecked on
 * a second launch.
 */
package com.ixvatro.MVVCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.robolectric.RuntimeEnvironment;

import com.ixvatro.MDVCyclePlanner.ui.RoutingPanelView;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the app as its launcher does and follows the splash to the main screen. */
	static MVVCyclePlannerActivity start() {
		// Taking the package manager's launch intent makes the started activity the one the
		// manifest declares as launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		StartupScreen splash = Robolectric.buildActivity(StartupScreen.class, launch).setup().get();
		// Advances the main looper clock by 2 seconds so the splash's delayed work runs. If the
		// splash waited longer, the isFinishing check would fail.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		// Returns the intent the splash started; it would be null if the splash started nothing.
		Intent main = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(MVVCyclePlannerActivity.class, main).setup().get();
	}

	/**
	 * Adds a view when it is of the given type and shown. isShown is false when any ancestor is
	 * hidden, so children of a hidden group are skipped even though the recursion still walks into
	 * them.
	 */
	static void collect(View view, Class<?> type, ArrayList<View> found) {
		if (type.isInstance(view) && view.isShown())
			found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	@Test
	public void launcherOpensTheMainScreenWithTheRoutingPanelAndThreeRouteTypes() {
		MVVCyclePlannerActivity activity = start();
		// The position is asked for once at the start.
		assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
		ArrayList<View> panels = new ArrayList<View>();
		collect(activity.getWindow().getDecorView(), RoutingPanelView.class, panels);
		assertEquals(1, panels.size());

		ArrayList<View> boxes = new ArrayList<View>();
		collect(panels.get(0), CheckBox.class, boxes);
		assertEquals(3, boxes.size());

		// A route type remembers its state.
		View cycleOnPtRow = (View) boxes.get(1).getParent().getParent();
		cycleOnPtRow.performClick();
		// The state is kept as the string "false" under the key Categories.CycleOnPT.
		assertEquals("false", ProfileManager.getInstance().getAppPreference("Categories.CycleOnPT"));
		boxes.clear();
		// A fresh launch must read the stored preference. Here the whole decor view is searched,
		// so index 1 relies on the panel's boxes coming first.
		collect(start().getWindow().getDecorView(), CheckBox.class, boxes);
		assertEquals(false, ((CheckBox) boxes.get(1)).isChecked());
	}
}
