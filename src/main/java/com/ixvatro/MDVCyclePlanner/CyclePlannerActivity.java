package com.ixvatro.MDVCyclePlanner;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixvatro.MDVCyclePlanner.hermes.CycleHermesService;
import com.ixvatro.MDVCyclePlanner.ui.InformationOverlay;
import com.ixvatro.MDVCyclePlanner.ui.RoutingPanelView;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cycle_planner_activity);
		mapView = (MapView) findViewById(R.id.map_view);
		mapView.setCenter(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, 40000);
		overlayContainer = (ViewGroup) findViewById(R.id.overlay_container);
		layersButton = findViewById(R.id.layers_button);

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
		} else if ("SHOW_HELP".equals(name)) {
			showHelp((String) command.getParameter("HELP_PAGE"));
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
