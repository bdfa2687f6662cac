/*
 * Shows the elevation lost, in whole metres, as delivered by broadcast. setActive(true) registers
 * a receiver for ACTION_NEW_ELEVATION_DOWN_METERS_CALCULATED and setActive(false) removes it.
 * Calls must alternate, because unregistering a receiver that is not registered throws.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;

public class SpeedometerItemElevationDown extends SpeedometerItem {
	public final static String ACTION_NEW_ELEVATION_DOWN_METERS_CALCULATED = "ACTION_NEW_ELEVATION_DOWN_METERS_CALCULATED";
	
	public SpeedometerItemElevationDown(Context context) {
		super(context);
	}

	public SpeedometerItemElevationDown(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initCustom() {
		// The value starts at "0 m" until the first broadcast arrives, and reset writes the same
		// text.
		this.itemValue.setText("0 m");
		this.itemDescription.setText(this.getResources().getString(R.string.speedometer_elevation_down));
	}

	@Override
	protected void reset() {
		this.itemValue.setText("0 m");
	}

	/*
	 * Catches the broadcast with the new value.
	 * */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(ACTION_NEW_ELEVATION_DOWN_METERS_CALCULATED)){
				// A missing extra reads as 0, so that broadcast would show "0 m".
				int meters = intent.getExtras().getInt("SPEEDOMETER_ELEVATION_DOWN");
				SpeedometerItemElevationDown.this.setValueText(meters + " m");
			}
		}
	};

	@Override
	protected void setActive(boolean isActive) {
		// Set or remove the listener 
		if(isActive){
			IntentFilter broadCastFilter = new IntentFilter(ACTION_NEW_ELEVATION_DOWN_METERS_CALCULATED);
			getContext().registerReceiver(receiver, broadCastFilter);
		}
		else{
			getContext().unregisterReceiver(receiver);
		}
	}
}
