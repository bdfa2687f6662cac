/*
 * Builds the walking settings panel from the settings_walk layout with a single walking speed
 * spinner. The spinner's start position comes from the changeSpeed string in categoryPrefs, and
 * each new selection stores the matching entry of setting_walk_speed_values under that key. The
 * spinner appears only when walkingSpeedSettingEnabled is true at build time and the layout
 * defines its ids.
 */
package com.ixvatro.MDVCyclePlanner.util.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;

public class WalkSettings extends AbstractTripCategorySettings implements AdapterView.OnItemSelectedListener
{


	public WalkSettings(Context context, int tripCategoryResId)
	{
		super(context, tripCategoryResId);
	}
	
	private Spinner walkingSpeedSpinner;
	private boolean walkingSpeedSettingEnabled = true;
	
	
	@Override
	public LinearLayout getSettingsLayout()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settingsLayout = (LinearLayout) inflater.inflate(R.layout.settings_walk, null);

		TextView title = (TextView)settingsLayout.findViewById(R.id.walk_settings_title);
		title.setText(getCategorySettingsTitleResId());
		
		int viewId = getContext().getResources().getIdentifier("walk_walkingspeed_block", "id", getContext().getPackageName());

		if (viewId > 0 && walkingSpeedSettingEnabled)
		{
			LinearLayout walkingspeedBlock = (LinearLayout) settingsLayout.findViewById(viewId);
			walkingspeedBlock.setVisibility(View.VISIBLE);
			
			viewId = getContext().getResources().getIdentifier("walk_walkingspeed_spinner", "id", getContext().getPackageName());
			if (viewId > 0)
			{
				walkingSpeedSpinner =  (Spinner) settingsLayout.findViewById(viewId);
				walkingSpeedSpinner.setVisibility(View.VISIBLE);
				
				// With nothing stored, normal is looked up. If no array entry matches, idx stays
				// -1 and the spinner keeps the position it already has.
				String walkSpeedSetting = categoryPrefs.getString("changeSpeed", "normal");					
				
				String[] speeds = getContext().getResources().getStringArray(R.array.setting_walk_speed_values);
				int idx = -1;
				for (int i = 0; i < speeds.length; ++i)
					if (speeds[i].equals(walkSpeedSetting))
					{
						idx = i;
						break;
					}
				
				if (idx > -1) walkingSpeedSpinner.setSelection(idx);
				// The listener is attached after the initial setSelection, so setting the start
				// position does not go through it.
				walkingSpeedSpinner.setOnItemSelectedListener(this);			
			}
			
		}
		return settingsLayout;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent == walkingSpeedSpinner)
		{
			// The selected position is used as an index into setting_walk_speed_values, so the
			// spinner entries must be in the same order as that array.
			String walkingSpeed = getContext().getResources().getStringArray(R.array.setting_walk_speed_values)[walkingSpeedSpinner.getSelectedItemPosition()];
			categoryPrefs.edit().putString("changeSpeed", walkingSpeed).commit();
		}		
		
	}

	public boolean isWalkingSpeedSettingEnabled()
	{
		return walkingSpeedSettingEnabled;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	/**
	 * The flag is read only when getSettingsLayout runs, so it must be set before the panel is
	 * built.
	 */
	public WalkSettings setWalkingSpeedSettingEnabled(boolean walkingSpeedSettingEnabled)
	{
		this.walkingSpeedSettingEnabled = walkingSpeedSettingEnabled;
		return this;
	}

}
