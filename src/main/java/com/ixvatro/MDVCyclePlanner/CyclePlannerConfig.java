/*
 * Holds the cycle planner's app-wide settings as public fields on top of the shared AppConfig and
 * installs its trip view customizers when constructed. Callers reach the one instance through
 * getInstance, which casts whatever AppConfig singleton exists, so this subclass must be the one
 * that was created. getCustomChangedSettingsText scans the current profile preferences and builds
 * a text naming the chosen route type when it differs from the default.
 */
package com.ixvatro.MDVCyclePlanner;

import android.content.Context;
import android.graphics.RectF;

import com.ixvatro.MDVCyclePlanner.ui.CyclePlannerTripEventViewCustomizer;
import com.ixvatro.MDVCyclePlanner.ui.CyclePlannerTripViewCustomizer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.Map;

public class CyclePlannerConfig extends AppConfig {

	// specific functionality
	public boolean TripDetailsOverlay_FeedbackEnabled = true;
	public boolean TripDetailsOverlay_ShowTripDescription = true;
	public boolean AllTrips_EnableOutdoorActive = false;
	public int[] AllTrips_DistanceValues;
	public int[] AllTrips_RiseValues;

	public RectF GPXImport_AcceptedBounds;

    public int CycleSpeed_DefaultSelectedIndex = 1;
    public int Difficulty_DefaultSelectedIndex = 1;
	public boolean Settings_DefaultAvoidHills = false;
    public boolean Map_ShowBikeSharer = false;

    public int DriveSpeed_DefaultSelectedIndex = 1;

	public String MessageOfTheDay_URL = null;

    public int RouteType_DefaultSelectedIndex = 0;

    public int WalkSpeed_DefaultSelectedIndex = 1;

    public String Privacy_URL = "";

    public boolean ShowPrivacyMenuItem = false;

	protected CyclePlannerConfig() {
		super();

		TripEventView_Customizer = new CyclePlannerTripEventViewCustomizer();
		TripView_Customizer = new CyclePlannerTripViewCustomizer();
		TripView_ShowDurationParenthesis = true;
		// Static field, so this lifts the mode-of-transport description limit for every TripView
		// in the app, not only this configuration's.
		TripView.MAX_MOT_DESCRIPTION_LENGTH = Integer.MAX_VALUE;
	}

	/**
	 * Throws ClassCastException if the AppConfig singleton was created as a different subclass.
	 */
	public static CyclePlannerConfig getInstance() {
		return (CyclePlannerConfig)AppConfig.getInstance();
	}


    @Override
    public String getCustomChangedSettingsText(Context context) {
        Map<String,?> prefs = ProfileManager.getInstance().getCurrentEfaPrefs().getAll();
        String result = "";

        // Every preference is checked, whatever its key; a value counts only if it is one of
        // Settings_RouteTypeOptions.
        for (String key : prefs.keySet()){
            String value = prefs.get(key).toString();
            if (Settings_RouteTypeOptions.contains(value)) {
                // Compares the option's position with the default index, so with a default of 0 an
                // option at position 2 adds its label while the option at position 0 adds nothing.
                if (Settings_RouteTypeOptions.indexOf(value) != RouteType_DefaultSelectedIndex)
                    if (value.equals("normalfast")) {
                        result += context.getString(R.string.settings_routetypeoptions_normalfast);
                    }
                    else if (value.equals("normalgreen")) {
                        result += context.getString(R.string.settings_routetypeoptions_normalgreen);
                    }
                    else if (value.equals("normalcomfortable")) {
                        result += context.getString(R.string.settings_routetypeoptions_normalcomfortable);
                    }
            }
        }
        return result;
    }

}
