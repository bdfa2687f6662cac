package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.util.TripCategoryMetaData;
import com.ixvatro.MDVCyclePlanner.util.settings.AbstractTripCategorySettings;
import com.ixvatro.common.ui.views.OverlayView;

/**
 * The settings of one route type, one panel per settings object of the category. The panels
 * write each change into the category's preferences at once, and the trip requests send them
 * from there; cancel puts back what the preferences held when the overlay opened, save keeps
 * them. The panels are built anew whenever the overlay comes to the front, so that they show
 * what an overlay opened from them (the car-sharing sign-in) has changed.
 */
public class CategorySettingsOverlay extends OverlayView {

	private final TripCategoryMetaData category;
	private LinearLayout content;

	public CategorySettingsOverlay(Context context, TripCategoryMetaData category) {
		super(context);
		this.category = category;
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		addView(LayoutInflater.from(context).inflate(R.layout.category_settings_overlay, null));
		content = (LinearLayout) findViewById(R.id.category_settings_content);

		for (AbstractTripCategorySettings settings : category.getTripCategorySettings())
			settings.shelvePreferences();

		((Button) findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (AbstractTripCategorySettings settings : CategorySettingsOverlay.this.category.getTripCategorySettings())
					settings.restoreShelvedPreferences();
				close();
			}
		});
		((Button) findViewById(R.id.submit_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (AbstractTripCategorySettings settings : CategorySettingsOverlay.this.category.getTripCategorySettings())
					settings.clearShelvedPreferences();
				close();
			}
		});
	}

	private void close() {
		if (getOverlayListener() != null)
			getOverlayListener().onCloseOverlay(this);
	}

	@Override
	public String getLabel() {
		return category.getLabel();
	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();
		content.removeAllViews();
		for (AbstractTripCategorySettings settings : category.getTripCategorySettings())
			content.addView(settings.getSettingsLayout());
	}
}
