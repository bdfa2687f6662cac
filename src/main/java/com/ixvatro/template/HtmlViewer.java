package com.ixvatro.template;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ixvatro.common.R;

/**
 * Shows the HTML page whose URL is the intent's data (a bundled page is
 * file:///android_res/raw/&lt;name&gt;.html) under the action bar, with a line for the app's version
 * that subclasses fill.
 */
public class HtmlViewer extends Activity {

	/** Subclasses put their own icon on it. */
	protected ActionBar actionBarController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_viewer);
		actionBarController = getActionBar();
		WebView content = (WebView) findViewById(R.id.html_viewer_content);
		content.loadUrl(getIntent().getDataString());
	}
}
