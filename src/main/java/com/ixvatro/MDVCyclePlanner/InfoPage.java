/*
 * Shows the HTML info page with the app version and an optional custom action bar icon.
 */
package com.ixvatro.MDVCyclePlanner;

import android.os.Bundle;
import android.widget.TextView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.template.HtmlViewer;

public class InfoPage extends HtmlViewer {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView versionText = (TextView)findViewById(R.id.version_text);

		// The version string is read from the global store; when it is absent the label says so
		// instead.
		String version = (String) GlobalDataManager.getInstance().getGlobalValue("Version");
		if (version != null) {
			versionText.setText("v" + version);
		}
		else {
			versionText.setText("unknown version");
		}
		
		//set actionbar icon
		int iconId = getResources().getIdentifier("custom_info_page_actionbar_icon","drawable", getPackageName());
		if(iconId > 0) {
			actionBarController.setIcon(iconId);
		}

	}
}
