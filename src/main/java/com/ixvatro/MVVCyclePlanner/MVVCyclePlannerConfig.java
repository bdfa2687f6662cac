/*
 * Holds the app's settings, all assigned in the constructor. It stores three request
 * configurations in EfaConfigs under CycleOnly, CycleOnPT and CycleAndRide, which the activity's
 * categories look up by tag, then sets map, feedback, settings and trip-calculation values. The
 * three entries share base URL, ISO_8859_1 encodings, elevation parameters and a required session,
 * and differ only in label and trip-request parameters. Constructing it also sets the static
 * ElevationProfileOverlay.currentState, so each new instance resets that shared value.
 */
package com.ixvatro.MVVCyclePlanner;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.ui.ElevationProfileOverlay;
import com.ixvatro.MVVCyclePlanner.map.tooltip.MVVCycleTooltipFactory;
import com.ixvatro.common.util.AppConfig;

public class MVVCyclePlannerConfig extends CyclePlannerConfig {
	
	protected MVVCyclePlannerConfig() {		
		// The config variable is reused, but each new EfaConfig is fully filled before it is put,
		// so no two entries share an object.
		AppConfig.EfaConfig config = new AppConfig.EfaConfig();
		
		config.Label = "Efa.CycleOnlyLabel";
		config.XMLEncoding = "ISO_8859_1";
		config.TripRequest_AdditionalParameters = "itOptionsActive=1&ptOptionsActive=1&bike_type=normal&elevFac=50&cycleSpeed=14&rrpOnlyCycleMacro=true";
		
		config.BaseUrl = "https://rad.transit.example/ultralite";
		config.URLEncoding = "ISO_8859_1";		
		
		config.ElevationRequest_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";
		config.TripRequestCommandElevationProfile_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";
		config.RequiresSession = true;
		this.EfaConfigs.put("CycleOnly", config);
		
		config = new AppConfig.EfaConfig();
		config.Label = "Efa.CycleOnPtLabel";
		config.XMLEncoding = "ISO_8859_1";
		config.TripRequest_AdditionalParameters = "calculateCO2=1&cycleSpeed=14&elevFac=50&rrpOnlyPTMacro=true&rrpBikeOnPTMacro=true";		
		config.BaseUrl = "https://rad.transit.example/ultralite";
		config.URLEncoding = "ISO_8859_1";
		
		config.ElevationRequest_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";
		config.TripRequestCommandElevationProfile_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";
		config.RequiresSession = true;
		this.EfaConfigs.put("CycleOnPT", config);
				
		config = new AppConfig.EfaConfig();
		config.Label = "Efa.CycleAndRide";
		config.XMLEncoding = "ISO_8859_1";
		config.TripRequest_AdditionalParameters = "calculateCO2=1&cycleSpeed=14&elevFac=50&rrpBRMacro=true&trITDepMOTvalue101=15";		
		config.BaseUrl = "https://rad.transit.example/ultralite";
		config.URLEncoding = "ISO_8859_1";
		
		config.ElevationRequest_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";
		config.TripRequestCommandElevationProfile_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";
		config.RequiresSession = true;
		this.EfaConfigs.put("CycleAndRide", config);
		
		CyclePlanner_MultipleShareProviders = true;
		
		CyclePaths_ImagesBaseUrl = "https://rad.transit.example";
		CyclePath_PersistentZoomLevels = new int[]{5,6,7,8,9,10,11,12};
		Feedback_SupportEmail = "support@transit.example";
		Feedback_SupportEmail_Header = "Feedback: Android Radroutenplaner App";
		
		ElevationProfileOverlay.currentState = "ELEVATIONDATA";
		
		HERMES_Support_Enabled = true;
		
		OdvSuggest_SortedBy = "ADDRESSES_FIRST";
		
		// The default cycle mode is the first of the three route-type options added here.
		Settings_RouteTypeOptions.add("normalfast");
		Settings_RouteTypeOptions.add("normalgreen");
		Settings_RouteTypeOptions.add("normalcomfortable");
		Settings_DefaultCycleMode = "normalfast";
		Settings_DefaultMaxWalkTime = -1;
		
		Altitude_Geoid_Seperator = 46.51;
		
		// The trip customizer and tooltip factory are created per config, so each AppConfig.init
		// with a new config gets fresh instances.
		Trips_Customizer = new MVVCyclePlannerTripCustomizer();
		
		TripCalculation_NumberOfTrips = -1;
		TripCalculation_TripOverviewMotCharacterNum = 0;
		TripCalculation_RemoveUseProxFootSearchParameter = true;
		
		TripEvents_ShowPlatform = true;
		
		Map_Surroundings_MinZoomlevel = 14;
		Map_InitZoomlevel = 8;
		Map_DefaultZoomlevelInterchange = 14;
		Map_Layer1_ConfigFile = "https://rad.transit.example/tiles/RRP.js";
		Map_Layer1_BaseUrl = "https://rad.transit.example/tiles/";
		Map_Name = "MRCV";
		Map_InitX = 1292587;
		Map_InitY = 5870650;	
		Map_Copyright = "OSM";

		Map_TooltipFactory = new MVVCycleTooltipFactory();
		
		MessageOfTheDay_URL = "https://www.transit.example/fileadmin/mediapool/rrp-message-of-the-day/motd_rrp_de.html";
	}		
}
