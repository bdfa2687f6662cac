package com.ixvatro.efa;

import com.ixvatro.common.util.AppConfig;

import server.StandInServer;

/**
 * The app's routing configuration for one trip category (the first commit's cycle-only values),
 * pointed at the stand-in server, which this starts.
 */
public final class EfaTestSetup {

	private EfaTestSetup() {
	}

	public static AppConfig.EfaConfig start() {
		AppConfig config = new AppConfig();
		AppConfig.EfaConfig efa = new AppConfig.EfaConfig();
		efa.BaseUrl = "https://rad.transit.example/ultralite";
		efa.XMLEncoding = "ISO_8859_1";
		efa.URLEncoding = "ISO_8859_1";
		efa.TripRequest_AdditionalParameters = "itOptionsActive=1&ptOptionsActive=1&bike_type=normal&elevFac=50&cycleSpeed=14&rrpOnlyCycleMacro=true";
		efa.TripRequestCommandElevationProfile_AdditionalParameters = "purpose=CJP.Mobile.Android.Detail";
		efa.RequiresSession = true;
		config.EfaConfigs.put("CycleOnly", efa);
		config.Map_Name = "MRCV";
		AppConfig.init(config);
		StandInServer.start();
		return efa;
	}
}
