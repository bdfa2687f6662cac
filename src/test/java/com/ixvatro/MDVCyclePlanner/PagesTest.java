/*
 * Robolectric tests that drive the main activity's options menu and overlays to the info, help and
 * privacy pages and check what each page's WebView loads. Each test builds a fresh main activity
 * through main(), so the next getNextStartedActivity call returns what the test's own click
 * started. Page activities are then built from that intent. bundled() and loaded() check a loaded
 * URL against the app's raw resources after the main looper has run. The privacy test needs
 * StandInServer running and sets CyclePlannerConfig fields directly before the menu is rebuilt.
 */
package com.ixvatro.MDVCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.ui.InformationOverlay;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.common.util.GlobalDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import server.StandInServer;

/** The pages that the main screen's menu and overlays open: info, help and privacy. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	/**
	 * Builds the main activity through its full lifecycle and discards the activity that its start
	 * opened, so callers see only what their own clicks start.
	 */
	private static MVVCyclePlannerActivity main() {
		MVVCyclePlannerActivity main = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup().get();
		// The message of the day that the start opens.
		shadowOf(main).getNextStartedActivity();
		return main;
	}

	/** Whether a bundled page's URL names a raw resource of the app. */
	private static boolean bundled(String url) {
		// Takes the last path segment without .html, so a URL ending in raw/info.html gives the
		// name info, which is then looked up as a raw resource.
		String name = Uri.parse(url).getLastPathSegment().replace(".html", "");
		Context context = RuntimeEnvironment.getApplication();
		// Both conditions must hold: the URL lies under the raw resource folder, and getIdentifier
		// finds a raw resource of that name, since it returns 0 when there is none.
		return url.startsWith("file:///android_res/raw/") && context.getResources().getIdentifier(name, "raw", context.getPackageName()) != 0;
	}

	private static String loaded(WebView webView) {
		// Runs everything queued on the main looper before reading, so that a load posted there is
		// counted too.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void infoShowsTheInfoPageAndTheVersion() {
		MVVCyclePlannerActivity main = main();
		shadowOf(main).clickMenuItem(R.id.menu_info);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The page is built from the very intent that the menu started, so it gets the extras a
		// real start would deliver.
		InfoPage info = Robolectric.buildActivity(InfoPage.class, intent).setup().get();
		assertTrue(bundled(loaded((WebView) info.findViewById(R.id.html_viewer_content))));
		assertEquals("v2.3.20240216", ((TextView) info.findViewById(R.id.version_text)).getText().toString());

		// With Version removed from GlobalDataManager, a page built from the same intent falls
		// back to the text unknown version.
		GlobalDataManager.getInstance().removeGlobalValue("Version");
		info = Robolectric.buildActivity(InfoPage.class, intent).setup().get();
		assertEquals("unknown version", ((TextView) info.findViewById(R.id.version_text)).getText().toString());
	}

	@Test
	public void helpFromTheMenuShowsItsPageInTheOverlay() {
		MVVCyclePlannerActivity main = main();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		// Help starts no activity. It puts an InformationOverlay on the main screen, which is read
		// back as the top overlay.
		InformationOverlay help = (InformationOverlay) main.getTopOverlay();
		String general = loaded((WebView) help.findViewById(R.id.html_content));
		assertTrue(bundled(general));

		help.findViewById(R.id.back_button).performClick();
		// Idles after the back click, so the overlay's removal has run even if it was queued,
		// before the top overlay is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.getTopOverlay() instanceof InformationOverlay);
	}

	@Test
	public void privacyShowsTheOnlinePageAndItsCachedCopyWhenOffline() throws Exception {
		StandInServer.start();
		MVVCyclePlannerActivity main = main();
		// The privacy item is absent until the config asks for it. invalidateOptionsMenu and an
		// idle rebuild the menu from the changed config.
		assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.menu_privacy));
		CyclePlannerConfig.getInstance().ShowPrivacyMenuItem = true;
		CyclePlannerConfig.getInstance().Privacy_URL = "https://www.transit.example/privacy.html";
		main.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.menu_privacy));
		shadowOf(main).clickMenuItem(R.id.menu_privacy);
		Intent intent = shadowOf(main).getNextStartedActivity();

		PrivacyPage online = Robolectric.buildActivity(PrivacyPage.class, intent).setup().get();
		// The cached copy is expected in the app's files directory, under the name that
		// generateFilename gives.
		File copy = new File(online.getFilesDir(), online.generateFilename());
		WebView webView = online.findViewById(R.id.privacy_web_view);
		// Polls up to 100 times, 50 ms apart (about 5 s), until the WebView has a URL and the copy
		// exists. Each sleep gives work outside the main thread time to finish, and each idle runs
		// what that work posts back.
		for (int i = 0; i < 100 && (shadowOf(webView).getLastLoadedUrl() == null || !copy.exists()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(CyclePlannerConfig.getInstance().Privacy_URL, shadowOf(webView).getLastLoadedUrl());
		assertTrue(copy.exists());

		// With the config pointing at another URL, a second page built from the same intent must
		// load the copy saved by the first page, as a file URL of its absolute path.
		CyclePlannerConfig.getInstance().Privacy_URL = "https://www.transit.example/gone.html";
		PrivacyPage offline = Robolectric.buildActivity(PrivacyPage.class, intent).setup().get();
		webView = offline.findViewById(R.id.privacy_web_view);
		for (int i = 0; i < 100 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals("file:///" + copy.getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
	}
}
