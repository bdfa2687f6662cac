/*
 * Builds the car routing settings panel and keeps it in sync with stored preferences.
 * getSettingsLayout inflates a fresh layout and reveals only the blocks whose resource id resolves
 * and whose enabled flag is set. It seeds each control from the inherited categoryPrefs, then
 * registers this instance as the listener, so later user changes are written back through
 * onItemSelected and onCheckedChanged. Subcategory checkboxes and the vehicle sharing login state
 * are kept in ProfileManager app preferences instead. Because the enabled flags are only read
 * while the layout is built, the fluent setters must be called before getSettingsLayout.
 */
package com.ixvatro.MDVCyclePlanner.util.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripSubcategoryMetaData;
import com.ixvatro.common.commands.Command;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.List;

/**
 * A single instance listens to all three spinners and every checkbox, and each callback tells the
 * sources apart by view reference or by the view's tag.
 */
public class CarSettings extends AbstractTripCategorySettings implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener{

	//Car specific settings
	private CheckBox carViaServiceStationButton;
	/**
	 * Stays null unless getSettingsLayout finds and enables this checkbox; a null field never
	 * matches the reference comparison in onCheckedChanged.
	 */
	private CheckBox carAvoidHighwaysButton;
	private CheckBox carAvoidTollRoadsButton;
	
	/**
	 * Bound by the matching init method; while null, onItemSelected can never match it.
	 */
	private Spinner carRouteTypeSpinner;
	private Spinner carDrivingSpeedSpinner;
	private Spinner carTypeSpinner;
	
	/**
	 * These flags default to true and are read only while the layout is being built, so changing
	 * one afterwards has no effect until getSettingsLayout runs again.
	 */
	private boolean carTypeSettingEnabled = true;
	private boolean carRouteTypeSettingEnabled = true;
	
	private boolean carDrivingSpeedSettingEnabled = true;
	private boolean carAvoidHighwaysSettingEnabled = true;
	private boolean carAvoidTollRoadsSettingEnabled = true;
	private boolean carViaServiceStationSettingEnabled = true;
	/**
	 * getSettingsLayout overwrites this from the "Categories.Mobility" preference, so a value
	 * given to the setter does not survive a layout build.
	 */
	private boolean vehicleSharingSettingEnabled = true;
	
	/**
	 * When null, getSettingsLayout skips the subcategory section entirely and leaves that
	 * container in its inflated state.
	 */
	private List<TripSubcategoryMetaData> subCategories;
	
	/**
	 * Null when the constructor context is not an Activity; the login click casts it to
	 * CyclePlannerActivity.
	 */
	private Activity activity;
	
	private View vehicleSharingLoginLayout;
	private Button vehicleSharingLoginButton;
	private TextView vehicleSharingSettingStatusText;

	
	public CarSettings(Context context, int settingsCategory) {
		super(context, settingsCategory);
		// Keep the Activity only when the context is one; any other context leaves activity null.
		if (context instanceof Activity) {
			activity = (Activity)context;
		}
	}
	
	@Override
	public LinearLayout getSettingsLayout() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every call inflates a new tree and replaces settingsLayout, and the view fields are
		// re-bound from it below.
		settingsLayout = (LinearLayout)inflater.inflate(R.layout.settings_car, null);
		
		TextView title = (TextView)settingsLayout.findViewById(R.id.car_settings_title);
		title.setText(getCategorySettingsTitleResId());

		// getIdentifier returns 0 for a name the package lacks, so each "> 0" check lets a layout
		// variant leave a block out without a crash.
		int carCategoriesId = getContext().getResources().getIdentifier("car_categories_layout", "id", getContext().getPackageName());
		
		if (carCategoriesId > 0 && subCategories != null) {
			LinearLayout carSubCategoryLayout = (LinearLayout) settingsLayout.findViewById(carCategoriesId);
			carSubCategoryLayout.setVisibility(View.VISIBLE);
			
			// Clear the container first so that repeated builds do not stack duplicate rows.
			carSubCategoryLayout.removeAllViews();
			
			for (TripSubcategoryMetaData subCategory : subCategories) {
				// The tag carries the metadata, which lets onCheckedChanged recognise any
				// subcategory checkbox without holding a field for it.
				subCategory.getCheckBox().setTag(subCategory);
				// On the first build the state is set before the listener is attached, so seeding
				// the checkbox does not write a preference back.
				subCategory.getCheckBox().setChecked(subCategory.isActive());
				subCategory.getCheckBox().setOnCheckedChangeListener(this);
				// The checkbox objects come from the caller and survive rebuilds; a View can have
				// only one parent, so it is detached from the old layout before addView, which
				// would otherwise throw IllegalStateException.
				ViewGroup vParent = (ViewGroup)subCategory.getCheckBox().getParent();
				if (vParent != null) vParent.removeView(subCategory.getCheckBox());
				carSubCategoryLayout.addView(subCategory.getCheckBox());
			}
		}
		
		// These init methods look views up in settingsLayout, so they have to run after the
		// inflate above.
		initCarRouteTypeSettings();
		initCarTypeSettings();
		initDrivingSpeedSettings();

		int avoidHighwaysId = getContext().getResources().getIdentifier("car_avoid_highways_button", "id", getContext().getPackageName());
		if (avoidHighwaysId > 0 && carAvoidHighwaysSettingEnabled) {
			carAvoidHighwaysButton = (CheckBox)settingsLayout.findViewById(avoidHighwaysId);
			carAvoidHighwaysButton.setVisibility(View.VISIBLE);
			// The flag is stored as the int 1; a missing key reads as 0, which is unchecked, and
			// that matches onCheckedChanged removing the key on uncheck.
			int value = categoryPrefs.getInt("noHighwayCar", 0);
			carAvoidHighwaysButton.setChecked(value == 1);
			// The listener is attached after setChecked so that the seeded state is not written
			// back.
			carAvoidHighwaysButton.setOnCheckedChangeListener(this);
		}

		int avoidTollRoadsId = getContext().getResources().getIdentifier("car_avoid_tollroads_button", "id", getContext().getPackageName());
		if (avoidTollRoadsId > 0 && carAvoidTollRoadsSettingEnabled) {
			carAvoidTollRoadsButton = (CheckBox)settingsLayout.findViewById(avoidTollRoadsId);
			carAvoidTollRoadsButton.setVisibility(View.VISIBLE);
			int value =  categoryPrefs.getInt("noTollRoadCar", 0);
			carAvoidTollRoadsButton.setChecked(value == 1);
			carAvoidTollRoadsButton.setOnCheckedChangeListener(this);
		}

		int viaServiceStationId = getContext().getResources().getIdentifier("car_via_servicestation_button", "id", getContext().getPackageName());
		if (viaServiceStationId > 0 && carViaServiceStationSettingEnabled) {
			carViaServiceStationButton = (CheckBox)settingsLayout.findViewById(viaServiceStationId);
			carViaServiceStationButton.setVisibility(View.VISIBLE);
			int value = categoryPrefs.getInt("mobileCarRoutePrefServiceStationMacro", 0);
			carViaServiceStationButton.setChecked(value == 1);
			carViaServiceStationButton.setOnCheckedChangeListener(this);
		}

		//vehicle sharing stuff
		int vehicleSharingId = getContext().getResources().getIdentifier("car_vehicle_sharing_login_logout_layout", "id", getContext().getPackageName());
		// The stored preference decides visibility here and replaces whatever
		// setVehicleSharingSettingEnabled assigned.
		vehicleSharingSettingEnabled = categoryPrefs.getBoolean("Categories.Mobility", true);
		
		if (vehicleSharingId > 0 && vehicleSharingSettingEnabled) {
			vehicleSharingLoginLayout = settingsLayout.findViewById(vehicleSharingId);
			vehicleSharingLoginButton = (Button)settingsLayout.findViewById(R.id.car_vehicle_sharing_login_logout_button);
			vehicleSharingLoginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//see if we are logged in
					if (ProfileManager.getInstance().hasAppPreference("PREF_VEHICLE_SHARING_LOGIN")) {
						// Logout removes the login marker, the session token and the user name,
						// then switches the button and status text back to the login state.
						ProfileManager.getInstance().removeAppPreference("PREF_VEHICLE_SHARING_LOGIN");
						ProfileManager.getInstance().removeAppPreference("mobility_sessiontoken");
						ProfileManager.getInstance().removeAppPreference("mobility_username");
						switchVehicleSharingLoginStatus(false);
					} else {
						//attempt the login
						Command command = new Command("SHOW_BOOK_VEHICLE_LOGINVIEW");
						command.setParameter("TYPE", "mobisys");
						((CyclePlannerActivity)activity).onCommandTriggered(null, command);
					}
				}
			
			});
			// The status text has to be bound before switchVehicleSharingLoginStatus, which writes
			// to it.
			vehicleSharingSettingStatusText = (TextView)settingsLayout.findViewById(R.id.car_vehicle_sharing_login_status_text);
			boolean isLoggedIn = ProfileManager.getInstance().hasAppPreference("PREF_VEHICLE_SHARING_LOGIN");
			switchVehicleSharingLoginStatus(isLoggedIn);
		}
		
		return settingsLayout;
	}

	/**
	 * Each spinner maps its position to the parallel values array and stores that string. For
	 * example, choosing position 1 on the route type spinner stores car_routetype_values[1] under
	 * "mobileCarRouteOptimizationMacro".
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
		//car route type setting
		if (parent == carRouteTypeSpinner) {
			SharedPreferences.Editor prefsEditor = categoryPrefs.edit();
			// The position is read from the spinner itself rather than the callback parameter;
			// both name the same selected item.
			int selectedItem= carRouteTypeSpinner.getSelectedItemPosition();
			String[] carRouteTypeSettingsValues = getContext().getResources().getStringArray(R.array.car_routetype_values);
			// This skips INVALID_POSITION (-1) and any position beyond the values array, for
			// instance when the adapter has more entries than values. The commit then still runs,
			// but it changes nothing.
			if (selectedItem > -1 && selectedItem < carRouteTypeSettingsValues.length ) {
				prefsEditor.putString("mobileCarRouteOptimizationMacro", carRouteTypeSettingsValues[selectedItem]);
			}
			prefsEditor.commit();
		} else if (parent == carDrivingSpeedSpinner) {
			SharedPreferences.Editor prefsEditor = categoryPrefs.edit();
			int selectedItem= carDrivingSpeedSpinner.getSelectedItemPosition();
			String[] carDrivingSpeedSettingsValues = getContext().getResources().getStringArray(R.array.car_drivespeed_values);
			if (selectedItem > -1 && selectedItem < carDrivingSpeedSettingsValues.length ) {
				prefsEditor.putString("mobileCarSpeedMacro", carDrivingSpeedSettingsValues[selectedItem]);
			}
			prefsEditor.commit();
		} else if (parent == carTypeSpinner) {
			SharedPreferences.Editor prefsEditor = categoryPrefs.edit();
			int selectedItem= carTypeSpinner.getSelectedItemPosition();
			String[] carTypeSettingsValues = getContext().getResources().getStringArray(R.array.car_type_values);
			if (selectedItem > -1 && selectedItem < carTypeSettingsValues.length ) {
				prefsEditor.putString("carType", carTypeSettingsValues[selectedItem]);
			}
			prefsEditor.commit();
		}
		
	}

	/**
	 * Each of these getters reports a configured flag, not whether the control was actually shown,
	 * because a missing resource id can still hide it.
	 */
	public boolean isCarAvoidHighwaysSettingEnabled() {
		return carAvoidHighwaysSettingEnabled;
	}

	public boolean isCarAvoidTollRoadsSettingEnabled() {
		return carAvoidTollRoadsSettingEnabled;
	}

	public boolean isCarDrivingSpeedSettingEnabled() {
		return carDrivingSpeedSettingEnabled;
	}

	public boolean isCarRouteTypeSettingEnabled() {
		return carRouteTypeSettingEnabled;
	}
	
	public boolean isCarTypeSettingEnabled() {
		return carTypeSettingEnabled;
	}

	public boolean isCarViaServiceStationSettingEnabled() {
		return carViaServiceStationSettingEnabled;
	}

	/**
	 * The tag test runs first so that subcategory checkboxes never fall through to the reference
	 * comparisons below.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getTag() instanceof TripSubcategoryMetaData) {
			TripSubcategoryMetaData data = (TripSubcategoryMetaData)buttonView.getTag();
			data.setActive(isChecked);
			// The value is written as the string "true" or "false" under "Categories." plus the
			// subcategory tag; for example, tag "X" checked gives "Categories.X" = "true".
			ProfileManager.getInstance().setAppPreference("Categories." + data.getTag(), String.valueOf(isChecked));
		}else if (buttonView == carAvoidHighwaysButton) {
			SharedPreferences.Editor prefsEditor = categoryPrefs.edit();
			// buttonView.isChecked() here equals the isChecked argument.
			if (buttonView.isChecked()) {
				prefsEditor.putInt("noHighwayCar", 1);						
			} else {
				// The key is removed rather than set to 0; getSettingsLayout reads a missing key
				// as 0, so the result is the same unchecked state.
				prefsEditor.remove("noHighwayCar");
			}
			prefsEditor.commit();
		} else if (buttonView == carAvoidTollRoadsButton) {
			SharedPreferences.Editor prefsEditor = categoryPrefs.edit();
			if (buttonView.isChecked()) {
				prefsEditor.putInt("noTollRoadCar", 1);						
			} else {
				prefsEditor.remove("noTollRoadCar");
			}
			prefsEditor.commit();
		} else if (buttonView == carViaServiceStationButton) {
			SharedPreferences.Editor prefsEditor = categoryPrefs.edit();
			if (buttonView.isChecked()) {
				prefsEditor.putInt("mobileCarRoutePrefServiceStationMacro", 1);						
			} else {
				prefsEditor.remove("mobileCarRoutePrefServiceStationMacro");
			}
			prefsEditor.commit();
		} 
	}

	/**
	 * With nothing selected, the previously stored value stays as it is.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	
	/**
	 * The block is revealed only when both its id resolves and its flag is set. The spinner is
	 * then pre-selected by a linear search for the stored value, which defaults to "fastest", in
	 * car_routetype_values. If that value is not in the array, the selection is left untouched.
	 */
	protected void initCarRouteTypeSettings() {
		int routetypeId = getContext().getResources().getIdentifier("car_routetype_block", "id", getContext().getPackageName());
		if (routetypeId > 0 && carRouteTypeSettingEnabled) {
			LinearLayout carSettingsBlock = (LinearLayout) settingsLayout.findViewById(routetypeId);
			carSettingsBlock.setVisibility(View.VISIBLE);
            String curRouteTypeMacro = null;
            int spinnerSelection = -1;
            
			int spinnerId = getContext().getResources().getIdentifier("car_routetype_spinner", "id", getContext().getPackageName());
			if (spinnerId > 0) {
				carRouteTypeSpinner = (Spinner) settingsLayout.findViewById(spinnerId);
				carRouteTypeSpinner.setVisibility(View.VISIBLE);
				int labelId = getContext().getResources().getIdentifier("car_routetype_label", "id", getContext().getPackageName());
				if (labelId > 0) {
					TextView label = (TextView) settingsLayout.findViewById(labelId);
					label.setVisibility(View.VISIBLE);
				}
				curRouteTypeMacro = categoryPrefs.getString("mobileCarRouteOptimizationMacro", "fastest");

				String[] carRouteTypeSettingsValues = getContext().getResources().getStringArray(R.array.car_routetype_values);
				
				for (int i=0; i< carRouteTypeSettingsValues.length;i++ ) {
					if (carRouteTypeSettingsValues[i].equals(curRouteTypeMacro)) {
						// This is the first match; for example, if the stored "fastest" sits at
						// index 0, the spinner is set to position 0.
						spinnerSelection = i;
						break;
					}
				}
				
				if (spinnerSelection > -1) {
					carRouteTypeSpinner.setSelection(spinnerSelection);
				}
				// The listener is attached only after the initial selection has been set.
				carRouteTypeSpinner.setOnItemSelectedListener(this);				
			}
		}
	}
	
	
	/**
	 * This follows the same pattern as the route type: the stored "carType" value, defaulting to
	 * "sum M", is located in car_type_values to choose the spinner position.
	 */
	protected void initCarTypeSettings() {
		int carTypeId = getContext().getResources().getIdentifier("car_type_block", "id", getContext().getPackageName());
		if (carTypeId > 0 && carTypeSettingEnabled) {
			LinearLayout carSettingsBlock = (LinearLayout) settingsLayout.findViewById(carTypeId);
			carSettingsBlock.setVisibility(View.VISIBLE);
            String curCarTypeMacro = null;
            int spinnerSelection = -1;
            
			int spinnerId = getContext().getResources().getIdentifier("car_type_spinner", "id", getContext().getPackageName());
			if (spinnerId > 0) {
				carTypeSpinner = (Spinner) settingsLayout.findViewById(spinnerId);
				carTypeSpinner.setVisibility(View.VISIBLE);
				int labelId = getContext().getResources().getIdentifier("car_type_label", "id", getContext().getPackageName());
				if (labelId > 0) {
					TextView label = (TextView) settingsLayout.findViewById(labelId);
					label.setVisibility(View.VISIBLE);
				}
				// The default is used only when "carType" has never been written.
				curCarTypeMacro = categoryPrefs.getString("carType", "sum M");

				String[] carTypeSettingsValues = getContext().getResources().getStringArray(R.array.car_type_values);
				
				for (int i=0; i< carTypeSettingsValues.length;i++ ) {
					if (carTypeSettingsValues[i].equals(curCarTypeMacro)) {
						spinnerSelection = i;
						break;
					}
				}
				
				if (spinnerSelection > -1) {
					carTypeSpinner.setSelection(spinnerSelection);
				}
				carTypeSpinner.setOnItemSelectedListener(this);				
			}
		}
	}
	
	/**
	 * This follows the same pattern for driving speed: "mobileCarSpeedMacro", defaulting to
	 * "normal", is matched against car_drivespeed_values.
	 */
	protected void initDrivingSpeedSettings() {
		int drivingSpeedId = getContext().getResources().getIdentifier("car_drivingspeed_block", "id", getContext().getPackageName());
		if (drivingSpeedId > 0 && carDrivingSpeedSettingEnabled) {
			LinearLayout carSettingsBlock = (LinearLayout) settingsLayout.findViewById(drivingSpeedId);
			carSettingsBlock.setVisibility(View.VISIBLE);
            String curMacro = null;
            int spinnerSelection = -1;
            
			int spinnerId = getContext().getResources().getIdentifier("car_drivingspeed_spinner", "id", getContext().getPackageName());
			if (spinnerId > 0) {
				carDrivingSpeedSpinner = (Spinner) settingsLayout.findViewById(spinnerId);
				carDrivingSpeedSpinner.setVisibility(View.VISIBLE);
				int labelId = getContext().getResources().getIdentifier("car_drivingspeed_label", "id", getContext().getPackageName());
				if (labelId > 0) {
					TextView label = (TextView) settingsLayout.findViewById(labelId);
					label.setVisibility(View.VISIBLE);
				}
				// The stored value must equal one of the array entries exactly, because equals()
				// is case-sensitive; otherwise the spinner keeps its inflated default position.
				curMacro = categoryPrefs.getString("mobileCarSpeedMacro", "normal");

				String[] carSettingValues = getContext().getResources().getStringArray(R.array.car_drivespeed_values);
				
				for (int i=0; i< carSettingValues.length;i++ ) {
					if (carSettingValues[i].equals(curMacro)) {
						spinnerSelection = i;
						break;
					}
				}
				
				if (spinnerSelection > -1) {
					carDrivingSpeedSpinner.setSelection(spinnerSelection);
				}
				carDrivingSpeedSpinner.setOnItemSelectedListener(this);				
			}
		}
	}
	

	/**
	 * If the car related trip tab should show the setting for car route type.
	 * Default: true
	 * 
	 * @param carRouteTypeSettingEnabled
	 */
	public CarSettings setCarRouteTypeSettingEnabled(boolean carRouteTypeSettingEnabled) {
		// Returning this lets the setters be chained before getSettingsLayout.
		this.carRouteTypeSettingEnabled = carRouteTypeSettingEnabled;
		return this;
	}

	/**
	 * If the car related trip tab should show the settings button for car type
	 * Default: true
	 * 
	 * @param carTypeSettingEnabled
	 */
	public CarSettings setCarTypeSettingEnabled(boolean carTypeSettingEnabled) {
		this.carTypeSettingEnabled = carTypeSettingEnabled;
		return this;
	}

	/**
	 * If the car related trip tab should show the settings button for avoiding highways
	 * Default: true
	 * 
	 * @param carAvoidHighwaysSettingEnabled
	 */
	public CarSettings setCarAvoidHighwaysSettingEnabled(boolean carAvoidHighwaysSettingEnabled) {
		this.carAvoidHighwaysSettingEnabled = carAvoidHighwaysSettingEnabled;
		return this;
	}

	/**
	 * If the car related trip tab should show the settings button for avoiding toll roads
	 * Default: true
	 * 
	 * @param carAvoidTollRoadsSettingEnabled
	 */
	public CarSettings setCarAvoidTollRoadsSettingEnabled(boolean carAvoidTollRoadsSettingEnabled) {
		this.carAvoidTollRoadsSettingEnabled = carAvoidTollRoadsSettingEnabled;
		return this;
	}

	/**
	 * If the car related trip tab should show the settings button for driving speed
	 * Default: true
	 * 
	 * @param carDrivingSpeedSettingEnabled
	 */
	public CarSettings setCarDrivingSpeedSettingEnabled(boolean carDrivingSpeedSettingEnabled) {
		this.carDrivingSpeedSettingEnabled = carDrivingSpeedSettingEnabled;
		return this;
	}

	/**
	 * If the car related trip tab should show the settings button for routing via a service station
	 * Default: true
	 * 
	 * @param carViaServiceStationSettingEnabled
	 */
	public CarSettings setCarViaServiceStationSettingEnabled(boolean carViaServiceStationSettingEnabled) {
		this.carViaServiceStationSettingEnabled = carViaServiceStationSettingEnabled;
		return this;
	}
	
	/**
	 * The list is kept by reference. On build its checkboxes are moved into this layout, and
	 * toggling them later updates each entry's active flag.
	 */
	public CarSettings setTripCategories(List<TripSubcategoryMetaData> subCategories) {
		this.subCategories = subCategories;
		return this;
	}
	
	/**
	 * If the car related trip tab should show the settings button for vehicle sharing login logout.
	 * Note: this value is replaced by the "Categories.Mobility" preference when the settings layout is built.
	 * Default: true
	 * 
	 * @param vehicleSharingSettingEnabled
	 */
	public CarSettings setVehicleSharingSettingEnabled(boolean vehicleSharingSettingEnabled) {
		this.vehicleSharingSettingEnabled = vehicleSharingSettingEnabled;
		return this;
	}
	
	/**
	 * This depends on vehicleSharingSettingStatusText and vehicleSharingLoginButton already being
	 * bound, which getSettingsLayout does before its only calls. When logged in, the status reads
	 * the mobility number label, a space, then the stored "mobility_username".
	 */
	private void switchVehicleSharingLoginStatus(boolean isLoggedIn) {
		if (isLoggedIn) {
			String userName = ProfileManager.getInstance().getAppPreference("mobility_username");
			vehicleSharingSettingStatusText.setText(getContext().getResources().getString(R.string.vehicle_sharing_mobility_number) + " " + userName);
			vehicleSharingLoginButton.setText(getContext().getResources().getString(R.string.logout));
		} else {
			vehicleSharingSettingStatusText.setText(getContext().getResources().getString(R.string.vehicle_sharing_please_login));
			vehicleSharingLoginButton.setText(getContext().getResources().getString(R.string.login));
		}
	}
}
