/*
 * Builds the park and ride settings panel from the settings_pnr layout, with one checkbox per trip
 * subcategory and a spinner for choosing a parking station. Subcategory changes are written
 * through ProfileManager as app preferences, and the station choice is written to categoryPrefs as
 * paID and mobilePRMacro. The station list is fetched asynchronously with a CoordRequest that
 * reports back to this object through IHttpListener. onResponseReceived stores the result and
 * fills the spinner by posting the work to the Handler. setCategoryPreferences makes sure
 * mobilePRMacro holds bestspot before any choice has been made.
 */
package com.ixvatro.MDVCyclePlanner.util.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripSubcategoryMetaData;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParkNRideSettings extends AbstractTripCategorySettings implements IHttpListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
{
	
	private Spinner stationsSpinner;
	private List<TripSubcategoryMetaData> subCategories;
	private ArrayList<Odv> stations;
	private boolean pnrStationsEnabled = true;
	/**
	 * A Handler is bound to the looper of the thread that creates it, so work posted to ui runs on
	 * that thread whichever thread delivers the HTTP response.
	 */
	protected Handler ui = new Handler();
	
	public ParkNRideSettings(Context context, int tripCategoryResId)
	{
		super(context, tripCategoryResId);
		ui = new Handler();
	}
	
	/**
	 * The request is centred at 0,0 with Integer.MAX_VALUE as its second argument and asks for a
	 * radial parking search with a hit list size of -1. It skips its permanent additional
	 * parameters, so only the parameters set here are sent, and the result comes back through
	 * onResponseReceived.
	 */
	private void getPNRStations()
	{
		// Get all stations
		Odv dummyOdv = new Odv("WGS84[dd.ddddd]");
		dummyOdv.setCoords(0.0, 0.0);
		CoordRequest request = new CoordRequest(dummyOdv, Integer.MAX_VALUE, this, getContext());
		HashMap<String, String> additionalParameters = new HashMap<String, String>();
		additionalParameters.put("parkingSearchMethod", "RADIAL");
		additionalParameters.put("parkingObjectType", "3");
		additionalParameters.put("parkingMaxSizeHitList", "-1");
		request.setAdditionalParameters(additionalParameters);
		request.setIgnorePermanentAdditionalParameters(true);
		request.start();
	}
	
	
	@Override
	public LinearLayout getSettingsLayout()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settingsLayout = (LinearLayout) inflater.inflate(R.layout.settings_pnr, null);
		
		TextView title = (TextView)settingsLayout.findViewById(R.id.pnr_settings_title);
		title.setText(getCategorySettingsTitleResId());
		
		int subcategories_layout_id = getContext().getResources().getIdentifier("pnr_categories_layout", "id", getContext().getPackageName());
		// Subcategory checkboxes are shown only when a list was given through setTripCategories
		// before the panel is built.
		if (subcategories_layout_id > 0 && subCategories != null)
		{
			LinearLayout subcategories_layout = (LinearLayout) settingsLayout.findViewById(subcategories_layout_id);
			subcategories_layout.setVisibility(View.VISIBLE);
			
			// Avoid duplicates
			subcategories_layout.removeAllViews();
			
			for (TripSubcategoryMetaData subcategory : subCategories)
			{
				// The CheckBox objects belong to the metadata entries and are reused on every
				// build, so the tag, the checked state and the listener are reset each time.
				subcategory.getCheckBox().setTag(subcategory);
				subcategory.getCheckBox().setChecked(subcategory.isActive());
				subcategory.getCheckBox().setOnCheckedChangeListener(this);
				
				// Remove checkbox from current parent
				ViewGroup checkboxParent = (ViewGroup) subcategory.getCheckBox().getParent();
				// Android throws IllegalStateException when a view that still has a parent is
				// added to another group, so a checkbox left in a previous panel must be detached
				// first.
				if (checkboxParent != null)
					checkboxParent.removeView(subcategory.getCheckBox());				
				
				subcategories_layout.addView(subcategory.getCheckBox());
			}
		}
		
		int station_spinner_block_id = getContext().getResources().getIdentifier("station_block", "id", getContext().getPackageName());
		
		// The station block is made visible even when stations are disabled; only the spinner
		// inside it depends on pnrStationsEnabled.
		if (station_spinner_block_id > 0)
		{
			LinearLayout pa_block = (LinearLayout) settingsLayout.findViewById(station_spinner_block_id);
			pa_block.setVisibility(View.VISIBLE);
			
			int station_spinner_id = getContext().getResources().getIdentifier("station_spinner", "id", getContext().getPackageName());						
			if (station_spinner_id > 0 && pnrStationsEnabled)
			{
				stationsSpinner = (Spinner) settingsLayout.findViewById(station_spinner_id);
				stationsSpinner.setVisibility(View.VISIBLE);
				// The adapter starts empty and is filled later by initStationSpinner.
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.settings_pnr_stationspinner_item);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				stationsSpinner.setAdapter(spinnerArrayAdapter);			
			}
		}
		
		// Stations are requested only while none are loaded; loaded ones fill the new spinner.
		if (pnrStationsEnabled && (stations == null || stations.size() == 0))
			getPNRStations();
		else initStationSpinner();
		
		return settingsLayout;
	}
		
	private void initStationSpinner()
	{
		// Nothing happens while no stations are loaded or no spinner exists, for example when
		// stations are disabled or the spinner id is missing.
		if (stations != null && stationsSpinner != null)
		{
			ui.post(new Runnable()
			{			
				@Override
				public void run()
				{				
					// paID may be null, and equals(null) is false for every station, so the
					// selection then stays at position 0. If paID matches the third station (index
					// 2), the spinner selects position 3.
					String currentStation = 
							categoryPrefs.getString("paID", null);
			
					int currentStationIndex = 0;
					int stationIndex = 0;
								
					ArrayAdapter<String> spinnerArrayAdapter = (ArrayAdapter<String>) stationsSpinner.getAdapter();		
					spinnerArrayAdapter.clear();
					// null => best spot
					spinnerArrayAdapter.add(getContext().getString(R.string.pnr_stations_best_spot));
						
					for (Odv station : stations)
					{					
						// Spinner position 0 is the best spot entry
						if (station.getID().equals(currentStation))							
							currentStationIndex = stationIndex + 1;
						spinnerArrayAdapter.add(station.getName());
						++stationIndex;
					}
					
					spinnerArrayAdapter.notifyDataSetChanged();
					if (currentStationIndex < spinnerArrayAdapter.getCount())
						stationsSpinner.setSelection(currentStationIndex);
					
					// The listener is attached after setSelection, so filling the spinner does not
					// itself record a choice.
					stationsSpinner.setOnItemSelectedListener(ParkNRideSettings.this);
			}
			});						
		}
	}
	
	public boolean isPnrStationsEnabled()
	{
		return pnrStationsEnabled;
	}

	@Override
	public void onAborted(HttpRequest httpRequest) {}	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView.getTag() instanceof TripSubcategoryMetaData)
		{
			// Besides updating the in-memory flag, each toggle is saved under the key Categories.
			// followed by the subcategory tag, holding true or false.
			TripSubcategoryMetaData mappedCategory = (TripSubcategoryMetaData) buttonView.getTag();
			mappedCategory.setActive(isChecked);
			// Write settings on every update
			ProfileManager.getInstance().setAppPreference("Categories."+mappedCategory.getTag(),  String.valueOf(isChecked));			
		}		
	}
	
	@Override
	public void onContentUpdate(HttpRequest httpRequest) {}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{		
		if (parent == stationsSpinner)
		{
			SharedPreferences.Editor e = categoryPrefs.edit();
												
			int selectedIndex = stationsSpinner.getSelectedItemPosition();
			
			// Position 0 stores the bestspot macro and drops any station id. Any other position n
			// stores the id of station n-1 with the custom macro, so position 1 stores the first
			// station. If the list is shorter than that, nothing is written.
			if (selectedIndex == 0)
			{	
				// Best spot
				e.remove("paID");
				e.putString("mobilePRMacro", "bestspot");
				e.commit();
			}
			else if (selectedIndex > 0)
			{
				selectedIndex--;
				if (stations != null && stations.size() > selectedIndex)
				{
					e.putString("paID", stations.get(selectedIndex).getID());
					e.putString("mobilePRMacro", "custom");
					e.commit();	
				}
			}				
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public void onResponseReceived(HttpRequest httpRequest)
	{
		if (httpRequest instanceof CoordRequest)
		{			
			// Each response replaces the whole station list, and the spinner is rebuilt from it.
			stations = ((CoordRequest)httpRequest).getFoundMatches();
			initStationSpinner();
		}
	}


	@Override
	public void setCategoryPreferences(SharedPreferences categoryPrefs)
	{	
		super.setCategoryPreferences(categoryPrefs);
		// contains is checked on the given preferences, and the default is written through
		// this.categoryPrefs as set by the super call.
		if (!categoryPrefs.contains("mobilePRMacro"))
		{
			SharedPreferences.Editor e = this.categoryPrefs.edit();
			e.putString("mobilePRMacro", "bestspot");
			e.commit();
		}
	}

	
	public ParkNRideSettings setPnrStationsEnabled(boolean pnrStationsEnabled)
	{
		this.pnrStationsEnabled = pnrStationsEnabled;
		return this;
	}
	/**
	 * The list is stored as given and is read when getSettingsLayout next runs.
	 */
	public ParkNRideSettings setTripCategories(List<TripSubcategoryMetaData> subCategories)
	{
		this.subCategories = subCategories;
		return this;
	}

	

}
