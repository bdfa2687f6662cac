/*
 * Shows a route's elevation profile as a pull-down overlay with three states (minimized, profile
 * image, statistics table), which clicks on the drag area step through in that order before asking
 * the overlay listener to hide it. Callers feed it data through addElevationData,
 * setElevationImage and setElevationAxis. The show and hide methods post their view changes to run
 * later but update the static currentState at once, so getCurrentState reports the new state
 * before the views change. A tap released on the profile image is mapped to a distance along the
 * selected trip and sent on as an ELEVATION_PROFILE_CLICKED command carrying that route point's
 * coordinates.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.text.DecimalFormat;

public class ElevationProfileOverlay extends OverlayView implements View.OnClickListener, View.OnTouchListener {

	public static final String STATE_MINIMIZED = "MINIMIZED";
	public static final String STATE_ELEVATIONPROFILE = "ELEVATIONPROFILE";
	public static final String STATE_ELEVATIONDATA = "ELEVATIONDATA";

	/**
	 * Static, so all instances share one state; each constructor's init ends in
	 * showElevationProfile, which resets it for every instance.
	 */
	public static String currentState = STATE_MINIMIZED;

	private TextView elevationImageInfoView;
	private LinearLayout elevationDataContainer;
	private TableLayout elevationDataTable;
	private TextView elevationDataInfoView;

	private TextView totalLength;
	private TextView minHeight;
	private TextView maxHeight;
	private TextView originHeight;
	private TextView destinationHeight;
	private TextView totalIncline;
	private TextView totalDecline;
	private TextView maxDecline;
	private TextView maxIncline;
	private TextView totalUpward;
	private TextView totalDownward;

	private ImageView dragImage;

	private LinearLayout dragArea;

	private LinearLayout pleaseWaitGroup;

	private RelativeLayout elevationScrollerContainer;

	private RelativeLayout elevationScrollerFrame;

	/**
	 * Set by addElevationData; while null, showElevationData shows the info text instead of the
	 * table. onTouch reads its length to scale touches.
	 */
	private ElevationData elevationData;

	private ElevationProfileInteractionListener listener = null;

	public ElevationProfileOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.elevation_profile_overlay);
	}

	public ElevationProfileOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.elevation_profile_overlay);
	}

	public ElevationProfileOverlay(Context context) {
		super(context);
		init(R.layout.elevation_profile_overlay);
	}

	public ElevationProfileOverlay(Context context, int layout) {
		super(context);
		init(layout);
	}

	/**
	 * Only stores the data; the table is filled when showElevationData next runs, so a caller
	 * already in the data state must show it again to see new values.
	 */
	public void addElevationData(ElevationData elData, int requestId) {
		this.elevationData = elData;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();
	}

	@Override
	public String getCurrentState() {
		return currentState;
	}

	@Override
	public String getLabel() {
		return this.getContext().getString(R.string.overlay_elevation);
	}

	public ElevationProfileInteractionListener getListener() {
		return listener;
	}

	/**
	 * Does not change currentState itself; it only sends HIDE_ELEVATION_PROFILE_OVERLAY to the
	 * overlay listener, leaving removal to whoever handles that command.
	 */
	public void hideAll() {
		Command command = new Command("HIDE_ELEVATION_PROFILE_OVERLAY");
		this.getOverlayListener().onCommandTriggered(this, command);
	}

	protected void hideElevationData() {
		UI.post(new Runnable() {

			@Override
			public void run() {
				elevationDataContainer.setVisibility(View.GONE);
				dragImage.setImageResource(R.drawable.elevation_up);
			}
		});

		// Assigned right after posting, so the state changes before the posted Runnable hides the
		// container.
		currentState = STATE_ELEVATIONPROFILE;
	}

	public void hidePleaseWait() {
		UI.post(new Runnable() {

			@Override
			public void run() {
				pleaseWaitGroup.setVisibility(View.GONE);
			}
		});
	}

	private void init(int layout) {

		// The overlay fills the parent's width but is only as tall as its content, so its height
		// changes as the profile and data sections are shown or hidden.
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added as a child, so every findViewById below
		// searches inside this inflated layout.
		View elevationProfileOverlay = layoutInflater.inflate(layout, null);
		this.addView(elevationProfileOverlay);

		elevationScrollerContainer = (RelativeLayout) this.findViewById(R.id.elevation_scroller_container);
		elevationImageInfoView = (TextView) elevationScrollerContainer.findViewById(R.id.elevation_image_infoview);
		elevationScrollerFrame = (RelativeLayout) this.findViewById(R.id.elevation_scroller_frame);

		pleaseWaitGroup = (LinearLayout) this.findViewById(R.id.please_wait_group);

		elevationDataContainer = (LinearLayout) this.findViewById(R.id.elevation_data_container);
		elevationDataTable = (TableLayout) elevationDataContainer.findViewById(R.id.elevation_data_table);
		elevationDataInfoView = (TextView) this.findViewById(R.id.elevation_data_infoview);

		totalLength = (TextView) this.findViewById(R.id.length);
		minHeight = (TextView) this.findViewById(R.id.minHeight);
		maxHeight = (TextView) this.findViewById(R.id.maxHeight);
		originHeight = (TextView) this.findViewById(R.id.originHeight);
		destinationHeight = (TextView) this.findViewById(R.id.destinationHeight);
		totalIncline = (TextView) this.findViewById(R.id.totalIncline);
		totalDecline = (TextView) this.findViewById(R.id.totalDecline);
		maxDecline = (TextView) this.findViewById(R.id.maxDecline);
		maxIncline = (TextView) this.findViewById(R.id.maxIncline);
		totalUpward = (TextView) this.findViewById(R.id.totalUpward);
		totalDownward = (TextView) this.findViewById(R.id.totalDownward);

		dragArea = (LinearLayout) this.findViewById(R.id.drag_area);
		dragArea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Minimized goes to profile, profile goes to data, and data asks the listener to
				// hide the overlay; the checks read currentState before any posted view change has
				// run.
				if (currentState.equals(STATE_ELEVATIONDATA))
					hideAll();
				else if (currentState.equals(STATE_ELEVATIONPROFILE))
					showElevationData();
				else if (currentState.equals(STATE_MINIMIZED))
					showElevationProfile();

				// Reported after the switch, so the listener sees the new value through
				// getCurrentState.
				if (getOverlayListener() != null)
					getOverlayListener().onOverlayStateChanged(ElevationProfileOverlay.this);
			}
		});

		dragImage = (ImageView) this.findViewById(R.id.drag_image);

		// With no image added yet, the posted run also calls showElevationData, so a fresh overlay
		// ends up in ELEVATIONDATA.
		showElevationProfile();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consuming ACTION_DOWN keeps the rest of the gesture coming to this listener; ACTION_MOVE
		// returns false, so only the release triggers a jump.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (v instanceof ImageView) {
				ImageView imageView = (ImageView) v;

				// relative position of the touch along the profile image
				double multiplier = event.getX() / imageView.getWidth();

				// For example, a release at x = 150 on a 300 px wide image of a 12000 m route
				// gives a multiplier of 0.5 and a length of 6000 m.
				double length = elevationData.getLength();
				length *= multiplier;

				// The trip comes from the global value SelectedTrip, not from elevationData, so
				// both must describe the same route for the point to match the image.
				Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
				RoutePoint position = trip.findRoutePointFromLength(length);
				Odv odv = new Odv();
				odv.setCoords(position.x, position.y);

				Command command = new Command("ELEVATION_PROFILE_CLICKED");
				command.setParameter("ODV", odv);
				this.getOverlayListener().onCommandTriggered(this, command);
			}
			// Every ACTION_UP is consumed, even on views that are not ImageViews.
			return true;
		}
		return false;
	}

	/**
	 * Adds the axis bitmap to the scroller frame as a new ImageView on each call; unlike the
	 * profile image, it gets no touch listener.
	 */
	public void setElevationAxis(final Context context, final Bitmap imgBitmap, int requestId) {
		UI.post(new Runnable() {
			@Override
			public void run() {
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				imageView.setImageBitmap(imgBitmap);
				elevationScrollerFrame.addView(imageView);
				ElevationProfileOverlay.this.postInvalidate();
			}
		});
	}

	public void setElevationImage(final Context context, final Bitmap imgBitmap, int requestId) {
		UI.post(new Runnable() {
			@Override
			public void run() {
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				imageView.setImageBitmap(imgBitmap);
				imageView.setOnTouchListener(ElevationProfileOverlay.this);
				// Index 0 puts the image first among the container's children, so later siblings
				// such as the info text draw over it; showElevationProfile counts it as an
				// available image.
				elevationScrollerContainer.addView(imageView, 0);
				ElevationProfileOverlay.this.postInvalidate();

				// If the table is already open, showing the profile hides the no-image text.
				// Showing the data again then restores ELEVATIONDATA, because showElevationProfile
				// had set ELEVATIONPROFILE.
				if (currentState.equals(STATE_ELEVATIONDATA)) {
					showElevationProfile();
					showElevationData();
				}
			}
		});
	}

	public void setListener(ElevationProfileInteractionListener listener) {
		this.listener = listener;
	}

	public void showElevationData() {
		UI.post(new Runnable() {

			@Override
			public void run() {

				if (elevationData != null) {
					elevationDataInfoView.setVisibility(View.GONE);
					elevationDataTable.setVisibility(View.VISIBLE);

					// Length is in metres: 12345 m times 0.001 is 12.345, which the "#0.0" pattern
					// formats as "12.3 km".
					DecimalFormat df = new DecimalFormat("#0.0");
					String length = df.format(elevationData.getLength() * 0.001) + " km";

					totalLength.setText(length);

					// Heights are cast to int, truncating toward zero, so 412.9 shows as "412 m".
					minHeight.setText((int) elevationData.getMinHeightMeters() + " m");
					maxHeight.setText((int) elevationData.getMaxHeightMeters() + " m");
					originHeight.setText((int) elevationData.getOrigHeightMeter() + " m");
					destinationHeight.setText((int) elevationData.getDestHeightMeter() + " m");
					totalDownward.setText((int) elevationData.getTotalDownwardMeters() + " m");
					totalUpward.setText((int) elevationData.getTotalUpwardMeters() + " m");

					// When both totals truncate to zero, for example 0.7 and 0.4, the whole row is
					// hidden instead of showing "0 m".
					if ((int) elevationData.getTotalInclineMeter() != 0 || (int) elevationData.getTotalDeclineMeters() != 0) {
						totalIncline.setText((int) elevationData.getTotalInclineMeter() + " m");
						totalDecline.setText((int) elevationData.getTotalDeclineMeters() + " m");
					} else {
						TableRow totalInclineDeclineRow = (TableRow) findViewById(R.id.totalInclineDeclineRow);
						totalInclineDeclineRow.setVisibility(View.GONE);
					}

					// Percentages are appended as returned, with no cast or rounding.
					maxIncline.setText(elevationData.getMaxInclinePercent() + "%");
					maxDecline.setText(elevationData.getMaxDeclinePercent() + "%");
				} else {
					elevationDataInfoView.setVisibility(View.VISIBLE);
					elevationDataTable.setVisibility(View.GONE);
				}

				elevationDataContainer.setVisibility(View.VISIBLE);
				dragImage.setImageResource(R.drawable.elevation_down);
			}
		});

		// Set before the posted Runnable runs, so the next drag click sees the data state and
		// calls hideAll.
		currentState = STATE_ELEVATIONDATA;
	}

	protected void showElevationProfile() {
		UI.post(new Runnable() {

			@Override
			public void run() {
				// Any ImageView child of the scroller container counts as a loaded profile;
				// setElevationImage adds these at index 0.
				boolean imageAvailable = false;
				for (int i = 0; i < elevationScrollerContainer.getChildCount(); i++) {
					if (elevationScrollerContainer.getChildAt(i) instanceof ImageView)
						imageAvailable = true;
				}

				if (imageAvailable)
					elevationImageInfoView.setVisibility(View.GONE);
				else
					elevationImageInfoView.setVisibility(View.VISIBLE);

				elevationScrollerFrame.setVisibility(View.VISIBLE);
				dragImage.setImageResource(R.drawable.elevation_up);

				// Without a profile image the data section opens too, which moves currentState on
				// to ELEVATIONDATA after the assignment below has set ELEVATIONPROFILE.
				if (!imageAvailable) {
					showElevationData();
				}
			}
		});

		currentState = STATE_ELEVATIONPROFILE;
	}

	public void showError(int requestId) {
	}

	public void showPleaseWait() {
		UI.post(new Runnable() {

			@Override
			public void run() {
				pleaseWaitGroup.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Callback for a tap on the profile with the matching location, held through setListener and
	 * getListener.
	 */
	public interface ElevationProfileInteractionListener {
		void onElevationProfileClicked(ElevationProfileOverlay overlay, Odv odv);
	}
}
