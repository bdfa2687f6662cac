package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;

import java.text.DecimalFormat;

/**
 * Shows the covered distance that arrives by broadcast, in metres below 1000 and in kilometres
 * with at most one decimal from 1000 up. The receiver is registered by setActive(true) and removed
 * by setActive(false). These calls must alternate, because unregistering a receiver that is not
 * registered throws.
 */
public class SpeedometerItemCoveredDistance extends SpeedometerItem {
	public final static String ACTION_NEW_COVERED_DISTANCE_CALCULATED = "ACTION_NEW_COVERED_DISTANCE_CALCULATED";

	public SpeedometerItemCoveredDistance(Context context) {
		super(context);
	}

	public SpeedometerItemCoveredDistance(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initCustom() {
		this.itemValue.setText("0 m");
		this.itemDescription.setText(this.getResources().getString(
				R.string.speedometer_covered_distance));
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

			if (action.equals(ACTION_NEW_COVERED_DISTANCE_CALCULATED)){
				// A missing extra reads as 0, which is shown as "0 m".
				int distanceInMeters = intent.getExtras().getInt("SPEEDOMETER_COVERED_DISTANCE");

				// The unit switches at exactly 1000 m: 999 shows "999 m", while 1000 shows "1 km"
				// because the "0.#" pattern drops a zero fraction.
				if(distanceInMeters >= 1000){
					DecimalFormat oneDecimal = new DecimalFormat("0.#");
					// 1500 m gives 1.5, shown as "1.5 km". Extra digits are rounded away, so 1234
					// m gives "1.2 km".
					String distanceString = oneDecimal.format(distanceInMeters/1000.0);
					SpeedometerItemCoveredDistance.this.setValueText(distanceString + " km");
				}
				else{
					SpeedometerItemCoveredDistance.this.setValueText(distanceInMeters + " m");
				}
			}
		}
	};

	@Override
	protected void setActive(boolean isActive) {
		// Set or remove the listener 
		if(isActive){
			IntentFilter broadCastFilter = new IntentFilter(ACTION_NEW_COVERED_DISTANCE_CALCULATED);
			getContext().registerReceiver(receiver, broadCastFilter);
		}
		else{
			getContext().unregisterReceiver(receiver);
		}
	}

}
