/*
 * Sets up the cycle planner's main screen. onCreate installs the context and
 * MVVCyclePlannerConfig, wires the HERMES service connection, and, if the launching intent carries
 * a data URI, imports it as a GPX trip stored under the global key "IMPORTED_TRIP".
 * initTripCategories builds three route categories whose tags are the keys MVVCyclePlannerConfig
 * uses in EfaConfigs, so each category picks up its request settings by tag. All three share one
 * builder that fills trip descriptions from a string template, substituting elevation, calories,
 * bars and CO2 figures computed from the trip's length and attributes.
 */
package com.ixvatro.MVVCyclePlanner;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity;
import com.ixvatro.MDVCyclePlanner.hermes.CycleHermesService;
import com.ixvatro.MDVCyclePlanner.model.GpxImporter;
import com.ixvatro.MDVCyclePlanner.ui.ITTripView;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.Map;

public class MVVCyclePlannerActivity extends CyclePlannerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Context and config are set before super.onCreate, so anything it reads through
		// ContextProvider or AppConfig.getInstance() already sees this app's configuration.
		ContextProvider.getInstance().setContext(this);
		AppConfig.init(new MVVCyclePlannerConfig());
		super.onCreate(savedInstanceState);
		HttpRequest.URL_CHARSET_NAME = "UTF-8";
		// init runs after super.onCreate because it dereferences the inherited layersButton, which
		// must be non-null by then.
		init();
		
		Intent intent = getIntent();
		Uri data = intent.getData();
		// Only an intent with a data URI triggers the import. A null trip is ignored silently, and
		// any exception only shows a toast, so the activity still starts.
		if(data!=null){
			try{
				Trip trip = GpxImporter.getInstance(this).importGPXAsTrip(data);
				if(trip!=null){
					GlobalDataManager.getInstance().saveGlobalValue("IMPORTED_TRIP",trip);
				}
			}
			catch(Exception ex){
				// error code 3: the GPX track has too many points
				if(ex instanceof GPXException && ((GPXException)ex).getErrorCode()==3){
					Toast.makeText(getApplicationContext(),R.string.gpx_track_has_to_many_points, Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(getApplicationContext(),R.string.error_gpx_import_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Fills inherited fields: hermesConnection gets callbacks that keep hermesService and its
	 * listener registration in step, and the layers button is hidden.
	 */
	private void init(){		
		hermesConnection = new ServiceConnection() {
		    @Override
		    public void onServiceConnected(ComponentName className, IBinder service) {
		        // The casts assume the binder is a HERMESService.LocalBinder whose service is a
		        // CycleHermesService; any other binder throws ClassCastException.
		        HERMESService.LocalBinder binder = (HERMESService.LocalBinder) service;
		        hermesService = (CycleHermesService) binder.getService();
		        hermesService.setMainActivityClass(MVVCyclePlannerActivity.class,"HermesRouting");		        
		        addHermesListener(hermesService);		        
		    }

		    @Override
		    public void onServiceDisconnected(ComponentName className) {
		        // The listener is removed while hermesService still holds the reference, and only
		        // then is it cleared along with the running flag.
		        removeHermesListener(hermesService);
		        hermesService = null;
		        isHermesServiceRunning = false;
		    }
		};
		
		layersButton.setVisibility(View.GONE);
	}
	
	@Override
	protected ArrayList<TripCategoryMetaData> initTripCategories(){
		ArrayList<TripCategoryMetaData> categories = new ArrayList<TripCategoryMetaData>();
		
		// One builder instance is shared by all three categories below, so a change here alters
		// every category's trip descriptions.
		itTripIndiv = new TripView.TripViewIndivilualizationBuilder() {
			@Override
			public Map<String,String> getIndividualizationAttributes() {				
				return null;
			}
			
			@Override
			public void setTripDescription(View tripView) {
				if(tripView instanceof TripView){
					TripView view = (TripView)tripView;
					Trip trip = view.getTrip();
					ElevationData elevationData = trip.getElevationData();
					// Falls back to the trip's generic attributes when there is no elevation data
					// or both totals are -1, the value the code treats as unknown.
					if(elevationData==null || (elevationData!=null && elevationData.getTotalUpwardMeters()==-1 && elevationData.getTotalDownwardMeters()==-1)){
						elevationData = new ElevationData();
						elevationData.fillFromAttributes(trip.getGenericAttributes());						
					}
					String description = getString(R.string.trip_description_template);
					// A known upward total replaces ${elevation}. Otherwise the template's first
					// line is dropped through its first newline; a template with no newline stays
					// whole, since indexOf gives -1 and substring(0) follows.
					if(elevationData.getTotalUpwardMeters()!=-1)
						description = description.replaceAll("\\$\\{elevation\\}",(int)elevationData.getTotalUpwardMeters()+"");
					else
						description = description.substring(description.indexOf("\n")+1);

					int kiloJoulesPerKm = 105;
					// Energy is distance in km times 105, cut to int, then divided by 4.184 for
					// calories. For example, 10,000 m gives 1050 kJ, 250 calories and 1050/216 = 4
					// bars.
					int kiloJoules = (int)(trip.getITDistance()/1000.0f*kiloJoulesPerKm); 
					int calories = (int)(kiloJoules/4.184);					
					
					description = description.replaceAll("\\$\\{cal\\}",calories+"");
					
					int bars = kiloJoules/216;
					
					description = description.replaceAll("\\$\\{bars\\}",bars+"");
					
					int co2Saved = 168;
					double co2Generated = 0.0f;
					// A TotalCO2Emission attribute is parsed as a double and subtracted; a value
					// that is not a number throws NumberFormatException out of this method.
					if(trip.getGenericAttributes().containsKey("TotalCO2Emission"))
						co2Generated = Double.parseDouble(trip.getGenericAttributes().get("TotalCO2Emission"));
					
					// CO2 uses total length, not the IT distance used for energy. For example,
					// 10,000 m gives 10 × 168 = 1680 minus any emission, and a negative result is
					// clamped to 0 on the next step.
					int co2 = (int)(trip.getTotalLength()/1000.0*co2Saved - co2Generated);
					
					co2=co2<0?0:co2;
					
					description = description.replaceAll("\\$\\{co2\\}",co2+"");
					
					// Newlines become <br>, so setDescription receives HTML-style line breaks.
					description = description.replaceAll("\n","<br>");
					
					
					view.setDescription(description);
				}
				else if(tripView instanceof ITTripView){
					ITTripView view = (ITTripView)tripView;
					Trip trip = view.getTrip();
					// Unlike the TripView branch, elevation always comes from the generic
					// attributes, and the CO2 figure is the full length in km times 168 with
					// nothing subtracted.
					ElevationData elevationData = new ElevationData();
					elevationData.fillFromAttributes(trip.getGenericAttributes());
					String description = getString(R.string.bike_trip_description_template);
					if(elevationData.getTotalUpwardMeters()!=-1)
						description = description.replaceAll("\\$\\{elevation\\}",(int)elevationData.getTotalUpwardMeters()+"");
					else
						description = description.substring(description.indexOf("\n")+1);
					
	
					int kiloJoulesPerKm = 105;
					int kiloJoules = (int)(trip.getTotalLength()/1000.0*kiloJoulesPerKm); 
					int calories = (int)(kiloJoules/4.184);
							
					description = description.replaceAll("\\$\\{cal\\}",calories+"");
										
					int bars = kiloJoules/216;
					
					description = description.replaceAll("\\$\\{bars\\}",bars+"");
					
					int co2Saved = 168;
					double co2Generated = (trip.getTotalLength()/1000.0*co2Saved);
					
					description = description.replaceAll("\\$\\{co2\\}",((int)co2Generated)+"");
					
					description = description.replaceAll("\n","<br>");
					
					view.setDescription(description);
				}
			}
		};
		
		// Each tag is also the key of its request settings in EfaConfigs, as put by
		// MVVCyclePlannerConfig.
		TripCategoryMetaData category = new TripCategoryMetaData();
		category.setTag("CycleOnly");
		category.setITTripContainer(true);
		category.setTripViewIndivilualizationBuilder(itTripIndiv);
		category.setEfaConfig(AppConfig.getInstance().EfaConfigs.get(category.getTag()));		
		category.setCheckBox(new AppCompatCheckBox(getApplicationContext()));		
		category.getCheckBox().setButtonDrawable(R.drawable.checkbox_category_cycle_only);
		category.setLabel(getString(R.string.route_type_cycle_only));
		// The "Categories.<tag>" preference is written as "true" only when absent, so each
		// category starts enabled but a stored choice is kept.
		if(!ProfileManager.getInstance().hasAppPreference("Categories."+category.getTag()))
			ProfileManager.getInstance().setAppPreference("Categories."+category.getTag(),"true");
		categories.add(category);
		
		category = new TripCategoryMetaData();
		category.setTag("CycleOnPT");
		category.setTripViewIndivilualizationBuilder(itTripIndiv);
		category.setEfaConfig(AppConfig.getInstance().EfaConfigs.get(category.getTag()));		
		category.setCheckBox(new AppCompatCheckBox(getApplicationContext()));
		category.getCheckBox().setButtonDrawable(this.getResources().getDrawable(R.drawable.checkbox_category_cycle_on_pt));
		category.setLabel(getString(R.string.route_type_cycle_on_pt));
		if(!ProfileManager.getInstance().hasAppPreference("Categories."+category.getTag()))
			ProfileManager.getInstance().setAppPreference("Categories."+category.getTag(),"true");
		categories.add(category);
		
		category = new TripCategoryMetaData();
		category.setTag("CycleAndRide");
		category.setITTripContainer(false);
		category.setTripViewIndivilualizationBuilder(itTripIndiv);
		category.setEfaConfig(AppConfig.getInstance().EfaConfigs.get(category.getTag()));
		category.setCheckBox(new AppCompatCheckBox(getApplicationContext()));		
		category.getCheckBox().setButtonDrawable(this.getResources().getDrawable(R.drawable.checkbox_category_bike_and_ride));		
		category.setLabel(getString(R.string.route_type_hire_cycle));
		if(!ProfileManager.getInstance().hasAppPreference("Categories."+category.getTag()))
			ProfileManager.getInstance().setAppPreference("Categories."+category.getTag(),"true");
		categories.add(category);
		
		
		return categories;
	}
	
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true whatever the base class returns, so the options menu is always displayed.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onAvailableLevelsUpdated(View view, ArrayList<Integer> levels) {
				
	}
}
