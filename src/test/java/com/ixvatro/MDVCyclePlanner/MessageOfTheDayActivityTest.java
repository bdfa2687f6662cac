package com.ixvatro.MDVCyclePlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessageOfTheDayActivityTest {

	private static final String URL = "https://www.transit.example/motd.html";

	@Test
	public void showsThePageAndClosesOnItsCloseLink() {
		Intent intent = new Intent().putExtra(MessageOfTheDayActivity.MESSAGE_OF_THE_DAY_URL, URL);
		ActivityController<MessageOfTheDayActivity> controller = Robolectric.buildActivity(MessageOfTheDayActivity.class, intent).setup();
		MessageOfTheDayActivity activity = controller.get();
		WebView webView = activity.findViewById(R.id.web_view);
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mdv://close");
		assertTrue(activity.isFinishing());
	}
}
