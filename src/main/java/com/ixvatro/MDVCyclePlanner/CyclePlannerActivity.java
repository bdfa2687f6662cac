package com.ixvatro.MDVCyclePlanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.ixvatro.MDVCyclePlanner.hermes.CycleHermesService;
import com.ixvatro.MDVCyclePlanner.ui.InformationOverlay;
import com.ixvatro.MDVCyclePlanner.ui.OdvDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.RoutingPanelView;
import com.ixvatro.MDVCyclePlanner.ui.RoutingSettingsOverlay;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.tooltip.DeparturesTooltip;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import map.MapView;

/**
 * Main screen of the cycle planner: the map with a stack of overlays on top of it, the routing
 * panel at its root. The overlays ask this activity for everything they can't do themselves
 * through commands, and it keeps the global values they read.
 */
public abstract class CyclePlannerActivity extends Activity implements OverlayActionListener {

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

	protected MapView mapView;
	private ViewGroup overlayContainer;
	/** The overlay stack, top last. */
	private final ArrayList<OverlayView> overlays = new ArrayList<OverlayView>();
	private final ArrayList<HermesListener> hermesListeners = new ArrayList<HermesListener>();
	/** How far around a tap on the map places are looked for, in map units (metres). */
	private static final int MAP_TAP_RADIUS = 300;
	/** Where the last touch of the map was, in the map view's pixels, to anchor a tooltip there. */
	private float mapTouchX, mapTouchY;
	/** The tooltip over a tapped stop; it goes with the stop's details overlay. */
	private DeparturesTooltip departuresTooltip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cycle_planner_activity);
		mapView = (MapView) findViewById(R.id.map_view);
		mapView.setCenter(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, 40000);
		overlayContainer = (ViewGroup) findViewById(R.id.overlay_container);
		layersButton = findViewById(R.id.layers_button);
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
		GlobalDataManager.getInstance().saveGlobalValue("TripCategories", initTripCategories());
		showOverlay(new RoutingPanelView(this));

		// The message of the day shows once per start, not again when the screen is recreated.
		String messageOfTheDayUrl = CyclePlannerConfig.getInstance().MessageOfTheDay_URL;
		if (messageOfTheDayUrl != null && savedInstanceState == null) {
			startActivity(new Intent(this, MessageOfTheDayActivity.class).putExtra(MessageOfTheDayActivity.MESSAGE_OF_THE_DAY_URL, messageOfTheDayUrl));
		}
	}

	/** The route types that the routing panel offers. */
	protected abstract ArrayList<TripCategoryMetaData> initTripCategories();

	/** Puts an overlay on top of the stack and brings it to the front. */
	protected void showOverlay(OverlayView overlay) {
		if (!overlays.isEmpty()) {
			OverlayView top = overlays.get(overlays.size() - 1);
			top.onGoingInBackground();
			top.setVisibility(View.GONE);
		}
		overlay.setOverlayListener(this);
		overlays.add(overlay);
		overlayContainer.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, overlay.getLayoutParams() != null ? overlay.getLayoutParams().height : FrameLayout.LayoutParams.MATCH_PARENT));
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
		} else if ("SHOW_HELP".equals(name)) {
			showHelp((String) command.getParameter("HELP_PAGE"));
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
	public void onBackPressed() {
		if (overlays.size() > 1)
			onCloseOverlay(getTopOverlay());
		else
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_help, Menu.NONE, R.string.menu_help);
		menu.add(Menu.NONE, R.id.menu_info, Menu.NONE, R.string.menu_info);
		// Only apps with a privacy page set ShowPrivacyMenuItem (and Privacy_URL).
		if (CyclePlannerConfig.getInstance().ShowPrivacyMenuItem)
			menu.add(Menu.NONE, R.id.menu_privacy, Menu.NONE, R.string.menu_privacy);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_help) {
			showHelp(null);
		} else if (id == R.id.menu_info) {
			startActivity(new Intent(this, InfoPage.class).setData(Uri.parse(INFO_PAGE_URL)));
		} else if (id == R.id.menu_privacy) {
			startActivity(new Intent(this, PrivacyPage.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Shows a bundled help page in the help overlay: the one an overlay names in SHOW_HELP's
	 * HELP_PAGE ("RoutingDifficulty" is help_routingdifficulty.html), or the general help for null.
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

	protected void addHermesListener(HermesListener listener) {
		hermesListeners.add(listener);
	}

	protected void removeHermesListener(HermesListener listener) {
		hermesListeners.remove(listener);
	}
}
