/*
 * Lets the user pick an origin, destination or via point through an OdvSuggestView and stores the
 * choice for other screens. The starting intent's "type" extra sets the view's purpose, and the
 * same type comes back in onOdvSelected, which records the point in the profile, saves it under
 * the matching global key and finishes. Closing the overlay also finishes without a choice.
 */
package com.ixvatro.MDVCyclePlanner;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvatro.MDVCyclePlanner.ui.OdvSuggestView;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

public class OdvInputActivity extends AppCompatActivity implements OverlayActionListener, OdvSuggestView.OdvSelectionListener {

    OdvSuggestView suggestView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odv_input);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        
        // Uses a resource named "actionbar_icon" when the build has one, else the launcher icon.
        int iconId = getResources().getIdentifier("actionbar_icon","drawable", getPackageName());
        if(iconId > 0) {
        	getSupportActionBar().setIcon(iconId);
        }
        else {
        	getSupportActionBar().setIcon(R.drawable.ic_launcher);
        }
        // The leading space keeps the title text apart from the icon.
        String title = " " + getString(R.string.toolbar_title);
        getSupportActionBar().setTitle(title);

		Intent intent = getIntent();

		String type = intent.getStringExtra("type");
		
		suggestView = (OdvSuggestView) findViewById(R.id.odv_suggest_view);
		suggestView.setListener(this);
		suggestView.setOverlayListener(this);
		suggestView.setPurpose(type);
	}
	 
	@Override
	protected void onResume() {		
		super.onResume();

    	// Called on every resume so the suggestion view can refresh when the screen returns to the
    	// front.
    	suggestView.onComingToFront();
	}	

	@Override
	public void onCloseOverlay(OverlayView overlay) {
		finish();
	}

	@Override
	public void onOverlayStateChanged(OverlayView overlay) {
	}

	@Override
	public void onCommandTriggered(OverlayView overlay, Command command) {
	}

	@Override
	public void onOdvSelected(String type, Odv value) {		
		// Every selection is recorded as the last used point, even when the type matches none of
		// the three keys below.
		ProfileManager.getInstance().updateLastOdv(value);
		// Type must not be null; a type other than these three saves no global value but still
		// closes the screen.
		if (type.equals("origin"))
			GlobalDataManager.getInstance().saveGlobalValue("Origin",value);

		if (type.equals("destination"))
			GlobalDataManager.getInstance().saveGlobalValue("Destination",value);

		if (type.equals("via"))
			GlobalDataManager.getInstance().saveGlobalValue("Via",value);

		finish();
	}		
}
