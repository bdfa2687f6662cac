/*
 * Builds the cycling settings panel and keeps it in step with stored choices. getSettingsLayout
 * inflates settings_bike, moves each supplied subcategory checkbox into bike_categories_layout,
 * then fills the route-type and speed spinners from categoryPrefs, so setCategoryPreferences is
 * needed before building whenever a spinner is shown. The class listens to its own widgets: a
 * checkbox toggle updates the subcategory's active flag and a Categories.<tag> app preference
 * through ProfileManager, while spinner selections write the matching value string into
 * categoryPrefs. Each spinner is shown only when its flag is on and its view ids exist.
 */
package com.ixvatro.MDVCyclePlanner.util.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripSubcategoryMetaData;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.List;

public class BikeSettings extends AbstractTripCategorySettings implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener
{
	/**
	 * Supplied through setTripCategories; while null, the category block is neither made visible
	 * nor filled.
	 */
	private List<TripSubcategoryMetaData>
	subCategories = null;
	/**
	 * These flags are read only while getSettingsLayout runs, so changing them afterwards does not
	 * alter a panel that is already built.
	 */
	private boolean
	cycleSpeedSettingEnabled = true,
	cycleRouteTypeSettingEnabled = true;
	private Spinner
	bikeRouteTypeSpinner = null;
	private Spinner 
	cycleSpeedSpinner = null;
	
	public BikeSettings(Context context, int categorySettingsTitleResId)
	{
		super(context, categorySettingsTitleResId);
	}

	@Override
	public LinearLayout getSettingsLayout()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		this.settingsLayout =  (LinearLayout) inflater.inflate(R.layout.settings_bike, null);
		
		TextView textView = (TextView) settingsLayout.findViewById(R.id.bike_settings_title);
		textView.setText(getCategorySettingsTitleResId());

		int identifier = getContext().getResources().getIdentifier("bike_categories_layout", "id", getContext().getPackageName());
		if (identifier > 0 && subCategories != null)
		{
			LinearLayout layout = (LinearLayout) settingsLayout.findViewById(identifier);

			layout.setVisibility(View.VISIBLE);
			for (TripSubcategoryMetaData tripSubcategoryMetaData: subCategories)
			{
				// The metadata is stored as the checkbox tag so that onCheckedChanged can tell
				// which subcategory a toggle belongs to.
				tripSubcategoryMetaData.getCheckBox().setTag(tripSubcategoryMetaData);
				tripSubcategoryMetaData.getCheckBox().setChecked(tripSubcategoryMetaData.isActive());
				tripSubcategoryMetaData.getCheckBox().setOnCheckedChangeListener(this);

				// remove any previous "hosting" ViewGroup
				ViewGroup categoryParent = (ViewGroup)tripSubcategoryMetaData.getCheckBox().getParent();
				// A view can have only one parent, so detaching the checkbox from an earlier
				// layout, such as one built by a previous getSettingsLayout call, lets the same
				// checkbox be added here again.
				if (categoryParent != null)
					categoryParent.removeView(tripSubcategoryMetaData.getCheckBox());
				layout.addView(tripSubcategoryMetaData.getCheckBox());
			}
		}
		initBikeRouteTypeSettings();
		initBikeSpeedSettings();
		
		return settingsLayout;
	}

	protected void initBikeRouteTypeSettings()
	{
		// A missing block or spinner id makes getIdentifier return 0, which skips that part of the
		// setup.
		int identifier = getContext().getResources().getIdentifier("bike_routetype_block", "id", getContext().getPackageName());
		if (identifier > 0 && cycleRouteTypeSettingEnabled)
		{
			LinearLayout layout = (LinearLayout) settingsLayout.findViewById(identifier);

			layout.setVisibility(View.VISIBLE);
			identifier = getContext().getResources().getIdentifier("bike_routetype_spinner", "id", getContext().getPackageName());
			if (identifier > 0)
			{
				bikeRouteTypeSpinner = (Spinner) settingsLayout.findViewById(identifier);
				bikeRouteTypeSpinner.setVisibility(View.VISIBLE);

				// Falls back to fastest when nothing is stored; a stored value not in
				// cycle_route_type_values leaves the index at -1, so no selection is set here.
				String currentRouteType = categoryPrefs.getString("mobileBikeRouteOptimizationMacro", "fastest");
				String[] routeTypeEntries = getContext().getResources().getStringArray(R.array.cycle_route_type_values);
				int routeTypeIndex = -1;
				for (int i = 0; i < routeTypeEntries.length; i++)
				{
					if (routeTypeEntries[i].equals(currentRouteType) )
					{
						routeTypeIndex = i;
						break;
					}
				}
				
				if (routeTypeIndex > -1)
					bikeRouteTypeSpinner.setSelection( routeTypeIndex );
				// Position i of the spinner must correspond to cycle_route_type_values[i], since
				// onItemSelected maps positions back through that array.
				bikeRouteTypeSpinner.setOnItemSelectedListener(this);
			}
		}
	}

	protected void initBikeSpeedSettings()
	{
		int identifier = getContext().getResources().getIdentifier("cyclespeed_block", "id", getContext().getPackageName());
		if (identifier > 0 && cycleSpeedSettingEnabled)
		{
			LinearLayout bikeSpeedLayout = (LinearLayout) settingsLayout.findViewById(identifier);

			bikeSpeedLayout.setVisibility(View.VISIBLE);
			identifier = getContext().getResources().getIdentifier("cyclespeed_spinner", "id", getContext().getPackageName());
			if (identifier > 0)
			{
				cycleSpeedSpinner = (Spinner) settingsLayout.findViewById(identifier);
				cycleSpeedSpinner.setVisibility(View.VISIBLE);

				// Same lookup as for the route type, but using mobileBikeSpeedMacro with normal as
				// the default and cycle_speed_values as the list.
				String currentCycleSpeedMacro = categoryPrefs.getString("mobileBikeSpeedMacro", "normal");
				String[] cycleSpeedMacrosValues = getContext().getResources().getStringArray(R.array.cycle_speed_values);
				int cycleSpeedMacroIndex = -1;
				for (int i = 0; i < cycleSpeedMacrosValues.length; i++)
				{
					if (cycleSpeedMacrosValues[i].equals(currentCycleSpeedMacro) )
					{
						cycleSpeedMacroIndex = i;
						break;
					}
				}
				
				if (cycleSpeedMacroIndex > -1)
					cycleSpeedSpinner.setSelection( cycleSpeedMacroIndex );
				cycleSpeedSpinner.setOnItemSelectedListener(this);
			}
		}
	}

	public boolean isCycleRouteTypeSettingEnabled()
	{
		return cycleRouteTypeSettingEnabled;
	}
	
	public boolean isCycleSpeedSettingEnabled()
	{
		return cycleSpeedSettingEnabled;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Only checkboxes tagged in getSettingsLayout carry the metadata; any other button routed
		// here is ignored.
		if (buttonView.getTag() instanceof TripSubcategoryMetaData )
		{
			TripSubcategoryMetaData subcategoryData = (TripSubcategoryMetaData) buttonView.getTag(); 
			subcategoryData.setActive(isChecked);
			// The flag is stored as text, so unchecking a subcategory whose tag is T stores
			// "false" under "Categories.T".
			ProfileManager.getInstance( ).setAppPreference("Categories." + subcategoryData.getTag(), String.valueOf(isChecked)); 
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
	{
		if (parent == bikeRouteTypeSpinner )
		{
			SharedPreferences.Editor editor = categoryPrefs.edit();
			int currentItemPostition = bikeRouteTypeSpinner.getSelectedItemPosition();
			String[] routeTypeValues = getContext().getResources().getStringArray(R.array.cycle_route_type_values);
			// Skips a position outside the array, such as -1 for no selection; with three values,
			// position 2 stores the third value and position 3 is skipped. The editor is committed
			// in both cases.
			if ( !(currentItemPostition <= -1 || currentItemPostition >= routeTypeValues.length) )
				editor.putString("mobileBikeRouteOptimizationMacro", routeTypeValues[currentItemPostition]);
			editor.commit();
		}
		else if (parent == cycleSpeedSpinner )
		{
			// Speed selections follow the same bounds check and commit, but write into
			// mobileBikeSpeedMacro.
			SharedPreferences.Editor editor = categoryPrefs.edit();
			int currentItemPostition = cycleSpeedSpinner.getSelectedItemPosition();
			String[] cycleSpeedMacrosValues = getContext().getResources().getStringArray(R.array.cycle_speed_values);
			if ( !(currentItemPostition <= -1 || currentItemPostition >= cycleSpeedMacrosValues.length) )
				editor.putString("mobileBikeSpeedMacro", cycleSpeedMacrosValues[currentItemPostition]);
			editor.commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}

	/**
	 * Returns this so the setters can be chained; it only matters if called before
	 * getSettingsLayout.
	 */
	public BikeSettings setCycleRouteTypeSettingEnabled(boolean cycleRouteTypeSettingEnabled)
	{
		this.cycleRouteTypeSettingEnabled = cycleRouteTypeSettingEnabled;
		return this;
	}

	public BikeSettings setCycleSpeedSettingEnabled(boolean cycleSpeedSettingEnabled)
	{
		this.cycleSpeedSettingEnabled = cycleSpeedSettingEnabled;
		return this;
	}

	/**
	 * The list is held by reference, and its checkboxes are reparented into this panel each time
	 * the layout is built.
	 */
	public BikeSettings setTripCategories(List<TripSubcategoryMetaData> subCategories)
	{
		this.subCategories = subCategories;
		return this;
	}
}
