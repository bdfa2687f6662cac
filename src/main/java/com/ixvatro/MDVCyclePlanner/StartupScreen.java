/*
 * Startup screen that, besides the shared startup behaviour, imports a GPX file handed over as the
 * intent's data and leaves the resulting trip in the global store. A failed import shows a toast
 * and the app starts normally; an import that yields no trip closes the screen.
 */
package com.ixvatro.MDVCyclePlanner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.ixvatro.MDVCyclePlanner.model.GpxImporter;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;

public class StartupScreen extends com.ixvatro.template.StartupScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // Import a GPX file passed as the intent's data
	    Intent intent = getIntent();
	    Uri data = intent.getData();
	    if (data != null) {
	    	// Clearing the data means a later onCreate with the same intent does not import the
	    	// file again.
	    	intent.setData(null);

	   		try {

	   			Trip importedTrip = GpxImporter.getInstance(this).importGPXAsTrip(data);

		   		if (importedTrip != null) {
					// Stored under "IMPORTED_TRIP" for screens that pick up the imported trip.
					GlobalDataManager.getInstance().saveGlobalValue("IMPORTED_TRIP", importedTrip);
		   		}
		   		else {
		   			finish();
		   		}
	   		}
	   		catch (Exception e) {
	   			// Error code 3 gets the too-many-points message; any other failure shows the
	   			// general import error.
	   			if (e instanceof GPXException && ((GPXException)e).getErrorCode() == 3) {
	   				Toast.makeText(getApplicationContext(), R.string.gpx_track_has_to_many_points, Toast.LENGTH_SHORT).show();
	   			}
	   			else {
	   				Toast.makeText(getApplicationContext(), R.string.error_gpx_import_failed, Toast.LENGTH_SHORT).show();
	   			}
	   		}
	    }
			
	}
	
}
