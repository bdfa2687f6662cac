/*
 * Overlay with a HERMES settings panel that the drag area opens and closes, tracked by
 * isMaximised, and a ride button that switches HERMES on or off through commands sent to the
 * overlay listener. The battery consumption choice is read from the preference
 * prefs_key_hermes_update_interval, kept in selectedBatteryConsumption and mirrored by two
 * mutually exclusive checkboxes. Starting saves the choice, the warning flag and the
 * keep-screen-on flag as preferences, then sends ACTIVATE_HERMES with the trip, an update rate in
 * milliseconds and the warning flag. Stopping sends DEACTIVATE_HERMES. The host context must be a
 * CyclePlannerActivity, which reports whether HERMES is running.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

public class HERMESSettingsOverlay extends OverlayView implements View.OnClickListener {

	public static final String STATE_MINIMIZED = "MINIMIZED";
	public static final String STATE_HERMESSETTINGS = "HERMESSETTINGS";

	private LinearLayout hermesSettingsContainer;

	private ImageView dragImage;

	private LinearLayout dragArea;

	private Button rideButton;

	/**
	 * Only set by the Trip constructor; with any other constructor, ACTIVATE_HERMES carries null.
	 */
	private Trip trip;

	private String selectedBatteryConsumption = null;
	/**
	 * Strings because they are saved as preference values; nothing in this class reassigns them,
	 * so activation always saves "true" for both.
	 */
	private String warningEnabled = "true";
	private String keepScreenOnEnabled = "true";

	/**
	 * Set synchronously by show and hide, so getCurrentState and the drag handler see the new
	 * state before the posted view change runs.
	 */
	private boolean isMaximised = false;

	public HERMESSettingsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.hermes_settings_overlay);
	}

	public HERMESSettingsOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.hermes_settings_overlay);
	}

	public HERMESSettingsOverlay(Context context) {
		super(context);
		init(R.layout.hermes_settings_overlay);
	}

	public HERMESSettingsOverlay(Context context, int layout) {
		super(context);
		init(layout);
	}

	public HERMESSettingsOverlay(Context context, Trip trip) {
		super(context);
		this.trip = trip;
		init(R.layout.hermes_settings_overlay);
	}

	@Override
	public String getCurrentState() {
		return isMaximised ? STATE_HERMESSETTINGS : STATE_MINIMIZED;
	}

	@Override
	public String getLabel() {
		return this.getContext().getString(R.string.overlay_hermes_settings);
	}

	public void hideHermesSettings() {
		UI.post(new Runnable() {

			@Override
			public void run() {
				hermesSettingsContainer.setVisibility(View.GONE);
				// The collapsed panel shows elevation_down, the reverse of how the elevation
				// overlay uses the same drawables.
				dragImage.setImageResource(R.drawable.elevation_down);
			}
		});

		isMaximised = false;
	}

	private void init(int layout) {

		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View hermesSettingsOverlay = layoutInflater.inflate(layout, null);
		this.addView(hermesSettingsOverlay);

		hermesSettingsContainer = (LinearLayout) this.findViewById(R.id.hermes_settings_container);

		TextView headerHint = (TextView) this.findViewById(R.id.dialog_options_header_hint);
		// The null check lets layouts without the hint view be inflated through the layout
		// constructor.
		if (headerHint != null) {
			CharSequence htmlText = Html.fromHtml("<b>" + getContext().getString(R.string.dialog_options_header_hint_caption) + "</b> "
					+ getContext().getString(R.string.dialog_hermes_settings_header_hint));
			headerHint.setText(htmlText);
		}

		final CheckedTextView average = (CheckedTextView) this.findViewById(R.id.dialog_hermes_settings_average_battery_consumption);
		final CheckedTextView high = (CheckedTextView) this.findViewById(R.id.dialog_hermes_settings_high_battery_consumption);

		average.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This lower-case value is what gets saved on activation; the comparisons below
				// ignore case.
				selectedBatteryConsumption = "average";
				average.setChecked(true);
				high.setChecked(false);
			}
		});

		high.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedBatteryConsumption = "high";
				average.setChecked(false);
				high.setChecked(true);
			}
		});

		// Defaults to "average"; a stored value other than average or high leaves both boxes
		// unchecked but is kept as the selection.
		selectedBatteryConsumption = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_hermes_update_interval", "average");
		if ("AVERAGE".equalsIgnoreCase(selectedBatteryConsumption)) {
			average.setChecked(true);
			high.setChecked(false);
		} else if ("HIGH".equalsIgnoreCase(selectedBatteryConsumption)) {
			average.setChecked(false);
			high.setChecked(true);
		}

		rideButton = (Button) hermesSettingsOverlay.findViewById(R.id.hermes_settings_overlay_ride_button);
		// The cast requires a CyclePlannerActivity context; the label is set from the running
		// state once here and then flipped on each ride click.
		if (((CyclePlannerActivity) this.getContext()).isHermesRunning())
			rideButton.setText(R.string.turn_off);
		else
			rideButton.setText(R.string.turn_on);
		rideButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Collapses the panel first, so after any ride click isMaximised is false.
				hideHermesSettings();
				if (((CyclePlannerActivity) HERMESSettingsOverlay.this.getContext()).isHermesRunning()) {
					rideButton.setText(R.string.turn_on);
					Command command = new Command("DEACTIVATE_HERMES");
					getOverlayListener().onCommandTriggered(HERMESSettingsOverlay.this, command);
				} else {
					// Preferences are written before the command is sent, so the handler of
					// ACTIVATE_HERMES can read the saved values.
					ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_automatic_warning_enabled", warningEnabled);
					ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_automatic_keepscreenonoption_enabled", keepScreenOnEnabled);
					ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_update_interval", selectedBatteryConsumption);

					// Rates are in milliseconds: LOW gives 15 * 60 * 1000 = 900000 and AVERAGE
					// gives 300000; HIGH and any unmatched value keep 0.
					long hermesUpdateRate = 0;

					if ("LOW".equalsIgnoreCase(selectedBatteryConsumption)) {
						hermesUpdateRate = 15 * 60 * 1000; // 15min
					} else if ("AVERAGE".equalsIgnoreCase(selectedBatteryConsumption)) {
						hermesUpdateRate = 5 * 60 * 1000; // 5min
					} else if ("HIGH".equalsIgnoreCase(selectedBatteryConsumption)) {
						hermesUpdateRate = 0; // 0: highest possible update rate
					}

					rideButton.setText(R.string.turn_off);

					Command command = new Command("ACTIVATE_HERMES");
					command.setParameter("TRIP", trip);
					command.setParameter("HERMES_UPDATERATE", hermesUpdateRate);
					// Sent as a boolean: "true" in any letter case gives true, anything else gives
					// false.
					command.setParameter("HERMES_WARNING_ENABLED", "TRUE".equalsIgnoreCase(warningEnabled));

					getOverlayListener().onCommandTriggered(HERMESSettingsOverlay.this, command);
				}
			}
		});

		dragArea = (LinearLayout) this.findViewById(R.id.drag_area);
		dragArea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMaximised)
					hideHermesSettings();
				else
					showHermesSettings();

				if (getOverlayListener() != null)
					getOverlayListener().onOverlayStateChanged(HERMESSettingsOverlay.this);
			}
		});

		// Assigned last, but only the posted show and hide Runnables use it, and those run only
		// after a drag click.
		dragImage = (ImageView) this.findViewById(R.id.drag_image);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();
	}

	protected void showHermesSettings() {
		UI.post(new Runnable() {

			@Override
			public void run() {
				hermesSettingsContainer.setVisibility(View.VISIBLE);
				dragImage.setImageResource(R.drawable.elevation_up);
			}
		});

		isMaximised = true;
	}

	public void showError(int requestId) {
	}
}
