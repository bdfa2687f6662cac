/*
 * Builds the public transport settings panel from the settings_pt layout and binds each control to
 * categoryPrefs, the inherited preferences this class writes to. The panel has one toggle button
 * per MotOption added through addOption or addOptions, a route type spinner, a maximum walk time
 * spinner and a group of mobility checkboxes. getSettingsLayout inflates a new layout on every
 * call and reads the option list and the enable flags as they are at that moment, so these must be
 * set first. Each control takes its start state from the stored preferences and writes each change
 * back with a synchronous commit.
 */
package com.ixvatro.MDVCyclePlanner.util.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.MotOption;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PTSettings extends AbstractTripCategorySettings implements AdapterView.OnItemSelectedListener
{

	public PTSettings(Context context, int tripCategoryResId)
	{
		super(context, tripCategoryResId);
	}
	
	private Spinner routeTypeSpinner;
	private boolean maxWalkTimeSettingsEnabled = true;
	private boolean routeTypeSettingsEnabled = true;
	private Spinner maxWalkTimeSpinner;
	/**
	 * Buttons are created in insertion order, one per entry, so adding the same option twice gives
	 * two buttons that write to one key.
	 */
	private final List<MotOption> motsForSettings = new ArrayList<MotOption>();
	
	public PTSettings addOption(MotOption option)
	{
		motsForSettings.add(option);
		return this;
	}
	
	public PTSettings addOptions(MotOption ... options)
	{
		// A null array is ignored, and a call with no arguments adds nothing.
		if (options != null)
			motsForSettings.addAll(Arrays.asList(options));
		return this;
	}
	
	@Override
	public LinearLayout getSettingsLayout()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settingsLayout = (LinearLayout) inflater.inflate(R.layout.settings_pt, null);
		
		TextView title = (TextView)settingsLayout.findViewById(R.id.pt_settings_title);
		title.setText(getCategorySettingsTitleResId());
		
		// getIdentifier returns 0 when the id is not defined in the package, so a layout without
		// pt_mot_layout gets no toggle buttons.
		int mot_layout_id = getContext().getResources().getIdentifier("pt_mot_layout", "id", getContext().getPackageName());
		if (mot_layout_id > 0 && motsForSettings != null)
		{
			FlowLayout mots_layout = (FlowLayout) settingsLayout.findViewById(mot_layout_id);
			mots_layout.setVisibility(View.VISIBLE);
			
			// Avoid duplicate toggle buttons
			mots_layout.removeAllViews();
			
			for (MotOption mot : motsForSettings)
			{
				// The tag lets the shared listener below find the option again. The label comes
				// from the string resource named settingsmot_ followed by getMot(), so an option
				// whose getMot() is X needs a resource settingsmot_X. The same text is set for on,
				// off and current, so the label does not change with the state.
				ToggleButton mot_btn = new ToggleButton(getContext());
				mot_btn.setTag(mot);
				mot_btn.setTextOff(getContext().getText(getContext().getResources().getIdentifier("settingsmot_"+mot.getMot(), "string", getContext().getPackageName())));
				mot_btn.setTextOn(getContext().getText(getContext().getResources().getIdentifier("settingsmot_"+mot.getMot(), "string", getContext().getPackageName())));
				mot_btn.setText(getContext().getText(getContext().getResources().getIdentifier("settingsmot_"+mot.getMot(), "string", getContext().getPackageName())));
				
				// Init. toggle button
				
				String parameter = mot.getParamter();
				
				// A stored off value leaves the button unchecked, and any other string checks it. A
				// non-string value under the key makes getString throw, so the button falls back
				// to checked.
				if (categoryPrefs.contains(parameter))
				{			
					try
					{						
						mot_btn.setChecked(!categoryPrefs.getString(parameter, "false").equals(mot.getOffValue()));
					}
					catch (Exception e)
					{
						mot_btn.setChecked(true);
					}
				}
				else
				{
					// With no stored value the button starts checked in both cases. A macro option
					// also writes its on value at once, so the stored state matches the button,
					// while a plain option stores nothing because a missing key stands for its
					// default.
					if (mot.isMakro())
					{
						categoryPrefs.edit().putString(mot.getParamter(), mot.getOnValue()).commit();
						mot_btn.setChecked(true);
					}
					else
					{
						// Enable default value
						mot_btn.setChecked(true);
					}
				}
				
				// The listener is attached only after setChecked, so setting up the button does
				// not write anything to the preferences.
				mot_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					
					// There are four cases. A checked macro stores its on value and an unchecked
					// macro its off value, so a rebuild does not store the on value again. An
					// unchecked plain option stores its off value, and a checked plain option drops
					// the key so the default applies.
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// The remove and the put share one editor and are applied together by the
						// single commit at the end.
						SharedPreferences.Editor e = categoryPrefs.edit();

						if (buttonView.getTag() instanceof MotOption)
						{
							MotOption mot = (MotOption) buttonView.getTag();
							
							if (buttonView.isChecked() && mot.isMakro())
							{
								// is makro => enable							
								e.remove(mot.getParamter());
								e.putString(mot.getParamter(), mot.getOnValue());
							}
							else if (!buttonView.isChecked() && mot.isMakro())
							{
								// is makro => disable
								e.remove(mot.getParamter());
								e.putString(mot.getParamter(), mot.getOffValue());
							}
							else if (!buttonView.isChecked() && !mot.isMakro())
							{
								e.remove(mot.getParamter());
								e.putString(mot.getParamter(), mot.getOffValue());
							}
							else if (buttonView.isChecked() && !mot.isMakro())
							{
								e.remove(mot.getParamter());
							}
						
							e.commit();						
					
						}
					}
				});
				
				mots_layout.addView(mot_btn);
			}
		}
		
		// These three steps look up their views in settingsLayout, so they must run after it has
		// been inflated above.
		initRouteTypeSettings();
		initWalkTimeSettings();
		initMobilityRestrictions();
		
		return settingsLayout;
	}
	
	private boolean mobilityRestrictionsEnabled = true;	
	
	/**
	 * Five checkboxes are handled in the same way, each bound to one boolean key: noSolidStairs,
	 * noElevators, noEscalators, lowPlatformVhcl and wheelchair. Checking a box stores true, and
	 * unchecking it removes the key, so a later getBoolean falls back to false. A box whose id is
	 * missing from the layout is skipped, and the whole group is left unwired when
	 * mobilityRestrictionsEnabled is false. Unlike the spinner blocks, no visibility is changed
	 * here.
	 */
	private void initMobilityRestrictions()
	{
		int viewId = getContext().getResources().getIdentifier("pt_mobility_no_stairs", "id", getContext().getPackageName());
		if (viewId > 0 && mobilityRestrictionsEnabled)
		{
			CheckBox noStairsBox = (CheckBox) settingsLayout.findViewById(viewId);			
			noStairsBox.setChecked(categoryPrefs.getBoolean("noSolidStairs", false));
			noStairsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)					
						categoryPrefs.edit().putBoolean("noSolidStairs", isChecked).commit();
					else categoryPrefs.edit().remove("noSolidStairs").commit();
				}
			});
		}
		
		viewId = getContext().getResources().getIdentifier("pt_mobility_no_lifts", "id", getContext().getPackageName());
		if (viewId > 0 && mobilityRestrictionsEnabled)
		{
			CheckBox noLiftsBox = (CheckBox) settingsLayout.findViewById(viewId);			
			noLiftsBox.setChecked(categoryPrefs.getBoolean("noElevators", false));
			noLiftsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)					
						categoryPrefs.edit().putBoolean("noElevators", isChecked).commit();
					else categoryPrefs.edit().remove("noElevators").commit();
				}
			});
		}
		
		viewId = getContext().getResources().getIdentifier("pt_mobility_no_escalators", "id", getContext().getPackageName());
		if (viewId > 0 && mobilityRestrictionsEnabled)
		{
			CheckBox noEscalatorsBox = (CheckBox) settingsLayout.findViewById(viewId);			
			noEscalatorsBox.setChecked(categoryPrefs.getBoolean("noEscalators", false));
			noEscalatorsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)					
						categoryPrefs.edit().putBoolean("noEscalators", isChecked).commit();
					else categoryPrefs.edit().remove("noEscalators").commit();
				}
			});
		}
		
		viewId = getContext().getResources().getIdentifier("pt_mobility_need_low_platform", "id", getContext().getPackageName());
		if (viewId > 0 && mobilityRestrictionsEnabled)
		{
			CheckBox lowPlatformBox = (CheckBox) settingsLayout.findViewById(viewId);			
			lowPlatformBox.setChecked(categoryPrefs.getBoolean("lowPlatformVhcl", false));
			lowPlatformBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)					
						categoryPrefs.edit().putBoolean("lowPlatformVhcl", isChecked).commit();
					else categoryPrefs.edit().remove("lowPlatformVhcl").commit();
				}
			});
		}
		
		viewId = getContext().getResources().getIdentifier("pt_mobility_need_wheelchair", "id", getContext().getPackageName());
		if (viewId > 0 && mobilityRestrictionsEnabled)
		{
			CheckBox wheelchairBox = (CheckBox) settingsLayout.findViewById(viewId);			
			wheelchairBox.setChecked(categoryPrefs.getBoolean("wheelchair", false));
			wheelchairBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)					
						categoryPrefs.edit().putBoolean("wheelchair", isChecked).commit();
					else categoryPrefs.edit().remove("wheelchair").commit();
				}
			});
		}
	}
	
	
	/**
	 * route_type_values holds plain route types and also key=value entries. A stored
	 * mobilePTRouteTypeMacro value is rebuilt into that form so it can match a macro entry: a
	 * stored FASTEST becomes mobilePTRouteTypeMacro=FASTEST. Without a stored macro, the stored
	 * routeType or the AppConfig default is compared instead. When no entry matches, idx stays -1
	 * and the spinner keeps the position it already has.
	 */
	protected void initRouteTypeSettings()
	{
		int viewId = getContext().getResources().getIdentifier("pt_routetype_block", "id", getContext().getPackageName());
		if (viewId > 0 && routeTypeSettingsEnabled)
		{
			LinearLayout routetype_block = (LinearLayout) settingsLayout.findViewById(viewId);
			routetype_block.setVisibility(View.VISIBLE);
			
			viewId = getContext().getResources().getIdentifier("pt_routetype_spinner", "id", getContext().getPackageName());
			if (viewId > 0)
			{
				routeTypeSpinner =  (Spinner) settingsLayout.findViewById(viewId);
				routeTypeSpinner.setVisibility(View.VISIBLE);
				
				String routeTypeSetting = "";
				if (categoryPrefs.contains("mobilePTRouteTypeMacro"))
					routeTypeSetting = "mobilePTRouteTypeMacro="+ categoryPrefs.getString("mobilePTRouteTypeMacro", "FASTEST");
				else routeTypeSetting = categoryPrefs.getString("routeType", AppConfig.getInstance().Settings_DefaultRouteType);
				
				String[] routeTypes = getContext().getResources().getStringArray(R.array.route_type_values);
				int idx = -1;
				for (int i = 0; i < routeTypes.length; ++i)
					if (routeTypes[i].equals(routeTypeSetting))
					{
						idx = i;
						break;
					}
				
				if (idx > -1) routeTypeSpinner.setSelection(idx);
				
				// The listener is attached only after setSelection, so the initial selection is
				// not written back through it.
				routeTypeSpinner.setOnItemSelectedListener(this);
				
			}
		}			
	}	
	
	protected void initWalkTimeSettings()
	{
		int viewId = getContext().getResources().getIdentifier("pt_maxwalktime_block", "id", getContext().getPackageName());
		if (viewId > 0 && maxWalkTimeSettingsEnabled)
		{
			LinearLayout maxWalktimeBlock = (LinearLayout) settingsLayout.findViewById(viewId);
			maxWalktimeBlock.setVisibility(View.VISIBLE);
			
			viewId = getContext().getResources().getIdentifier("pt_maxwalktime_spinner", "id", getContext().getPackageName());
			if (viewId > 0)
			{
				maxWalkTimeSpinner =  (Spinner) settingsLayout.findViewById(viewId);
				maxWalkTimeSpinner.setVisibility(View.VISIBLE);
				
				// The walk time is stored as an int but compared as text against duration_values,
				// so a stored 10 selects the entry "10".
				String maxWalkTimeSetting = String.valueOf(categoryPrefs.getInt("trITMOTvalue100", AppConfig.getInstance().Settings_DefaultMaxWalkTime));
				String[] maxWalkTimes = getContext().getResources().getStringArray(R.array.duration_values);
				int idx = -1;
				for (int i = 0; i < maxWalkTimes.length; ++i)
					if (maxWalkTimes[i].equals(maxWalkTimeSetting))
					{
						idx = i;
						break;
					}
				
				if (idx > -1) maxWalkTimeSpinner.setSelection(idx);
				
				maxWalkTimeSpinner.setOnItemSelectedListener(this);
				
			}
		}
	}
	
	public boolean isMaxWalkTimeSettingsEnabled()
	{
		return maxWalkTimeSettingsEnabled;
	}

	public boolean isMobilityRestrictionsEnabled()
	{
		return mobilityRestrictionsEnabled;
	}

	public boolean isRouteTypeSettingsEnabled()
	{
		return routeTypeSettingsEnabled;
	}
	
	/**
	 * Spinner positions are used as indexes into the value arrays, so each spinner's entries must
	 * be in the same order as its array. The walk time is stored as the number of minutes that
	 * duration_values gives for the position.
	 */
	@Override	
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Both route keys are cleared first, so at most one of a plain route type and a macro is
		// stored at any time.
		if (parent == routeTypeSpinner)
		{
			// Avoid conflicts between standard and macros (max. one selection)
			categoryPrefs.edit().remove("routeType").commit();
			categoryPrefs.edit().remove("mobilePTRouteTypeMacro").commit();
			
			// An entry is split at its first '=': mobilePTRouteTypeMacro=FASTEST stores FASTEST
			// under mobilePTRouteTypeMacro, and an entry with no '=' is stored whole under
			// routeType.
			String selectedRouteType = getContext().getResources().getStringArray(R.array.route_type_values)[routeTypeSpinner.getSelectedItemPosition()];
			if (selectedRouteType.indexOf('=') != -1)
			{
				// For the walk time spinner each duration_values entry must be an integer string,
				// or Integer.parseInt throws NumberFormatException.
				int idx = selectedRouteType.indexOf('=');
				String key = selectedRouteType.substring(0, idx);
				String value = selectedRouteType.substring(idx+1);
				categoryPrefs.edit().putString(key, value).commit();
			}
			else categoryPrefs.edit().putString("routeType", selectedRouteType).commit();
		}
		else if (parent == maxWalkTimeSpinner)
			categoryPrefs.edit().putInt("trITMOTvalue100", Integer.parseInt(getContext().getResources().getStringArray(R.array.duration_values)[maxWalkTimeSpinner.getSelectedItemPosition()])).commit();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
	
	/**
	 * The setters return this so that calls can be chained, and they only take effect on the next
	 * getSettingsLayout call.
	 */
	public PTSettings setMaxWalkTimeSettingsEnabled(boolean maxWalkTimeSettingsEnabled)
	{
		this.maxWalkTimeSettingsEnabled = maxWalkTimeSettingsEnabled;
		return this;
	}

	public PTSettings setMobilityRestrictionsEnabled(boolean mobilityRestrictionsEnabled)
	{
		this.mobilityRestrictionsEnabled = mobilityRestrictionsEnabled;
		return this;
	}

	public PTSettings setRouteTypeSettingsEnabled(boolean routeTypeSettingsEnabled)
	{
		this.routeTypeSettingsEnabled = routeTypeSettingsEnabled;
		return this;
	}

}
