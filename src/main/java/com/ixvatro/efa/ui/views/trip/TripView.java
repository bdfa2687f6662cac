package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ResourceBasedView;

import java.util.Calendar;
import java.util.Map;

/**
 * One trip as a row of a trip list or as the summary on top of the trip details: departure and
 * arrival time, duration, date, one chip per leg (mot icon and line), the ticket line and an
 * optional description. After filling itself it lets the app's AppConfig.TripView_Customizer
 * adjust the row.
 * <p>
 * Trip lists build their rows on the trip request's callback thread, so nothing here may need a
 * looper.
 */
public class TripView extends ResourceBasedView {

	/**
	 * Chips cut longer line texts to this many characters, so that a row of chips stays short.
	 * Apps with long line names lift it.
	 */
	public static int MAX_MOT_DESCRIPTION_LENGTH = 12;

	/**
	 * Hides the date line, which lists of saved trips show elsewhere. With
	 * showDateIfTripIsNotToday the date still shows for a trip that is not today.
	 */
	public boolean hideDate = false;
	public boolean showDateIfTripIsNotToday = false;

	private Trip trip;
	private TripViewIndivilualizationBuilder descriptionBuilder;

	private TextView tripTimes;
	private TextView tripDuration;
	private TextView tripDate;
	private ViewGroup lineList;
	private TextView ticketInfo;
	private TextView tripDescription;

	/**
	 * Fills the description line of a trip row from the row's trip, by calling setDescription on
	 * the view it gets, which is a TripView or an ITTripView. Trip categories hold one and pass
	 * their attributes (for example the car type) to it.
	 */
	public interface TripViewIndivilualizationBuilder {

		/**
		 * Attributes the builder reads while filling descriptions, or null when it reads none.
		 * The map must be mutable: trip categories put their preferences into it.
		 */
		Map<String, String> getIndividualizationAttributes();

		void setTripDescription(View tripView);
	}

	public TripView(Context context) {
		super(context);
		init(R.layout.trip_view);
	}

	public TripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.trip_view);
	}

	@Override
	protected void init(int layoutResId) {
		super.init(layoutResId);

		tripTimes = (TextView) findView(R.id.trip_times);
		tripDuration = (TextView) findView(R.id.trip_duration);
		tripDate = (TextView) findView(R.id.trip_date);
		lineList = (ViewGroup) findView(R.id.trip_line_list);
		ticketInfo = (TextView) findView(R.id.trip_ticket_info);
		tripDescription = (TextView) findView(R.id.trip_description);

		// Callers hide and empty the line list without checking for null.
		if (lineList == null) {
			lineList = new LinearLayout(getContext());
		}
	}

	public Trip getTrip() {
		return trip;
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
		refreshView();
	}

	/**
	 * The row of leg chips. Saved-trip rows move its children into their own list.
	 */
	public ViewGroup getLineList() {
		return lineList;
	}

	/**
	 * Takes effect with the next setTrip.
	 */
	public void setDescriptionBuilder(TripViewIndivilualizationBuilder descriptionBuilder) {
		this.descriptionBuilder = descriptionBuilder;
	}

	/**
	 * The text is HTML (builders break lines with &lt;br&gt;). Null or empty text hides the line.
	 */
	public void setDescription(String description) {
		if (tripDescription == null) {
			return;
		}
		if (description != null && description.length() != 0) {
			tripDescription.setText(Html.fromHtml(description));
			tripDescription.setVisibility(View.VISIBLE);
		} else {
			tripDescription.setVisibility(View.GONE);
		}
	}

	@Override
	protected void refreshView() {
		if (trip == null) {
			return;
		}
		AppConfig config = AppConfig.getInstance();
		long departure = trip.getRealtimeDepartureStamp();
		long arrival = trip.getRealtimeArrivalStamp();

		if (tripTimes != null) {
			tripTimes.setText(DateTimeHelper.getTimeString(departure, null) + " - " + DateTimeHelper.getTimeString(arrival, null));
		}

		if (tripDuration != null) {
			String duration = DateTimeHelper.getDurationString(arrival - departure, false);
			if (config.TripView_ShowDurationParenthesis) {
				duration = "(" + duration + ")";
			}
			tripDuration.setText(duration);
		}

		if (tripDate != null) {
			boolean showDate = !hideDate || (showDateIfTripIsNotToday && !isToday(departure));
			tripDate.setVisibility(showDate ? View.VISIBLE : View.GONE);
			if (showDate) {
				tripDate.setText(DateTimeHelper.getDateString(departure, null));
			}
		}

		fillLineList();

		if (ticketInfo != null && config.Trips_Customizer != null) {
			config.Trips_Customizer.refreshTicketInfo(ticketInfo, trip);
		}

		if (tripDescription != null && descriptionBuilder != null) {
			descriptionBuilder.setTripDescription(this);
		}

		TripViewCustomizer customizer = config.TripView_Customizer;
		if (customizer != null) {
			// One customizer serves every row, and rows of several categories are built on their
			// own request threads at the same time.
			synchronized (customizer) {
				customizer.setTripView(this);
				customizer.refreshView();
			}
		}
	}

	/**
	 * One chip per leg: the mot icon and the line name, or the mot's name for legs without a line
	 * (walking, cycling).
	 */
	private void fillLineList() {
		lineList.removeAllViews();
		for (PartialTrip partialTrip : trip.getPartialTrips()) {
			String text = partialTrip.getLine().getName();
			if (text == null || text.length() == 0) {
				text = I18n.getMot(partialTrip.getMot());
			}
			if (text.length() > MAX_MOT_DESCRIPTION_LENGTH) {
				text = text.substring(0, MAX_MOT_DESCRIPTION_LENGTH);
			}

			TextView chip = new TextView(getContext());
			chip.setText(text);
			chip.setPadding(0, 0, dp(8), 0);
			chip.setCompoundDrawablePadding(dp(2));
			Bitmap icon = ImageHelper.getMotIcon(getContext(), partialTrip.getMot());
			if (icon != null) {
				chip.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), icon), null, null, null);
			}
			lineList.addView(chip);
		}
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private static boolean isToday(long stamp) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(stamp);
		Calendar today = Calendar.getInstance();
		return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	}
}
