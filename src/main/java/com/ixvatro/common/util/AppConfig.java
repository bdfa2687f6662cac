package com.ixvatro.common.util;

import android.content.Context;

import com.ixvatro.common.map.tooltip.TooltipFactory;
import com.ixvatro.efa.ticketing.TicketingCustomizer;
import com.ixvatro.efa.ui.views.trip.TripCustomizer;
import com.ixvatro.efa.ui.views.trip.TripEventViewCustomizer;
import com.ixvatro.efa.ui.views.trip.TripViewCustomizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide configuration of an app built on the shared code. An app subclasses it, fills the
 * public fields in its constructor and installs one instance with {@link #init(AppConfig)} before
 * anything reads {@link #getInstance()}. The defaults here are those of an app that sets nothing:
 * lists and maps are empty rather than null, optional URLs are null; the cycle-path URLs, which the
 * themed routes need, point at the region's server.
 */
public class AppConfig {

	private static AppConfig instance;

	/**
	 * Settings of one routing server. Each trip category of the app names its server by the key
	 * under which the config is put into {@link AppConfig#EfaConfigs}.
	 */
	public static class EfaConfig {
		/** Shown as the category label when the category has none of its own. */
		public String Label;
		/** Charset of the server's XML answers, e.g. "ISO_8859_1"; null means UTF-8. */
		public String XMLEncoding;
		public String URLEncoding;
		public String BaseUrl;
		/** Null means BaseUrl. */
		public String TripRequest_BaseUrl;
		public String TripRequest_AdditionalParameters;
		public String ElevationRequest_AdditionalParameters;
		public String TripRequestCommandElevationProfile_AdditionalParameters;
		public boolean RequiresSession;
		public String EFAProfile_BaseUrl;
		/** Null means BaseUrl. */
		public String CoordRequest_BaseUrl;
		public String CoordRequest_AdditionalParameters;
		/** Null means BaseUrl. */
		public String AddInfo_BaseUrl;
		public String AddInfo_AdditionalParameters;
		public String OutdoorActive_BaseUrl;

		public EfaConfig() {
		}
	}

	// routing servers, keyed by trip category tag
	public Map<String, EfaConfig> EfaConfigs = new HashMap<String, EfaConfig>();

	// additional information (disruptions)
	public boolean AddInfoRequest_UseCurrentDatePublicatedFilter = false;
	public boolean AddInfoRequest_UseCurrentDateValidFilter = false;
	public boolean AddInfoRequest_UseSeparateValidIntervalFilter = false;
	public boolean Disruptions_ShowReferenceLinks = false;

	/**
	 * Class name of the handler that parses coordinate answers. Requests load it by name and fall
	 * back to the default handler, so an app can swap in its own without touching the requests.
	 */
	public String CoordRequest_ResponseHandler = "com.ixvatro.efa.http.coord.CoordResponseHandler";

	// cycle paths and themed routes
	/** Null means the zoom levels 0 to 7. */
	public int[] CyclePath_PersistentZoomLevels = null;
	/** The routing server's net paths; XSLT_NETPATH_REQUEST?.. is appended (no "/" is inserted). */
	public String CyclePaths_BaseUrl = "https://rad.transit.example/ultralite/";
	/** The list of themed routes, unless the home region has its own. */
	public String CyclePaths_ChangelogUrl = "https://rad.transit.example/themedroutes/changelog.xml";
	public String CyclePaths_ImagesBaseUrl = null;
	/**
	 * Null: thumbnails are not downloaded. "": the image value is a full URL and the thumbnail is
	 * stored under the route id instead of the image name.
	 */
	public String CyclePaths_ThumbnailsBaseUrl = "https://rad.transit.example/themedroutes/thumbnails/";
	public boolean CyclePlanner_MultipleShareProviders = false;

	// feedback and companion mode
	public String Feedback_SupportEmail = null;
	public String Feedback_SupportEmail_Header = null;
	public boolean HERMES_Support_Enabled = false;

	// map
	/** Coordinate system of every coordinate the app exchanges with its servers. */
	public String Map_Name = null;
	public int Map_InitX = 0;
	public int Map_InitY = 0;
	public int Map_InitZoomlevel = 0;
	public int Map_Surroundings_MinZoomlevel = 0;
	public int Map_DefaultZoomlevelInterchange = 0;
	public String Map_Layer1_ConfigFile = null;
	public String Map_Layer1_BaseUrl = null;
	public String Map_Layer1_Extension = null;
	public String Map_Satellite_Layer1_BaseUrl = null;
	public String Map_Satellite_Layer1_Extension = null;
	public String Map_Hybrid_Layer1_BaseUrl = null;
	public String Map_Hybrid_Layer1_Extension = null;
	public String Map_Copyright = null;
	public TooltipFactory Map_TooltipFactory = null;

	/** "SERVER_ORDER" keeps the server's order; any other value sorts by match quality. */
	public String OdvSuggest_SortedBy = "SERVER_ORDER";

	// routing settings
	public List<String> Settings_CycleSpeedOptions = new ArrayList<String>();
	public List<String> Settings_DriveSpeedOptions = new ArrayList<String>();
	public List<String> Settings_WalkSpeedOptions = new ArrayList<String>();
	public List<String> Settings_DifficultyOptions = new ArrayList<String>();
	public List<String> Settings_RouteTypeOptions = new ArrayList<String>();
	public List<String> Settings_CheckedTripCategorysAfterReset = new ArrayList<String>();
	public String Settings_DefaultRouteType = null;
	public String Settings_DefaultCycleMode = null;
	/** Minutes; -1 means no limit. */
	public int Settings_DefaultMaxWalkTime = -1;
	/** Sends the chosen means as includedMeans instead of the rest as excludedMeans. */
	public boolean Settings_UseIncludedMeans = false;

	// trip calculation
	public boolean TripCalculation_ViaEnabled = true;
	public boolean TripCalculation_UsePartialTripFareInformation = false;
	public int TripCalculation_NumberOfTrips = 0;
	public int TripCalculation_TripOverviewMotCharacterNum = 0;
	public boolean TripCalculation_RemoveUseProxFootSearchParameter = false;

	// trip display
	/** Attribute keys whose values are shown as icons next to a trip event; null shows none. */
	public String[] TripEvents_ShowIconsForProperties = null;
	public boolean TripEvents_ShowPlatform = false;
	public TripEventViewCustomizer TripEventView_Customizer = null;
	public TripViewCustomizer TripView_Customizer = null;
	public boolean TripView_ShowDurationParenthesis = false;
	public boolean TripView_ShowShoppingCartIcon = false;
	public boolean TripView_ShowTicketsUnitName = false;
	public TripCustomizer Trips_Customizer = null;

	// ticketing and vehicle sharing
	/** The ticket shops asked for the tickets of a trip; null or empty: trips list their own. */
	public String[] Ticketing_Backends = null;
	/** Fills the ticket summary of a trip's details; they use it without checking for null. */
	public TicketingCustomizer Ticketing_Customizer = new TicketingCustomizer();
	/** Vehicle-sharing providers offered with trips, keyed by provider type. */
	public Map<String, String> VehicleSharingProviders = new HashMap<String, String>();

	/** Metres between the GPS (ellipsoid) height and the height above sea level in the region. */
	public double Altitude_Geoid_Seperator = 0;

	public AppConfig() {
	}

	/**
	 * Installs the config; a later call replaces the earlier one.
	 */
	public static void init(AppConfig config) {
		instance = config;
	}

	public static AppConfig getInstance() {
		return instance;
	}

	/**
	 * Text telling which routing settings differ from the defaults, for the settings button. The
	 * shared code knows no app-specific settings, hence none.
	 */
	public String getCustomChangedSettingsText(Context context) {
		return "";
	}

	/**
	 * The group a means of transport is sorted under in line lists. Regions that show several
	 * kinds together (such as city and regional buses) override this; by default every mot is its
	 * own group.
	 */
	public int getCombinedMot(int mot) {
		return mot;
	}
}
