package com.ixvatro.MDVCyclePlanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixvatro.MDVCyclePlanner.hermes.CycleHermesService;
import com.ixvatro.MDVCyclePlanner.map.tiles.CycleTileManager;
import com.ixvatro.MDVCyclePlanner.map.tiles.CycleTileService;
import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrackManager;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.MDVCyclePlanner.model.PersistentTripManager;
import com.ixvatro.MDVCyclePlanner.model.TripMetaData;
import com.ixvatro.MDVCyclePlanner.sharing.cycle.CyclePlannerSharingManager;
import com.ixvatro.MDVCyclePlanner.sharing.gpx.ShareableGpxProvider;
import com.ixvatro.MDVCyclePlanner.speedometer.SpeedometerOverlay;
import com.ixvatro.MDVCyclePlanner.speedometer.SpeedometerService;
import com.ixvatro.MDVCyclePlanner.ui.AllTripsListOverlay;
import com.ixvatro.MDVCyclePlanner.ui.HERMESSettingsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.InformationOverlay;
import com.ixvatro.MDVCyclePlanner.ui.MyTripsListOverlay;
import com.ixvatro.MDVCyclePlanner.ui.OdvDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.PersistentGpxTrackDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.RoutingPanelView;
import com.ixvatro.MDVCyclePlanner.ui.RoutingSettingsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TicketListOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TripDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TripEventDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TripOverviewView;
import com.ixvatro.MDVCyclePlanner.ui.VehicleBookingConfirmationOverlay;
import com.ixvatro.MDVCyclePlanner.ui.VehicleBookingLoginOverlay;
import com.ixvatro.MDVCyclePlanner.ui.VehicleBookingOverlay;
import com.ixvatro.MDVCyclePlanner.ui.builder.ElevationProfileBuilder;
import com.ixvatro.MDVCyclePlanner.ui.dialog.CloseSpeedometerOverlayDialog;
import com.ixvatro.MDVCyclePlanner.ui.dialog.HERMESSettingDialog;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.ui.HermesActivity;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tooltip.DeparturesTooltip;
import com.ixvatro.common.sharing.ShareableContentProvider.ShareableContentProviderType;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.vehiclesharing.VehicleBookingData;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import java.util.Collections;
import java.io.File;
import com.ixvatro.efa.ui.POICategory;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.GPXFileWriter;
import com.ixvatro.MDVCyclePlanner.ui.dialog.MapSettingsDialog;
import com.ixvatro.MDVCyclePlanner.ui.TourDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.CategorySettingsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.ElevationProfileOverlay;
import map.MapView;

/**
 * Main screen of the cycle planner: the map with a stack of overlays on top of it, the routing
 * panel at its root. The overlays ask this activity for everything they can't do themselves
 * through commands, and it keeps the global values they read.
 */
public abstract class CyclePlannerActivity extends Activity implements OverlayActionListener, CloseSpeedometerOverlayDialog.StopSpeedometerServiceListener, MapSettingsDialog.MapSettingsListener {

	/**
	 * A region of the app with its own list of themed routes. Without one the app's
	 * CyclePaths_ChangelogUrl is used.
	 */
	public static class HomeRegion {
		private final String themedRoutesURL;

		public HomeRegion(String themedRoutesURL) {
			this.themedRoutesURL = themedRoutesURL;
		}

		public String getThemedRoutesURL() {
			return themedRoutesURL;
		}
	}

	/** Bundled pages: InfoPage shows the first, the help overlay the others (help_<name>.html). */
	private static final String INFO_PAGE_URL = "file:///android_res/raw/info_page.html";
	private static final String HELP_PAGE_URL = "file:///android_res/raw/help";

	/** Set by the app's activity after onCreate; binds the HERMES service when a ride starts. */
	protected ServiceConnection hermesConnection;
	protected CycleHermesService hermesService;
	protected boolean isHermesServiceRunning;
	protected View layersButton;
	/** Fills the description of trip views; the app's activity builds it in initTripCategories. */
	protected TripView.TripViewIndivilualizationBuilder itTripIndiv;

	/** The user's saved trips (and the themed routes); loaded in the background from onCreate on. */
	protected PersistentTripManager persistentTripManager;
	/** The user's recorded GPX tracks; it loads them itself when created. */
	protected PersistentGpxTrackManager persistentGpxTrackManager;

	/** Tours are written here, under the app's files, as GPX files to be shared. */
	private static final String TOURS_FOLDER = "outdoorActiveTours";
	/** The map types offered when the map settings were last opened. */
	private ArrayList<TiledLayer> tiledLayers = new ArrayList<TiledLayer>();
	/** The kinds of places the map can show; none is shown at the start. */
	private final ArrayList<POICategory> poiCategories = new ArrayList<POICategory>();
	protected MapView mapView;
	private ViewGroup overlayContainer;
	/** The overlay stack, top last. */
	private final ArrayList<OverlayView> overlays = new ArrayList<OverlayView>();
	/** How far around a tap on the map places are looked for, in map units (metres). */
	private static final int MAP_TAP_RADIUS = 300;
	/** Where the last touch of the map was, in the map view's pixels, to anchor a tooltip there. */
	private float mapTouchX, mapTouchY;
	/** The tooltip over a tapped stop; it goes with the stop's details overlay. */
	private DeparturesTooltip departuresTooltip;
	/**
	 * The speedometer's service records the ride only while it is bound, so the binding outlives
	 * the overlay when the user keeps the recording on closing it.
	 */
	private boolean isSpeedometerServiceBound = false;
	private final ServiceConnection speedometerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The speedometer and its service talk through broadcasts; the binding keeps it recording.
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	/**
	 * The map tiles along saved routes are kept by CycleTileService. It is bound when a route is
	 * first saved or deleted, after the map layer's grid has been read from its config file; tile
	 * work asked for meanwhile waits in pendingTileWork.
	 */
	private CycleTileService tileService;
	private MapConfiguration tileMapConfig;
	private boolean isTileServiceRequested = false;
	private boolean isTileServiceBound = false;
	private final ArrayList<Runnable> pendingTileWork = new ArrayList<Runnable>();
	/** The trip details that show the progress of the tile work they asked for. */
	private CycleTileManager.CycleTileManagerListener tileProgressListener;
	private final ServiceConnection tileConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Only the service's own binder can take tile work; a binding that hands none (as a
			// test's may) leaves the work waiting.
			if (!(binder instanceof CycleTileService.LocalBinder))
				return;
			tileService = ((CycleTileService.LocalBinder) binder).getService();
			tileService.setMapConfig(tileMapConfig);
			for (Runnable work : pendingTileWork)
				work.run();
			pendingTileWork.clear();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			tileService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cycle_planner_activity);
		mapView = (MapView) findViewById(R.id.map_view);
		mapView.setCenter(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, 40000);
		overlayContainer = (ViewGroup) findViewById(R.id.overlay_container);
		layersButton = findViewById(R.id.layers_button);
		layersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMapSettings();
			}
		});
		poiCategories.add(new POICategory(getString(R.string.poi_category_stops), CoordRequest.TYPE_ANY_STOP));
		poiCategories.add(new POICategory(getString(R.string.poi_category_pois), CoordRequest.TYPE_ANY_POI));
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mapTouchX = event.getX();
				mapTouchY = event.getY();
				// The map itself turns the touch into a tap.
				return false;
			}
		});
		mapView.setOnMapTapListener(new MapView.OnMapTapListener() {
			@Override
			public void onMapTapped(double x, double y) {
				showPlaceAt(x, y);
			}
		});

		try {
			GlobalDataManager.getInstance().saveGlobalValue("Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// InfoPage then shows that the version is unknown.
		}

		// The routing panel reads the categories in its constructor.
		ArrayList<TripCategoryMetaData> categories = initTripCategories();
		for (final TripCategoryMetaData category : categories) {
			// The routing settings go into each trip request; the companion's settings share their
			// store but are no trip parameters.
			category.setGeneralPrefs(ProfileManager.getInstance().getCurrentEfaPrefs());
			category.addBlackListParameterKeys("prefs_key_hermes_update_interval", "prefs_key_hermes_automatic_warning_enabled", "prefs_key_hermes_automatic_keepscreenonoption_enabled");
			// A long press on a route type that has settings opens them.
			if (category.getTripCategorySettings() != null && !category.getTripCategorySettings().isEmpty()) {
				category.getCheckBox().setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						showOverlay(new CategorySettingsOverlay(CyclePlannerActivity.this, category));
						return true;
					}
				});
			}
		}
		GlobalDataManager.getInstance().saveGlobalValue("TripCategories", categories);
		showOverlay(new RoutingPanelView(this));

		// My trips and the trip details read these lists when they are shown.
		persistentTripManager = PersistentTripManager.create(this, null, this);
		persistentTripManager.initAsync();
		persistentGpxTrackManager = new PersistentGpxTrackManager(this);

		// Locate me, trips from the current position, the speedometer and the companion need the
		// position, and the companion shows a notification: the user is asked once for both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS }, 1);

		// The message of the day shows once per start, not again when the screen is recreated.
		String messageOfTheDayUrl = CyclePlannerConfig.getInstance().MessageOfTheDay_URL;
		if (messageOfTheDayUrl != null && savedInstanceState == null) {
			startActivity(new Intent(this, MessageOfTheDayActivity.class).putExtra(MessageOfTheDayActivity.MESSAGE_OF_THE_DAY_URL, messageOfTheDayUrl));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A trip imported from a GPX file is shown once, like a trip picked from a list.
		Trip importedTrip = (Trip) GlobalDataManager.getInstance().getGlobalValue("IMPORTED_TRIP");
		if (importedTrip != null) {
			GlobalDataManager.getInstance().removeGlobalValue("IMPORTED_TRIP");
			showTripDetails(importedTrip, null);
		}
	}

	/** The route types that the routing panel offers. */
	protected abstract ArrayList<TripCategoryMetaData> initTripCategories();

	/**
	 * Puts an overlay on top of the stack and brings it to the front. The companion's bar goes at
	 * the bottom of the screen and leaves the overlay below it (the elevation profile) in view.
	 */
	protected void showOverlay(OverlayView overlay) {
		boolean bar = overlay instanceof HERMESSettingsOverlay;
		if (!overlays.isEmpty() && !bar) {
			OverlayView top = overlays.get(overlays.size() - 1);
			top.onGoingInBackground();
			top.setVisibility(View.GONE);
		}
		overlay.setOverlayListener(this);
		overlays.add(overlay);
		overlayContainer.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, overlay.getLayoutParams() != null ? overlay.getLayoutParams().height : FrameLayout.LayoutParams.MATCH_PARENT, bar ? Gravity.BOTTOM : Gravity.TOP));
		overlay.onComingToFront();
		setTitle(overlay.getLabel());
	}

	/** The top overlay of the stack. */
	protected OverlayView getTopOverlay() {
		return overlays.get(overlays.size() - 1);
	}

	@Override
	public void onCloseOverlay(final OverlayView overlay) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The root overlay stays.
				int index = overlays.indexOf(overlay);
				if (index <= 0)
					return;
				boolean wasTop = index == overlays.size() - 1;
				if (wasTop)
					overlay.onGoingInBackground();
				overlays.remove(index);
				overlayContainer.removeView(overlay);
				if (overlay instanceof OdvDetailsOverlay)
					removeDeparturesTooltip();
				// Closing the speedometer asks whether its service goes on recording the ride.
				if (overlay instanceof SpeedometerOverlay)
					new CloseSpeedometerOverlayDialog(CyclePlannerActivity.this, CyclePlannerActivity.this).show();
				if (wasTop) {
					OverlayView top = getTopOverlay();
					top.setVisibility(View.VISIBLE);
					top.onComingToFront();
					setTitle(top.getLabel());
				}
			}
		});
	}

	@Override
	public void onOverlayStateChanged(OverlayView overlay) {
		overlay.requestLayout();
	}

	/**
	 * Overlays and managers may call this from any thread and with no overlay, so every command is
	 * handled on the UI thread.
	 */
	@Override
	public void onCommandTriggered(final OverlayView overlay, final Command command) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleCommand(overlay, command);
			}
		});
	}

	protected void handleCommand(OverlayView overlay, Command command) {
		String name = command.getName();
		if ("RESET_MAP".equals(name)) {
			mapView.clear();
			removeDeparturesTooltip();
		} else if ("CHANGE_ORIGIN".equals(name)) {
			startActivity(new Intent(this, OdvInputActivity.class).putExtra("type", "origin"));
		} else if ("CHANGE_DESTINATION".equals(name)) {
			startActivity(new Intent(this, OdvInputActivity.class).putExtra("type", "destination"));
		} else if ("CHANGE_VIA".equals(name)) {
			startActivity(new Intent(this, OdvInputActivity.class).putExtra("type", "via"));
		} else if ("SHOW_DATE_TIME_DIALOG".equals(name)) {
			showDateTimeDialog();
		} else if ("SHOW_ADVANCED_ROUTING_SETTINGS".equals(name)) {
			showOverlay(new RoutingSettingsOverlay(this));
		} else if ("ROUTE_FROM_ODV".equals(name) || "ROUTE_TO_ODV".equals(name) || "ROUTE_VIA_ODV".equals(name)) {
			String key = "ROUTE_FROM_ODV".equals(name) ? "Origin" : "ROUTE_TO_ODV".equals(name) ? "Destination" : "Via";
			GlobalDataManager.getInstance().saveGlobalValue(key, command.getParameter("ODV"));
			// The routing panel below shows the place when it comes to the front again.
			onCloseOverlay(overlay);
		} else if ("SEARCH_TRIPS".equals(name)) {
			// The panel sends the search whatever its fields hold; the trip list needs both places.
			if (GlobalDataManager.getInstance().getGlobalValue("Origin") == null || GlobalDataManager.getInstance().getGlobalValue("Destination") == null) {
				Toast.makeText(this, R.string.search_needs_origin_and_destination, Toast.LENGTH_SHORT).show();
				return;
			}
			GlobalDataManager.getInstance().saveGlobalValue("SelectedTripCategories", command.getParameter("TRIP_CATEGORY_LIST"));
			showOverlay(new TripOverviewView(this));
		} else if ("TRIP_SELECTED".equals(name)) {
			selectTrip((Trip) command.getParameter("TRIP"), (TripView.TripViewIndivilualizationBuilder) command.getParameter("TRIP_INDIVIDUALIZER"));
		} else if ("TRIP_EVENT_SELECTED".equals(name)) {
			GlobalDataManager.getInstance().saveGlobalValue("SelectedTripEvent", command.getParameter("TRIP_EVENT"));
			showOverlay(new TripEventDetailsOverlay(this));
		} else if ("SHOW_TRIP_ON_MAP".equals(name)) {
			drawTrip((Trip) command.getParameter("TRIP"));
			showOverlay(ElevationProfileBuilder.createElevationOverlayView(this, (ElevationData) command.getParameter("ELEVATION_DATA")));
			// The companion's bar goes on top of the profile: a trip shown on the map is the one
			// ridden. Back leads to the profile.
			if (AppConfig.getInstance().HERMES_Support_Enabled)
				showOverlay(new HERMESSettingsOverlay(this, (Trip) command.getParameter("TRIP")));
		} else if ("ELEVATION_PROFILE_CLICKED".equals(name)) {
			// Drawn anew so that only the last point tapped on the profile stays marked.
			drawTrip((Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip"));
			Odv odv = (Odv) command.getParameter("ODV");
			mapView.addMarker(odv.getCoordX(), odv.getCoordY(), Color.RED);
		} else if ("HIDE_ELEVATION_PROFILE_OVERLAY".equals(name)) {
			onCloseOverlay(overlay);
		} else if ("SEND_FEEDBACK".equals(name)) {
			sendFeedback((Trip) command.getParameter("TRIP"));
		} else if ("SAVE_TRIP".equals(name)) {
			// The save time also names the trip's files. THEMED_ROUTE false lists the trip as a
			// plain one.
			long now = System.currentTimeMillis();
			PersistentTrip persistentTrip = new PersistentTrip();
			persistentTrip.setId(Long.toString(now));
			persistentTrip.setTrip((Trip) command.getParameter("TRIP"));
			// setElevationData copies into the trip's attributes, so the trip comes first.
			persistentTrip.setElevationData((ElevationData) command.getParameter("ELEVATION_DATA"));
			TripMetaData metaData = new TripMetaData();
			metaData.set("DATETIME_SAVED", now);
			metaData.set("THEMED_ROUTE", false);
			// Saved trips are kept with the map along them.
			metaData.set("TILES_SAVED", true);
			persistentTrip.setMetaData(metaData);
			if (persistentTripManager.saveCustomTripLocally(persistentTrip, persistentTrip.getId())) {
				if (overlay instanceof TripDetailsOverlay) {
					((TripDetailsOverlay) overlay).setAlreadyPersistent(true);
					// With its trip loaded, the overlay only refreshes its button and offline flag here.
					overlay.onComingToFront();
				}
				downloadTiles(persistentTrip, overlay);
			}
		} else if ("DELETE_TRIP".equals(name)) {
			Trip trip = (Trip) command.getParameter("TRIP");
			PersistentTrip persistentTrip = findThemedRoute(trip);
			boolean deleted;
			if (persistentTrip != null) {
				// A themed route stays in its list; only its map goes.
				setTilesSaved(persistentTrip, false);
				deleted = true;
			} else {
				persistentTrip = persistentTripManager.getPersistentTrip(trip);
				deleted = persistentTrip != null && persistentTripManager.deleteCustomTripLocally(persistentTrip.getId());
			}
			if (deleted) {
				if (overlay instanceof TripDetailsOverlay) {
					((TripDetailsOverlay) overlay).setAlreadyPersistent(false);
					overlay.onComingToFront();
				}
				deleteTiles(persistentTrip, overlay);
			}
		} else if ("SAVE_THEMED_ROUTE".equals(name)) {
			saveThemedRoute((Trip) command.getParameter("TRIP"), overlay);
		} else if ("LOAD_PERSISTENT_TRIP".equals(name)) {
			PersistentTrip persistentTrip = (PersistentTrip) command.getParameter("TRIP");
			showTripDetails(persistentTrip.getTrip(), persistentTrip.getElevationData());
		} else if ("SAVE_GPX_TRACK".equals(name)) {
			PersistentGpxTrack track = (PersistentGpxTrack) command.getParameter("PERSISTENT_GPX_TRACK");
			persistentGpxTrackManager.saveGpxTrackLocally(track);
			if (Boolean.TRUE.equals(command.getParameter("SAVE_MAP_TILES")))
				downloadTiles(track, null);
		} else if ("LOAD_PERSISTENT_GPX_TRACK".equals(name)) {
			// The details overlay reads its track from here when it is built.
			GlobalDataManager.getInstance().saveGlobalValue("SelectedPersistentGpxTrack", command.getParameter("PERSISTENT_GPX_TRACK"));
			showOverlay(new PersistentGpxTrackDetailsOverlay(this));
		} else if ("DELETE_GPX_TRACK".equals(name)) {
			// Back to My trips, which lists afresh, without the track on the map.
			PersistentGpxTrack track = (PersistentGpxTrack) command.getParameter("PERSISTENT_GPX_TRACK");
			if (persistentGpxTrackManager.deleteGpxTrackLocally(track)) {
				onCloseOverlay(overlay);
				mapView.clear();
				deleteTiles(track, null);
			}
		} else if ("SHOW_GPX_TRACK_ON_MAP".equals(name)) {
			mapView.clear();
			drawRoute(((GPXTrack) command.getParameter("GPX_TRACK")).toRoute(AppConfig.getInstance().Map_Name).getPoints(), getResources().getColor(R.color.brand));
		} else if ("SHOW_TICKETLIST".equals(name)) {
			// Trip details send the trip, trip event details the event; the list reads them when it
			// comes to the front.
			TicketListOverlay ticketList = new TicketListOverlay(this);
			if (command.getParameter("TRIP") != null)
				ticketList.setTrip((Trip) command.getParameter("TRIP"));
			else
				ticketList.setTripEvent((TripEvent) command.getParameter("TRIP_EVENT"));
			showOverlay(ticketList);
		} else if ("PURCHASE_TICKET".equals(name)) {
			// The ticket shop's answer is shown in a dialog over this screen.
			TicketingManager.getInstance().purchaseTicket(this, (Ticket) command.getParameter("TICKET"));
		} else if ("SHOW_BOOK_VEHICLE_VIEW".equals(name)) {
			showOverlay(new VehicleBookingOverlay(this, (Odv) command.getParameter("ODV")));
		} else if ("SHOW_BOOK_VEHICLE_LOGINVIEW".equals(name)) {
			showOverlay(new VehicleBookingLoginOverlay(this, (String) command.getParameter("TYPE")));
		} else if ("SHOW_BOOK_VEHICLE_CONFIRMATIONVIEW".equals(name)) {
			showOverlay(new VehicleBookingConfirmationOverlay(this, (VehicleBookingData) command.getParameter("BOOKING_DATA")));
		} else if ("SHOW_BOOK_VEHICLE_COMPLETEDVIEW".equals(name) || "SHOW_BOOK_VEHICLE_COMPLETEDVIEW_FROM_TRIP".equals(name)) {
			closeVehicleBooking("SHOW_BOOK_VEHICLE_COMPLETEDVIEW_FROM_TRIP".equals(name));
		} else if ("ACTIVATE_HERMES".equals(name)) {
			// The warning distance is fixed: a trip event is announced 100 m before it.
			turnHermesOn((Long) command.getParameter("HERMES_UPDATERATE"), 100, (Boolean) command.getParameter("HERMES_WARNING_ENABLED"), (Trip) command.getParameter("TRIP"));
		} else if ("DEACTIVATE_HERMES".equals(name)) {
			turnHermesOff();
		} else if ("SHARE_TRIP".equals(name)) {
			shareTrip((Trip) command.getParameter("TRIP"));
		} else if ("SHARE_GPX".equals(name)) {
			// There is one GPX provider; the system chooser that it opens picks the app.
			ShareableGpxProvider provider = new CyclePlannerSharingManager(this).getSharableGPXTrackProviders().get(0);
			ArrayList<PersistentGpxTrack> tracks = new ArrayList<PersistentGpxTrack>();
			tracks.add((PersistentGpxTrack) command.getParameter("PERSISTENT_GPX_TRACK"));
			provider.setGpxTracks(tracks);
			provider.share();
		} else if ("SHOW_HELP".equals(name)) {
			showHelp((String) command.getParameter("HELP_PAGE"));
		} else if ("LOAD_TOUR".equals(name)) {
			// The details overlay reads its tour from here when it is built.
			GlobalDataManager.getInstance().saveGlobalValue("SelectedTour", command.getParameter("TOUR"));
			showOverlay(new TourDetailsOverlay(this));
		} else if ("DOWNLOAD_AND_SHARE_GPX_TRACK".equals(name)) {
			shareTour((Tour) command.getParameter("TOUR"));
		}
	}

	/**
	 * Shares the track of a tour as a GPX file, named after the tour, through the app that the
	 * user picks. The file is written first, since the tour portal's track is only in memory.
	 */
	private void shareTour(Tour tour) {
		File folder = new File(getExternalFilesDir(null), TOURS_FOLDER + "/" + tour.getId());
		folder.mkdirs();
		GPX gpx = new GPX();
		gpx.addTrack(tour.getGpxTrack());
		if (!new GPXFileWriter().writeToFile(gpx, new File(folder, tour.getId() + ".gpx")))
			return;
		// As a saved track is shared, from the tours' folder.
		ShareableGpxProvider provider = new CyclePlannerSharingManager(this).getSharableGPXTrackProviders().get(0);
		provider.setGpxTracks(Collections.singletonList(new PersistentGpxTrack(tour.getGpxTrack(), tour.getId())));
		provider.share(TOURS_FOLDER);
	}

	/**
	 * The layers button: the map types the app has tiles for (the street map, and satellite and
	 * hybrid where the config names their tiles) and the kinds of places the map can show.
	 */
	protected void showMapSettings() {
		tiledLayers = new ArrayList<TiledLayer>();
		tiledLayers.add(new TiledLayer("map"));
		if (AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl != null)
			tiledLayers.add(new TiledLayer("sat"));
		if (AppConfig.getInstance().Map_Hybrid_Layer1_BaseUrl != null)
			tiledLayers.add(new TiledLayer("hyb"));
		new MapSettingsDialog(this, this, tiledLayers, poiCategories).show();
	}

	@Override
	public TiledLayer getCurrentTiledLayer() {
		for (TiledLayer layer : tiledLayers)
			if (layer.getMapType().equals(mapView.getMapType()))
				return layer;
		return tiledLayers.get(0);
	}

	@Override
	public void switchMapType(int position) {
		mapView.setMapType(tiledLayers.get(position).getMapType());
	}

	/**
	 * Shows the places of each visible kind that lie in the map's view, as the routing server
	 * finds them, and hides the others.
	 */
	@Override
	public void onOdvTypeSelectionChanged() {
		for (final POICategory category : poiCategories) {
			if (!category.isVisible()) {
				mapView.setPois(category.getName(), null, null);
				continue;
			}
			Odv center = new Odv(AppConfig.getInstance().Map_Name);
			center.setCoords(mapView.getCenterX(), mapView.getCenterY());
			CoordRequest request = new CoordRequest(center, (int) (mapView.getSpan() / 2), new IHttpListener() {
				@Override
				public void onResponseReceived(HttpRequest sender) {
					final ArrayList<Odv> found = ((CoordRequest) sender).getFoundMatches();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The kind may have been switched off meanwhile.
							if (!category.isVisible())
								return;
							double[] xs = new double[found.size()];
							double[] ys = new double[found.size()];
							for (int i = 0; i < found.size(); i++) {
								xs[i] = found.get(i).getCoordX();
								ys[i] = found.get(i).getCoordY();
							}
							mapView.setPois(category.getName(), xs, ys);
						}
					});
				}

				@Override
				public void onAborted(HttpRequest sender) {
				}

				@Override
				public void onContentUpdate(HttpRequest sender) {
				}
			}, this);
			request.addFilter(category.getOdvType());
			request.start();
		}
	}

	/**
	 * A finished booking closes the vehicle and confirmation overlays, uncovering the place or
	 * trip it was booked from. A trip's details then show that the vehicle is booked; the flag is
	 * set before they come to the front, since they read it there.
	 */
	private void closeVehicleBooking(boolean fromTrip) {
		for (OverlayView overlay : new ArrayList<OverlayView>(overlays)) {
			if (overlay instanceof VehicleBookingOverlay || overlay instanceof VehicleBookingConfirmationOverlay)
				onCloseOverlay(overlay);
			else if (fromTrip && overlay instanceof TripDetailsOverlay)
				((TripDetailsOverlay) overlay).bookedVehicle = true;
		}
	}
	/**
	 * Lets the user choose how to share the trip: by e-mail always, by SMS and WhatsApp as the
	 * app's config and the installed apps allow. The chosen provider starts its app with the
	 * trip's text.
	 */
	private void shareTrip(Trip trip) {
		final ArrayList<ShareableTripProvider> providers = new CyclePlannerSharingManager(this).getSharableTripProviders();
		final ArrayList<Trip> trips = new ArrayList<Trip>();
		trips.add(trip);
		String[] labels = new String[providers.size()];
		for (int i = 0; i < labels.length; i++) {
			ShareableContentProviderType type = providers.get(i).getType();
			labels[i] = getString(type == ShareableContentProviderType.ShareTripSMS ? R.string.share_trip_sms
					: type == ShareableContentProviderType.ShareTripWhatsApp ? R.string.share_trip_whatsapp : R.string.share_trip_email);
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.share_trip_chooser_title)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						providers.get(which).setTrips(trips);
						providers.get(which).share();
					}
				})
				.show();
	}
	/**
	 * Opens the details of a trip from the trip list. The elevation profile is fetched meanwhile:
	 * the details overlay reads it from "SelectedTripElevationProfile" only when the trip is saved
	 * or shown on the map.
	 */
	private void selectTrip(final Trip trip, TripView.TripViewIndivilualizationBuilder individualizer) {
		GlobalDataManager data = GlobalDataManager.getInstance();
		data.saveGlobalValue("SelectedTrip", trip);
		data.saveGlobalValue("SelectedTripIndividualizer", individualizer);
		// The profile of the trip shown before must not go with this one.
		data.removeGlobalValue("SelectedTripElevationProfile");
		// The trip list tags each trip with its category, whose key is that of its EfaConfig.
		ElevationProfileBuilder.requestElevationProfile(trip, AppConfig.getInstance().EfaConfigs.get(trip.getTag()), new ElevationProfileBuilder.ElevationProfileListener() {
			@Override
			public void onElevationDataLoaded(final ElevationData elevationData) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An answer for a trip left meanwhile is dropped.
						if (GlobalDataManager.getInstance().getGlobalValue("SelectedTrip") != trip)
							return;
						GlobalDataManager.getInstance().saveGlobalValue("SelectedTripElevationProfile", elevationData);
						// A profile overlay shown for the trip before its profile came gets it now.
						for (OverlayView shown : overlays) {
							if (shown instanceof ElevationProfileOverlay) {
								ElevationProfileBuilder.fillElevationOverlayView(CyclePlannerActivity.this, (ElevationProfileOverlay) shown, elevationData);
								((ElevationProfileOverlay) shown).showElevationData();
							}
						}
					}
				});
			}

			@Override
			public void onElevationDataError(int errorCode) {
				// The profile overlay then shows that there is no profile.
			}
		}, this);

		TripDetailsOverlay details = new TripDetailsOverlay(this);
		details.setDescriptionBuilder(itTripIndiv);
		details.setAlreadyPersistent(persistentTripManager.isTripPersisted(trip));
		showOverlay(details);
	}

	/** Draws the trip alone on the map, one line per leg: cycling green, the rest blue. */
	private void drawTrip(Trip trip) {
		mapView.clear();
		for (PartialTrip partialTrip : trip.getPartialTrips())
			drawRoute(partialTrip.getRoute().getPoints(), partialTrip.getMot() == 107 ? Color.rgb(46, 125, 50) : Color.rgb(21, 101, 192));
	}

	private void drawRoute(List<RoutePoint> points, int color) {
		double[] xs = new double[points.size()];
		double[] ys = new double[points.size()];
		for (int i = 0; i < points.size(); i++) {
			xs[i] = points.get(i).x;
			ys[i] = points.get(i).y;
		}
		mapView.addLine(xs, ys, color);
	}

	/** A mail to the support address with the trip as its text, through the system chooser. */
	private void sendFeedback(Trip trip) {
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("text/html");
		mail.putExtra(Intent.EXTRA_EMAIL, new String[] { AppConfig.getInstance().Feedback_SupportEmail });
		mail.putExtra(Intent.EXTRA_SUBJECT, AppConfig.getInstance().Feedback_SupportEmail_Header);
		mail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(trip.toHTML(this, true)));
		startActivity(Intent.createChooser(mail, getString(R.string.tripdetails_send_feedback)));
	}
	/**
	 * Opens the details of a trip that was not searched for: a saved one or one read from a GPX
	 * file. Its save button offers delete when the trip is stored.
	 */
	private void showTripDetails(Trip trip, ElevationData elevationData) {
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTripIndividualizer", itTripIndiv);
		// Saving takes the profile from here, so one of an earlier trip must not stay.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTripElevationProfile", elevationData);
		TripDetailsOverlay details = new TripDetailsOverlay(this);
		PersistentTrip themedRoute = findThemedRoute(trip);
		if (themedRoute != null) {
			// A themed route is stored anyway: its button keeps its map offline, or lets it go.
			details.setThemedRoute(true);
			details.setAlreadyPersistent(Boolean.TRUE.equals(themedRoute.getMetaData().get("TILES_SAVED")));
		} else {
			details.setAlreadyPersistent(persistentTripManager.isTripPersisted(trip));
		}
		showOverlay(details);
	}

	/** The stored themed route of a trip shown, or null for any other trip. */
	private PersistentTrip findThemedRoute(Trip trip) {
		for (PersistentTrip route : persistentTripManager.getPredefinedTrips(PersistentTripManager.PersistentTripSorting.BY_NAME)) {
			if (route.getTrip() == trip)
				return route;
		}
		return null;
	}

	/**
	 * Keeps a themed route's map offline. The trip manager asks for this too, at start and after
	 * it loaded a changed route, for the routes kept before; their tiles that are there already
	 * are only linked again.
	 */
	private void saveThemedRoute(Trip trip, OverlayView overlay) {
		PersistentTrip route = findThemedRoute(trip);
		if (route == null)
			return;
		if (!Boolean.TRUE.equals(route.getMetaData().get("TILES_SAVED")))
			setTilesSaved(route, true);
		if (overlay instanceof TripDetailsOverlay) {
			((TripDetailsOverlay) overlay).setAlreadyPersistent(true);
			overlay.onComingToFront();
		}
		downloadTiles(route, overlay);
	}

	/**
	 * Marks whether a themed route's map is kept, in its stored copy too. Storing fetches the
	 * route's thumbnail again, so it runs off the UI thread.
	 */
	private void setTilesSaved(final PersistentTrip route, boolean saved) {
		route.getMetaData().set("TILES_SAVED", saved);
		new Thread() {
			@Override
			public void run() {
				persistentTripManager.savePredefinedTripLocally(route, route.getId());
			}
		}.start();
	}

	/**
	 * Keeps the map tiles along a route offline. Trip details that asked for it show the progress
	 * on their save button.
	 */
	private void downloadTiles(final PersistentCycleRoute route, final OverlayView overlay) {
		withTileService(new Runnable() {
			@Override
			public void run() {
				showTileProgressIn(overlay);
				tileService.enqueueDownload(route, false);
			}
		});
	}

	/** Lets the map tiles along a route go; those that other routes keep stay. */
	private void deleteTiles(final PersistentCycleRoute route, final OverlayView overlay) {
		withTileService(new Runnable() {
			@Override
			public void run() {
				showTileProgressIn(overlay);
				tileService.enqueueDelete(route);
			}
		});
	}

	/** Only the trip details shown last hear of the tile work. */
	private void showTileProgressIn(OverlayView overlay) {
		if (!(overlay instanceof CycleTileManager.CycleTileManagerListener) || overlay == tileProgressListener)
			return;
		if (tileProgressListener != null)
			tileService.removeListener(tileProgressListener);
		tileProgressListener = (CycleTileManager.CycleTileManagerListener) overlay;
		tileService.addListener(tileProgressListener);
	}

	/**
	 * Runs tile work on the tile service. The first work reads the map layer's config and binds
	 * the service; when the config can't be had, the work waiting is dropped and the next tries
	 * again.
	 */
	private void withTileService(Runnable work) {
		if (tileService != null) {
			work.run();
			return;
		}
		pendingTileWork.add(work);
		if (isTileServiceRequested)
			return;
		isTileServiceRequested = true;
		HttpRequest.request(AppConfig.getInstance().Map_Layer1_ConfigFile, new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest sender) {
				MapConfiguration config = null;
				try {
					config = MapConfiguration.fromConfigFile(new String(HttpRequest.readStreamToArray(sender.getInputStream()), StandardCharsets.UTF_8));
				} catch (Exception e) {
					MDVLogger.e("CyclePlannerActivity", "The map layer's config can't be read", e);
				}
				onTileConfigLoaded(config);
			}

			@Override
			public void onAborted(HttpRequest sender) {
				onTileConfigLoaded(null);
			}

			@Override
			public void onContentUpdate(HttpRequest sender) {
			}
		});
	}

	private void onTileConfigLoaded(final MapConfiguration config) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (config == null) {
					pendingTileWork.clear();
					isTileServiceRequested = false;
					return;
				}
				tileMapConfig = config;
				isTileServiceBound = bindService(new Intent(CyclePlannerActivity.this, CycleTileService.class), tileConnection, Context.BIND_AUTO_CREATE);
			}
		});
	}

	/**
	 * Shows the speedometer and binds the service that records the ride. A recording kept on when
	 * the speedometer was last closed is still bound and goes on.
	 */
	protected void showSpeedometer() {
		showOverlay(new SpeedometerOverlay(this));
		if (!isSpeedometerServiceBound)
			isSpeedometerServiceBound = bindService(new Intent(this, SpeedometerService.class), speedometerConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The close dialog's "no": the ride is not recorded any more.
	 */
	@Override
	public void stopSpeedometerService() {
		if (isSpeedometerServiceBound) {
			unbindService(speedometerConnection);
			isSpeedometerServiceBound = false;
		}
	}

	/**
	 * The routing panel reads the places chosen in OdvInputActivity when it comes to the front,
	 * so the top overlay is brought to the front again when the user returns from there.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		getTopOverlay().onComingToFront();
	}

	/**
	 * Lets the user choose the date and time of the trip and whether it is the departure or the
	 * arrival time, as globals "DateTime" (ms) and "DepartureOrArrivalTime" ("dep" or "arr").
	 */
	protected void showDateTimeDialog() {
		final View view = getLayoutInflater().inflate(R.layout.dialog_date_time, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		final RadioButton arrival = (RadioButton) view.findViewById(R.id.arrival_radio);
		// Without a stored choice the trip starts now, as the routing panel shows it.
		Calendar shown = Calendar.getInstance();
		if (GlobalDataManager.getInstance().hasGlobalValue("DateTime"))
			shown.setTimeInMillis((Long) GlobalDataManager.getInstance().getGlobalValue("DateTime"));
		datePicker.updateDate(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
		timePicker.setIs24HourView(true);
		// The Integer forms, since the app still runs on API levels before setHour.
		timePicker.setCurrentHour(shown.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(shown.get(Calendar.MINUTE));
		arrival.setChecked("arr".equals(GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime")));
		new AlertDialog.Builder(this)
				.setView(view)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar chosen = Calendar.getInstance();
						chosen.clear();
						chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
						GlobalDataManager.getInstance().saveGlobalValue("DateTime", chosen.getTimeInMillis());
						GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", arrival.isChecked() ? "arr" : "dep");
						// The routing panel writes the date button's text when it comes to the front.
						getTopOverlay().onComingToFront();
					}
				})
				.show();
	}

	/**
	 * Asks the routing server what lies at a tapped point of the map, stops and places of
	 * interest first, and shows the nearest in an OdvDetailsOverlay; where nothing is near, the
	 * point itself.
	 */
	protected void showPlaceAt(double x, double y) {
		final Odv point = new Odv(AppConfig.getInstance().Map_Name);
		point.setType("coord");
		point.setName(getString(R.string.point_on_map));
		point.setCoords(x, y);
		CoordRequest request = new CoordRequest(point, MAP_TAP_RADIUS, new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest sender) {
				ArrayList<Odv> found = ((CoordRequest) sender).getFoundMatches();
				final Odv place = found.isEmpty() ? point : found.get(0);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showOdvDetails(place);
					}
				});
			}

			@Override
			public void onAborted(HttpRequest sender) {
			}

			@Override
			public void onContentUpdate(HttpRequest sender) {
			}
		}, this);
		request.addFilter(CoordRequest.TYPE_ANY_STOP);
		request.addFilter(CoordRequest.TYPE_ANY_POI);
		request.addFilter(CoordRequest.TYPE_STREET);
		request.start();
	}

	/**
	 * A second tap while a place is shown shows the new place in the same overlay. A stop also
	 * gets the departures tooltip at the tapped point.
	 */
	private void showOdvDetails(Odv odv) {
		removeDeparturesTooltip();
		if ("stop".equals(odv.getType()) || "any_stop".equals(odv.getType())) {
			departuresTooltip = AppConfig.getInstance().Map_TooltipFactory.createDeparturesTooltip(this, (int) mapTouchX, (int) mapTouchY, odv.getIcon());
			// Over the map, under the overlays.
			ViewGroup mapParent = (ViewGroup) mapView.getParent();
			mapParent.addView(departuresTooltip, mapParent.indexOfChild(mapView) + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		if (getTopOverlay() instanceof OdvDetailsOverlay) {
			((OdvDetailsOverlay) getTopOverlay()).setOdv(odv);
		} else {
			OdvDetailsOverlay details = new OdvDetailsOverlay(this);
			showOverlay(details);
			details.setOdv(odv);
		}
	}

	private void removeDeparturesTooltip() {
		if (departuresTooltip != null) {
			((ViewGroup) departuresTooltip.getParent()).removeView(departuresTooltip);
			departuresTooltip = null;
		}
	}

	@Override
	protected void onDestroy() {
		if (isTileServiceBound)
			unbindService(tileConnection);
		// A bound connection must not outlive its activity.
		turnHermesOff();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (overlays.size() > 1)
			onCloseOverlay(getTopOverlay());
		else
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_my_trips, Menu.NONE, R.string.my_trips_menu);
		menu.add(Menu.NONE, R.id.menu_themed_routes, Menu.NONE, R.string.themed_routes_menu);
		menu.add(Menu.NONE, R.id.menu_speedometer, Menu.NONE, R.string.speedometer_menu);
		menu.add(Menu.NONE, R.id.menu_help, Menu.NONE, R.string.menu_help);
		menu.add(Menu.NONE, R.id.menu_info, Menu.NONE, R.string.menu_info);
		if (AppConfig.getInstance().HERMES_Support_Enabled) {
			menu.add(Menu.NONE, R.id.menu_companion_mode, Menu.NONE, R.string.companion_mode);
			menu.add(Menu.NONE, R.id.menu_companion_log, Menu.NONE, R.string.companion_send_log);
		}
		// Only apps with a privacy page set ShowPrivacyMenuItem (and Privacy_URL).
		if (CyclePlannerConfig.getInstance().ShowPrivacyMenuItem)
			menu.add(Menu.NONE, R.id.menu_privacy, Menu.NONE, R.string.menu_privacy);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_my_trips) {
			MyTripsListOverlay myTrips = new MyTripsListOverlay(this);
			myTrips.setPersistentTripManager(persistentTripManager);
			myTrips.setPersistentGpxTrackManager(persistentGpxTrackManager);
			myTrips.setDescriptionBuilder(itTripIndiv);
			showOverlay(myTrips);
		} else if (id == R.id.menu_themed_routes) {
			AllTripsListOverlay themedRoutes = new AllTripsListOverlay(this);
			themedRoutes.setPersistentTripManager(persistentTripManager);
			showOverlay(themedRoutes);
		} else if (id == R.id.menu_speedometer) {
			showSpeedometer();
		} else if (id == R.id.menu_help) {
			showHelp(null);
		} else if (id == R.id.menu_info) {
			startActivity(new Intent(this, InfoPage.class).setData(Uri.parse(INFO_PAGE_URL)));
		} else if (id == R.id.menu_companion_mode) {
			// Stops a running companion; otherwise offers it for the trip chosen last.
			Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			if (isHermesRunning())
				turnHermesOff();
			else if (trip != null)
				new HERMESSettingDialog(this).show(this, null, trip);
		} else if (id == R.id.menu_companion_log) {
			// It uploads the companion's log as it opens.
			startActivity(new Intent(this, HermesActivity.class));
		} else if (id == R.id.menu_privacy) {
			startActivity(new Intent(this, PrivacyPage.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Shows a bundled help page in the help overlay: the one an overlay names in SHOW_HELP's
	 * HELP_PAGE (help_<name in lower case>.html), or the general help for null.
	 */
	protected void showHelp(String page) {
		InformationOverlay overlay = new InformationOverlay(this);
		overlay.setUrl(HELP_PAGE_URL + (page == null ? "" : "_" + page.toLowerCase(Locale.ROOT)) + ".html");
		showOverlay(overlay);
	}

	/** Called by the map when the levels of a building change; the plain map has none. */
	public void onAvailableLevelsUpdated(View view, ArrayList<Integer> levels) {
	}

	public boolean isHermesRunning() {
		return isHermesServiceRunning;
	}

	/**
	 * Starts the ride companion on the trip: CycleHermesService measures the position every
	 * updateRate ms (0: at every fix) against the trip's route and, with warnings on, speaks each
	 * trip event when the rider is warningDistance metres before it. Called again while it runs, it
	 * goes on with the new settings and trip.
	 */
	public void turnHermesOn(long updateRate, int warningDistance, boolean warningEnabled, Trip trip) {
		if (hermesService != null) {
			hermesService.startRouteWatch(updateRate, warningDistance, warningEnabled, trip);
		} else if (!isHermesServiceRunning) {
			// A trip may be too big for an intent; the service takes it from here.
			GlobalDataManager.getInstance().saveGlobalValue(HERMESService.TRIP_KEY, trip);
			Intent intent = new Intent(this, CycleHermesService.class)
					.putExtra(HERMESService.EXTRA_UPDATE_RATE, updateRate)
					.putExtra(HERMESService.EXTRA_WARNING_DISTANCE, warningDistance)
					.putExtra(HERMESService.EXTRA_WARNING_ENABLED, warningEnabled);
			bindService(intent, hermesConnection, BIND_AUTO_CREATE);
		}
		isHermesServiceRunning = true;
	}

	/** Stops the ride companion; its notification goes with the service. */
	protected void turnHermesOff() {
		if (!isHermesServiceRunning)
			return;
		// An unbind does not call onServiceDisconnected, so the service is let go here.
		if (hermesService != null)
			removeHermesListener(hermesService);
		unbindService(hermesConnection);
		hermesService = null;
		isHermesServiceRunning = false;
		GlobalDataManager.getInstance().removeGlobalValue(HERMESService.TRIP_KEY);
	}

	protected void addHermesListener(HermesListener listener) {
		// The companion's events come from the bound service.
		if (hermesService != null)
			hermesService.addHermesListener(listener);
	}

	protected void removeHermesListener(HermesListener listener) {
		if (hermesService != null)
			hermesService.removeHermesListener(listener);
	}
}
