package com.ixvatro.common.ui.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.Map;

/**
 * Base of the panels that the main screen stacks over the map. The host creates an overlay, sets
 * its listener, pushes it and calls onComingToFront; it calls onGoingInBackground when another
 * overlay covers it or it is popped. An overlay never removes itself: it asks the host through
 * the listener's onCloseOverlay and reports everything else as commands.
 * <p>
 * Subclasses inflate their own layout right after the constructor, so the constructors here add
 * no children.
 */
public abstract class OverlayView extends FrameLayout {

	/**
	 * Bound to the main looper, because overlays post to it from HTTP and worker threads and may be
	 * built on a thread that has no looper of its own.
	 */
	protected Handler UI = new Handler(Looper.getMainLooper());

	private OverlayActionListener overlayListener = null;

	/**
	 * Only touched inside runnables posted to UI, so show and hide run in the order they were
	 * called, from whatever thread.
	 */
	private ProgressDialog progressDialog = null;

	public OverlayView(Context context) {
		super(context);
	}

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OverlayActionListener getOverlayListener() {
		return overlayListener;
	}

	public void setOverlayListener(OverlayActionListener overlayListener) {
		this.overlayListener = overlayListener;
	}

	/**
	 * The title the host shows for this overlay.
	 */
	public abstract String getLabel();

	/**
	 * Read by the host in onOverlayStateChanged to lay the overlay out again. Overlays that can be
	 * expanded or minimised answer with their own state names.
	 */
	public String getCurrentState() {
		return "DEFAULT";
	}

	/**
	 * Called by the host each time the overlay becomes the top one, including when it resurfaces
	 * after the overlay above it was closed.
	 */
	public void onComingToFront() {
	}

	/**
	 * Called by the host when another overlay covers this one or this one is removed.
	 */
	public void onGoingInBackground() {
	}

	/**
	 * Subclasses update their children first and then call this to have the result drawn. It may
	 * be called from any thread.
	 */
	public void refreshView() {
		postInvalidate();
	}

	public void showProgressDialog() {
		showProgressDialog(getContext().getString(R.string.please_wait_with_dots));
	}

	public void showProgressDialog(String message) {
		showProgressDialog(message, null);
	}

	/**
	 * Any dialog still open is closed first, so at most one is showing. With a cancel listener the
	 * user can cancel the running process from the dialog.
	 */
	public void showProgressDialog(final String message, final DialogInterface.OnCancelListener cancelListener) {
		UI.post(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
				progressDialog = new ProgressDialog(getContext());
				progressDialog.setMessage(message);
				if (cancelListener != null) {
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(cancelListener);
				}
				progressDialog.show();
			}
		});
	}

	/**
	 * Callers hide from HTTP callbacks and on every error path, often with no dialog showing.
	 */
	public void hideProgressDialog() {
		UI.post(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
			}
		});
	}

	private void dismissProgressDialog() {
		try {
			if (progressDialog != null) progressDialog.dismiss();
		} catch (Exception e) {
			// The activity's window may already be gone, and then dismiss throws; the dialog
			// went with it.
		}
		progressDialog = null;
	}

	/**
	 * Shows the keyboard for the focused child. It is posted because the host calls
	 * onComingToFront right after adding the overlay, before its window has the focus that
	 * showSoftInput needs.
	 */
	protected void openSoftKeyboard() {
		UI.post(new Runnable() {
			@Override
			public void run() {
				View focused = findFocus();
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(focused != null ? focused : OverlayView.this, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	protected void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	protected void setTrackSurfaceText(PartialTrip partialTrip, String attrKey, LinearLayout group, TextView text) {
		setAttributeText(partialTrip.getAttributes(), attrKey, group, text);
	}

	protected void setTrackSurfaceText(TripEvent tripEvent, String attrKey, LinearLayout group, TextView text) {
		setAttributeText(tripEvent.getAttributes(), attrKey, group, text);
	}

	protected void setBikeTrackStructureText(PartialTrip partialTrip, String attrKey, LinearLayout group, TextView text) {
		setAttributeText(partialTrip.getAttributes(), attrKey, group, text);
	}

	protected void setBikeTrackStructureText(TripEvent tripEvent, String attrKey, LinearLayout group, TextView text) {
		setAttributeText(tripEvent.getAttributes(), attrKey, group, text);
	}

	protected void setBikeRouteEnviromentText(PartialTrip partialTrip, String attrKey, LinearLayout group, TextView text) {
		setAttributeText(partialTrip.getAttributes(), attrKey, group, text);
	}

	protected void setBikeRouteEnviromentText(TripEvent tripEvent, String attrKey, LinearLayout group, TextView text) {
		setAttributeText(tripEvent.getAttributes(), attrKey, group, text);
	}

	/**
	 * The value is shown as the trip server sent it; the server is asked in the user's language.
	 * A route without the attribute hides the whole group, label included.
	 * The group may be null: TripEventDetailsOverlay checks only the text view.
	 */
	private void setAttributeText(Map<String, String> attributes, String attrKey, LinearLayout group, TextView text) {
		String value = attributes.get(attrKey);
		if (value != null && value.length() > 0) {
			text.setText(value);
			if (group != null) group.setVisibility(VISIBLE);
		} else if (group != null) {
			group.setVisibility(GONE);
		}
	}
}
