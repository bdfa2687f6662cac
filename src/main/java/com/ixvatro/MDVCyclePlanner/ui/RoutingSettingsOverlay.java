/*
 * Lets the user set routing options, and each spinner and checkbox writes its choice into the
 * current profile's EFA preferences as soon as it changes. init inflates the layout and builds
 * position-to-key maps from the AppConfig option lists. It then wires each control it finds by
 * resource name, so a layout may leave out any control, and that control's field stays null.
 * onItemSelected and onCheckedChanged turn a selection into preference keys through those maps.
 * onGoingInBackground and onComingToFront save and restore the spinner positions as app
 * preferences, so the overlay reopens as it was left.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;

public class RoutingSettingsOverlay extends OverlayView implements CompoundButton.OnCheckedChangeListener,AdapterView.OnItemSelectedListener
{
	
	private LinearLayout settingsContent;
	private CheckBox avoidHills;
	private Spinner cycleSpeed;
	private Spinner driveSpeed;
	private Spinner walkSpeed;
	private Spinner routeType;
	private Spinner difficulty;
	private ImageButton difficultyHelpButton;
	private ArrayList<TripCategoryMetaData> categories;
	
	/**
	 * Each map turns a spinner position into the preference key for that option and is filled in
	 * init in the order of its configured list. onItemSelected removes every value of a map before
	 * it sets one, so the keys of one spinner act as a single choice.
	 */
	private final HashMap<Integer, String> cycleSpeeds = new HashMap<Integer, String>();
	private final HashMap<Integer, String> driveSpeeds = new HashMap<Integer, String>();
	private final HashMap<Integer, String> routeTypes = new HashMap<Integer, String>();
	private final HashMap<Integer, String> walkSpeeds = new HashMap<Integer, String>();
	private final HashMap<Integer, String> difficulties = new HashMap<Integer,String>();
	private final Handler ui = new Handler();

	private CheckBox excludeMOT15And16;
	
	public RoutingSettingsOverlay(Context context, int layoutId)
	{
		super(context);
		init(layoutId);
	}
	
	public RoutingSettingsOverlay(Context context)
	{
		super(context);
		init(R.layout.routing_settings_overlay);
	}
	
	public RoutingSettingsOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(R.layout.routing_settings_overlay);
	}
	
	public RoutingSettingsOverlay(Context context, AttributeSet attrs,int defStyle)
	{
		super(context, attrs, defStyle);
		init(R.layout.routing_settings_overlay);
	}

	
	
	@Override
	public String getLabel()
	{
		return this.getContext().getString(R.string.overlay_advanced_settings);
	}
	
	private void init(int layoutId)
	{
		this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
		
		settingsContent = (LinearLayout) view.findViewById(R.id.routing_settings_content);
		
		// Added before the lookups below, which call this.findViewById and so only find controls
		// that are already children of this overlay.
		this.addView(view);
		
		final Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
		// Cancel and submit both only ask the listener to close. Settings are written as each
		// control changes, so neither button undoes or applies anything.
		cancelButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (RoutingSettingsOverlay.this.getOverlayListener() != null)
				{
					RoutingSettingsOverlay.this.getOverlayListener().onCloseOverlay(RoutingSettingsOverlay.this);
				}
			}
		});
		final Button submitButton = (Button) view.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (RoutingSettingsOverlay.this.getOverlayListener() != null)
				{
					RoutingSettingsOverlay.this.getOverlayListener().onCloseOverlay(RoutingSettingsOverlay.this);
				}
			}
		});
		// Map spinner positions to the configured option keys
		int counter = 0;
		int resourceId = 0;
		// With three configured cycle speed options the map gets positions 0, 1 and 2 in list
		// order, so spinner position 1 stands for the second option key. This relies on the
		// spinner showing its entries in that same order.
		for(String s : AppConfig.getInstance().Settings_CycleSpeedOptions)
		{
			cycleSpeeds.put(counter++, s);
		}
		counter = 0;
		for(String s : AppConfig.getInstance().Settings_DriveSpeedOptions)
		{
			driveSpeeds.put(counter++, s);
		}
		counter = 0;
		for(String s : AppConfig.getInstance().Settings_WalkSpeedOptions)
		{
			walkSpeeds.put(counter++, s);
		}
		counter = 0;
		for(String s : AppConfig.getInstance().Settings_DifficultyOptions)
		{
			difficulties.put(counter++, s);
		}
		counter = 0;
		for(String s : AppConfig.getInstance().Settings_RouteTypeOptions)
		{
			routeTypes.put(counter++, s);
		}
		
		// avoid hill checkbox
		resourceId = getResources().getIdentifier("avoid_hills", "id", getContext().getPackageName());
		// getIdentifier returns 0 when the package has no such id, so a control missing from a
		// custom layoutId is skipped and its field stays null.
		if(resourceId > 0)
		{
			avoidHills = (CheckBox) findViewById(resourceId);
			if(avoidHills != null)
			{
				// The box shows checked whenever the elevFac key exists at all, whatever its
				// value. The state is set before the listener is attached, so this initial
				// setChecked writes nothing back.
				avoidHills.setChecked(ProfileManager.getInstance().getCurrentEfaPrefs().contains("elevFac"));
				avoidHills.setOnCheckedChangeListener(this);
			}
		}
		// spinner cycle speeds
		resourceId = getResources().getIdentifier("cycle_speed_spinner", "id",getContext().getPackageName());
		if(resourceId > 0)
		{
			cycleSpeed = (Spinner) findViewById(resourceId);
			if (cycleSpeed != null)
			{
				// The listener is attached before setSelection, so the configured default index
				// goes through onItemSelected and is written to the prefs when the spinner reports
				// its selection. onComingToFront may later replace it with the saved position.
				cycleSpeed.setOnItemSelectedListener(this);
				cycleSpeed.setSelection(CyclePlannerConfig.getInstance().CycleSpeed_DefaultSelectedIndex);
			}
		}
		
		// spinner drive speeds
		resourceId = getResources().getIdentifier("drive_speed_spinner", "id",getContext().getPackageName());
		if(resourceId > 0)
		{
			driveSpeed = (Spinner) findViewById(resourceId);
			if (driveSpeed != null)
			{
				driveSpeed.setOnItemSelectedListener(this);
				driveSpeed.setSelection(CyclePlannerConfig.getInstance().DriveSpeed_DefaultSelectedIndex);
			}
		}
		// spinner walk speeds
		resourceId = getResources().getIdentifier("walk_speed_spinner", "id",getContext().getPackageName());
		if(resourceId > 0)
		{
			walkSpeed = (Spinner) findViewById(resourceId);
			if (walkSpeed != null)
			{
				walkSpeed.setOnItemSelectedListener(this);
				walkSpeed.setSelection(CyclePlannerConfig.getInstance().WalkSpeed_DefaultSelectedIndex);
			}
		}
		// spinner difficulties
		resourceId = getResources().getIdentifier("difficulty_spinner", "id",getContext().getPackageName());
		if(resourceId > 0)
		{
			difficulty = (Spinner) findViewById(resourceId);
			if (difficulty != null)
			{
				difficulty.setOnItemSelectedListener(this);
			}
		}
        resourceId = getResources().getIdentifier("difficulty_help_button", "id",getContext().getPackageName());
        if(resourceId > 0)
        {
            difficultyHelpButton = (ImageButton)findViewById(resourceId);
            if(difficultyHelpButton != null)
            {
                // The help button changes no setting. It sends a SHOW_HELP command naming the
                // RoutingDifficulty page to the listener, and does nothing when no listener is
                // set.
                difficultyHelpButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        if (RoutingSettingsOverlay.this.getOverlayListener() != null)
                        {
                            Command helpCommand = new Command("SHOW_HELP");
                            helpCommand.setParameter("HELP_PAGE","RoutingDifficulty");
                            RoutingSettingsOverlay.this.getOverlayListener().onCommandTriggered(RoutingSettingsOverlay.this, helpCommand);
                        }
                    }
                });
            }
        }
		// spinner route types
		resourceId = getResources().getIdentifier("route_type_spinner", "id",getContext().getPackageName());
		if(resourceId > 0)
		{
			routeType = (Spinner) findViewById(resourceId);
			if (routeType != null)
			{
				routeType.setOnItemSelectedListener(this);
				routeType.setSelection(CyclePlannerConfig.getInstance().RouteType_DefaultSelectedIndex);
			}
		}
		
		// exclude MOT 15 and 16
		resourceId = getResources().getIdentifier("exclude_MOT_15And16", "id", getContext().getPackageName());
		if(resourceId > 0)
		{
			excludeMOT15And16 = (CheckBox) findViewById(resourceId);
			if(excludeMOT15And16 != null)
			{
				// The checked state follows exclMOT_15 alone, because onCheckedChanged always
				// writes or removes exclMOT_15 and exclMOT_16 together.
				excludeMOT15And16.setChecked(ProfileManager.getInstance().getCurrentEfaPrefs().contains("exclMOT_15"));
				excludeMOT15And16.setOnCheckedChangeListener(this);
			}
		}
	}
	
	/**
	 * Restores each spinner to the position saved by onGoingInBackground; for example, a stored
	 * "2" selects the third entry. A missing value leaves the current selection, and a value that
	 * fails to parse is dropped by the empty catch. Restored positions reach onItemSelected like
	 * any other selection.
	 */
	@Override
	public void onComingToFront()
	{
		if (driveSpeed != null)
		{
			String savedIndex = ProfileManager.getInstance().getAppPreference("DriveSpeedIndex");
			if (savedIndex != null)
			{
				try
				{
					int index = Integer.parseInt(savedIndex);
					driveSpeed.setSelection(index);
				}
				catch (Exception e)
				{
				}
			}
		}
		if (walkSpeed != null)
		{
			String savedIndex = ProfileManager.getInstance().getAppPreference("WalkSpeedIndex");
			if (savedIndex != null)
			{
				try
				{
					int index = Integer.parseInt(savedIndex);
					walkSpeed.setSelection(index);
				}
				catch (Exception e)
				{
				}
			}
		}
		if (cycleSpeed != null)
		{
			String savedIndex = ProfileManager.getInstance().getAppPreference("CycleSpeedIndex");
			if (savedIndex != null)
			{
				try
				{
					int index = Integer.parseInt(savedIndex);
					cycleSpeed.setSelection(index);
				}
				catch (Exception e)
				{
				}
			}
		}
		if (difficulty != null)
		{
			String savedIndex = ProfileManager.getInstance().getAppPreference("DifficultyIndex");
			if (savedIndex != null)
			{
				try
				{
					int index = Integer.parseInt(savedIndex);
					difficulty.setSelection(index);
				}
				catch (Exception e)
				{
				}
			}
		}
		if (routeType != null)
		{
			String savedIndex = ProfileManager.getInstance().getAppPreference("RouteTypeIndex");
			if (savedIndex != null)
			{
				try
				{
					int index = Integer.parseInt(savedIndex);
					routeType.setSelection(index);
				}
				catch (Exception e)
				{
				}
			}
		}
		
		super.onComingToFront();
	}
	
	/**
	 * Saves each spinner's position as a decimal string under its own app preference key, for
	 * onComingToFront to read back. The checkboxes need no saving here because their state lives
	 * in the EFA prefs.
	 */
	@Override
	public void onGoingInBackground()
	{
		if (driveSpeed != null)
		{
			ProfileManager.getInstance().setAppPreference("DriveSpeedIndex", "" + driveSpeed.getSelectedItemPosition());
		}
		if (walkSpeed != null)
		{
			ProfileManager.getInstance().setAppPreference("WalkSpeedIndex", "" + walkSpeed.getSelectedItemPosition());
		}
		if (cycleSpeed != null)
		{
			ProfileManager.getInstance().setAppPreference("CycleSpeedIndex", "" + cycleSpeed.getSelectedItemPosition());
		}
		if (difficulty != null)
		{
			ProfileManager.getInstance().setAppPreference("DifficultyIndex", "" + difficulty.getSelectedItemPosition());
		}
		
		if (routeType != null)
		{
			ProfileManager.getInstance().setAppPreference("RouteTypeIndex", "" + routeType.getSelectedItemPosition());
		}
		
		super.onGoingInBackground();
	}

	/**
	 * Checkbox state is kept as the presence of keys rather than their values. Avoid hills writes
	 * elevFac as 0, the exclusion writes both exclMOT keys as 1, and unchecking removes them.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView == avoidHills)
		{
			if (avoidHills.isChecked())
			{
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().putInt("elevFac", 0).commit();
			}
			else
			{
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove("elevFac").commit();
			}
		}
		else if (buttonView == excludeMOT15And16)
		{
			if (excludeMOT15And16.isChecked())
			{
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().putInt("exclMOT_15", 1).commit();
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().putInt("exclMOT_16", 1).commit();
			}
			else
			{
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove("exclMOT_15").commit();
				ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove("exclMOT_16").commit();
			}
		}
		else if ((buttonView.getTag() == "PtOnly" || buttonView.getTag() == "ParkAndRide") && excludeMOT15And16!=null)
		{
			boolean has_PT = false;
			for (TripCategoryMetaData tcm : categories)
			{
				if ((tcm.getTag() == "PtOnly" || tcm.getTag() == "ParkAndRide") && tcm.getCheckBox().isChecked())
				{
					has_PT = true;
				}
			}
			
			if (has_PT)
			{
				excludeMOT15And16.setVisibility(View.VISIBLE);
			}
			else
			{
				excludeMOT15And16.setVisibility(View.GONE);
			}
		}
	}
	
    /**
     * Each branch first removes every key of its spinner's map on one editor and then sets the key
     * for the chosen position, so at most one option per spinner stays in the prefs. For example,
     * with drive options at positions 0 and 1, choosing 1 removes both keys and puts the second as
     * "1".
     */
    @Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position,final long id)
	{
		if (parent == difficulty)
		{
			SharedPreferences.Editor editor = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
			// first reset all possible difficulties to off
			for(String val : difficulties.values())
				editor.remove(val);	
			String val = difficulties.get(position);
			// A position with no key leaves val null, so the editor with its removals is never
			// committed and the prefs stay as they were.
			if (val != null)
			{
				// Difficulty keys are stored with the value "true", while the speed keys below use
				// "1".
				editor.putString(val, "true");
				editor.commit();
			}
		}
		else if (parent == routeType)
		{
			SharedPreferences.Editor editor = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
			// reset all route types
			for(String val : routeTypes.values())
				editor.remove(val);	
			String val = routeTypes.get(position);
			if (val != null)
			{
				// An option whose key contains Macro is stored as its own key set to true, and the
				// routeType key is removed. Any other option becomes the value of cycle_mode
				// instead of a key of its own.
				if(val.contains("Macro"))
				{
					editor.putString(val, "true");
					editor.remove("routeType");
				}
				else
				{
					editor.putString("cycle_mode", val);
				}
				editor.commit();
			}
		}
		else if (parent == cycleSpeed)
		{
			SharedPreferences.Editor editor = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
			// reset all possible cycle speeds
			for(String val : cycleSpeeds.values())
				editor.remove(val);	
			String val = cycleSpeeds.get(position);
			if (val != null)
			{
				editor.putString(val, "1");
				editor.commit();
			}
		}
		
		if (parent == walkSpeed)
		{
			SharedPreferences.Editor editor = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
			// first reset all possible walk speeds
			for(String val : walkSpeeds.values())
				editor.remove(val);	
			String val = walkSpeeds.get(position);
			if (val != null)
			{
				editor.putString(val, "1");
				editor.commit();
			}
		}
		else if (parent == driveSpeed)
		{
			SharedPreferences.Editor editor = ProfileManager.getInstance().getCurrentEfaPrefs().edit();
			// first reset all possible drive speeds
			for(String val : driveSpeeds.values())
				editor.remove(val);	
			String val = driveSpeeds.get(position);
			if (val != null)
			{
				editor.putString(val, "1");
				editor.commit();
			}
		}
	}
	/**
	 * Nothing is written when a spinner loses its selection, so the last stored option stays in
	 * the prefs.
	 */
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

}
