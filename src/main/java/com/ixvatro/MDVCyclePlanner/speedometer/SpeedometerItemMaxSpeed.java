/*
 * Shows the maximum speed that arrives by broadcast, in whole km/h. setActive(true) registers a
 * receiver for ACTION_NEW_MAX_SPEED_CALCULATED and setActive(false) removes it. Calls must
 * alternate, because unregistering a receiver that is not registered throws.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;

public class SpeedometerItemMaxSpeed extends SpeedometerItem {
	public final static String ACTION_NEW_MAX_SPEED_CALCULATED = "ACTION_NEW_MAX_SPEED_CALCULATED";
	
	public SpeedometerItemMaxSpeed(Context context) {
		super(context);
	}

	public SpeedometerItemMaxSpeed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initCustom() {
		// The value starts at "0 km/h", and reset restores it until the next broadcast overwrites
		// it.
		this.itemValue.setText("0 km/h");
		this.itemDescription.setText(this.getResources().getString(
				R.string.speedometer_max_speed));
	}

	@Override
	protected void reset() {
		this.itemValue.setText("0 km/h");
	}

	/*
	 * Catches the broadcast with the new value.
	 * */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(ACTION_NEW_MAX_SPEED_CALCULATED)){
				// A missing extra reads as 0, so that broadcast would show "0 km/h".
				int speed = intent.getExtras().getInt("SPEEDOMETER_MAX_SPEED");
				SpeedometerItemMaxSpeed.this.setValueText(speed + " km/h");
			}
		}
	};

	@Override
	protected void setActive(boolean isActive) {
		// Set or remove the listener 
		if(isActive){
			IntentFilter broadCastFilter = new IntentFilter(ACTION_NEW_MAX_SPEED_CALCULATED);
			getContext().registerReceiver(receiver, broadCastFilter);
		}
		else{
			getContext().unregisterReceiver(receiver);
		}
	}
}
