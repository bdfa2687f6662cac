package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.ui.views.ResourceBasedView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One step of a trip in the trip details: time, icon, the stretch ridden from there and what to
 * do ("for 300 m" / "turn into Main Street"), the line taken, and icons for chosen event
 * attributes. Major events are the trip's stops and changes; their child rows (turn
 * instructions) are shown smaller and indented. After filling itself it lets the app's
 * AppConfig.TripEventView_Customizer adjust the row.
 * <p>
 * The details overlay builds these views on a worker thread, so nothing here may need a looper.
 */
public class TripEventView extends ResourceBasedView {

	private final DecimalFormat kilometerFormat = new DecimalFormat("#0.0");

	private TripEvent tripEvent;
	private final List<String> propertiesToShowIconsFor = new ArrayList<String>();
	private boolean isMajorEvent = true;
	private Bitmap actionIcon = null;

	private ImageView actionIconView;
	private TextView date;
	private TextView distance;
	private TextView actionName;
	private TextView lineName;
	private ViewGroup propertyIcons;

	public TripEventView(Context context) {
		super(context);
		init(R.layout.trip_event_view);
	}

	public TripEventView(Context context, int layoutResId) {
		super(context);
		init(layoutResId);
	}

	/**
	 * One major view per event of the trip, with the icons for AppConfig's
	 * TripEvents_ShowIconsForProperties. Child events are left to the caller.
	 */
	public static ArrayList<TripEventView> generateFromTrip(Context context, Trip trip) {
		ArrayList<TripEventView> views = new ArrayList<TripEventView>();
		for (TripEvent event : TripEvent.generateFromTrip(trip, false)) {
			TripEventView view = new TripEventView(context);
			if (AppConfig.getInstance().TripEvents_ShowIconsForProperties != null) {
				for (String property : AppConfig.getInstance().TripEvents_ShowIconsForProperties) {
					view.getPropertiesToShowIconsFor().add(property);
				}
			}
			view.setTripEvent(event);
			views.add(view);
		}
		return views;
	}

	@Override
	protected void init(int layoutResId) {
		super.init(layoutResId);

		actionIconView = (ImageView) findView(R.id.trip_event_action_icon);
		date = (TextView) findView(R.id.trip_event_date);
		distance = (TextView) findView(R.id.trip_event_distance);
		actionName = (TextView) findView(R.id.trip_event_action_name);
		lineName = (TextView) findView(R.id.trip_event_line);
		propertyIcons = (ViewGroup) findView(R.id.trip_event_property_icons);
	}

	public TripEvent getTripEvent() {
		return tripEvent;
	}

	public void setTripEvent(TripEvent tripEvent) {
		this.tripEvent = tripEvent;
		refreshView();
	}

	/**
	 * Attribute keys whose value gets an icon "&lt;key&gt;_&lt;value&gt;" on the next
	 * setTripEvent.
	 */
	public List<String> getPropertiesToShowIconsFor() {
		return propertiesToShowIconsFor;
	}

	/**
	 * Child rows (false) are indented and drawn in plain type under their major row.
	 */
	public void setIsMajorEvent(boolean isMajorEvent) {
		this.isMajorEvent = isMajorEvent;
		if (actionName != null) {
			actionName.setTypeface(null, isMajorEvent ? Typeface.BOLD : Typeface.NORMAL);
		}
		int indent = isMajorEvent ? 0 : Math.round(24 * getResources().getDisplayMetrics().density);
		setPadding(indent, getPaddingTop(), getPaddingRight(), getPaddingBottom());
	}

	/**
	 * Replaces the mot icon, for example by a turn direction; kept when the event is set again.
	 */
	public void setActionIcon(Bitmap actionIcon) {
		this.actionIcon = actionIcon;
		if (actionIconView != null) {
			actionIconView.setImageBitmap(actionIcon);
		}
	}

	public TextView getActionName() {
		return actionName;
	}

	public TextView getDistance() {
		return distance;
	}

	/**
	 * The layouts have no realtime line (events carry no realtime data), hence null.
	 */
	public View getRealtimeText() {
		return null;
	}

	public View getRealtimeIcon() {
		return null;
	}

	public View getDate() {
		return date;
	}

	@Override
	protected void refreshView() {
		if (tripEvent == null) {
			return;
		}

		if (actionIconView != null) {
			Bitmap icon = actionIcon;
			if (icon == null) {
				icon = ImageHelper.getBitmap(getContext(), "mot" + tripEvent.getMot());
			}
			actionIconView.setImageBitmap(icon);
		}

		if (date != null) {
			// -1 marks an event without its own time, such as a turn on the way.
			if (tripEvent.getTime() != -1) {
				date.setText(DateTimeHelper.getTimeString(tripEvent.getPlannedTime(), null));
				date.setVisibility(View.VISIBLE);
			} else {
				date.setText("");
				date.setVisibility(View.GONE);
			}
		}

		if (distance != null) {
			distance.setText(distanceText(tripEvent.getDistance()));
		}

		if (actionName != null) {
			actionName.setText(actionText());
			actionName.setTypeface(null, isMajorEvent ? Typeface.BOLD : Typeface.NORMAL);
		}

		if (lineName != null) {
			String line = tripEvent.getDisplayLineName();
			if (line != null && line.length() > 0) {
				if (tripEvent.getTowardsText() != null && tripEvent.getTowardsText().length() > 0) {
					line += " " + tripEvent.getTowardsText();
				}
				lineName.setText(line);
				lineName.setVisibility(View.VISIBLE);
			} else {
				lineName.setText("");
				lineName.setVisibility(View.GONE);
			}
		}

		if (propertyIcons != null) {
			propertyIcons.removeAllViews();
			for (String property : propertiesToShowIconsFor) {
				String value = tripEvent.getAttributes().get(property);
				if (value == null) {
					continue;
				}
				Bitmap bitmap = ImageHelper.getBitmap(getContext(), (property + "_" + value).toLowerCase());
				if (bitmap != null) {
					ImageView iconView = new ImageView(getContext());
					iconView.setImageBitmap(bitmap);
					propertyIcons.addView(iconView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
		}

		TripEventViewCustomizer customizer = AppConfig.getInstance().TripEventView_Customizer;
		if (customizer != null) {
			// One customizer serves every row, and rows are built on worker threads.
			synchronized (customizer) {
				customizer.tripEventView = this;
				customizer.tripEvent = tripEvent;
				customizer.refreshView();
			}
		}
	}

	/**
	 * Empty for no distance (0 or -1), so that the action starts the sentence.
	 */
	private String distanceText(int metres) {
		if (metres <= 0) {
			return "";
		}
		if (metres < 1000) {
			return getResources().getString(R.string.trip_event_distance_m, metres);
		}
		return getResources().getString(R.string.trip_event_distance_km, kilometerFormat.format(metres / 1000.0));
	}

	/**
	 * The action in lower case, as it continues the distance ("for 300 m" "turn into ..."); the
	 * app's customizer capitalises whichever comes first. The place follows, except when boarding,
	 * where the line names the vehicle.
	 */
	private String actionText() {
		String text = "";
		if (tripEvent.getAction() != null) {
			text = I18n.getTripAction(tripEvent.getAction()).toLowerCase();
		}
		if (tripEvent.getLocation() != null && tripEvent.getLocation().getFullName() != null && tripEvent.getAction() != TripEvent.Action.ENTER_VEHICLE) {
			text = text.length() > 0 ? text + " " + tripEvent.getLocation().getFullName() : tripEvent.getLocation().getFullName();
		}
		return text;
	}
}
