/*
 * Checks the message of the day screen that the main screen starts on setup. One helper builds the
 * main activity, takes the intent it started and builds the message activity from that intent.
 * Another hands a URL to the web view's client and returns whether the client took it over. The
 * tests cover the served page's close link, mail links turned into a chooser, other links left to
 * the web view, and a load error.
 */
package com.ixvatro.MDVCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessageOfTheDayActivityTest {

	/** Starts the app's main screen and opens the message of the day that it asks for. */
	private static MessageOfTheDayActivity open() {
		MVVCyclePlannerActivity main = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup().get();
		// Setting up the main screen starts the message activity, and Robolectric records that
		// intent instead of starting it. So the intent is fetched here and checked to target the
		// message activity.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageOfTheDayActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MessageOfTheDayActivity.class, intent).setup().get();
	}

	private static boolean click(MessageOfTheDayActivity activity, String url) {
		WebView webView = activity.findViewById(R.id.web_view);
		// True means the client handled the URL itself; false leaves the web view to load it.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	@Test
	public void mainScreenOpensTheServedPageWhichClosesThroughItsCloseLink() throws Exception {
		StandInServer.start();
		MessageOfTheDayActivity activity = open();
		String url = CyclePlannerConfig.getInstance().MessageOfTheDay_URL;
		assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());

		String page;
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher close = Pattern.compile("href=\"(mdv://close)\"").matcher(page);
		assertTrue(close.find());
		assertTrue(click(activity, close.group(1)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mailLinksOpenAChooserWithTheirSubjectAndOtherLinksLoadInPlace() {
		MessageOfTheDayActivity activity = open();
		assertTrue(click(activity, "mailto:support@transit.example?subject=Neue%20Route"));
		// The started intent is a chooser whose EXTRA_INTENT carries the SENDTO mail intent; the
		// subject arrives URL-decoded, so %20 becomes a space.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("support@transit.example", mail.getData().getSchemeSpecificPart());
		assertEquals("Neue Route", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// An empty subject is left out.
		click(activity, "mailto:support@transit.example?subject=");
		mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertFalse(mail.hasExtra(Intent.EXTRA_SUBJECT));

		assertFalse(click(activity, "https://www.transit.example/news.html"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aLoadErrorClosesIt() {
		MessageOfTheDayActivity activity = open();
		WebView webView = activity.findViewById(R.id.web_view);
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", "https://www.transit.example/");
		assertTrue(activity.isFinishing());
	}
}
