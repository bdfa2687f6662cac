/*
 * Shows the current speed in whole km/h, updated each time the global location manager reports a
 * new position to this listener. setActive adds this view to or removes it from
 * GlobalDataManager's location listeners. The speed comes from GlobalDataManager's current
 * location and not from the Odv passed in.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.Context;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

/**
 * This class represents the current speed item
 */
public class SpeedometerItemCurrentSpeed extends SpeedometerItem implements GlobalDataManager.CurrentOdvListener {

	public SpeedometerItemCurrentSpeed(Context context) {
		super(context);
	}

	public SpeedometerItemCurrentSpeed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initCustom() {
		this.itemValue.setText("0 km/h");
		this.itemDescription.setText(this.getResources().getString(
				R.string.speedometer_current_speed));
	}

	@Override
	protected void setActive(boolean isActive) {
		if (isActive) {
			// Register itself as the listener
			GlobalDataManager.getInstance().startLocationListeners(this, Long.MAX_VALUE);
			
		} else {
			// Remove the listener
			GlobalDataManager.getInstance().removeLocationListener(this);
		}
	}

	@Override
	protected void reset() {
		// No function necessary
	}

	@Override
	public void onNewCurrentOdv(Odv odv) {
		// The speed is multiplied by 3.6 to turn metres per second into km/h, and the cast
		// truncates. For example, 5.5 gives 19.8, shown as "19 km/h".
		int speedInKmH = (int)((GlobalDataManager.getInstance().getCurrentLocation().getSpeed() * 3.6));
		
		this.itemValue.setText(Integer.toString(speedInKmH) + " km/h");
	}

	@Override
	public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errors) {
	}
	
}
