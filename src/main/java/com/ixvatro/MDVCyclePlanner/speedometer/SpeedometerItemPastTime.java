/*
 * Keeps a once-a-second timer that displays the time elapsed since the last reset reported by
 * SpeedometerService. setActive(true) registers a receiver for the reset time, asks the service
 * for it with a SEND_LAST_RESET broadcast, and starts the timer; setActive(false) undoes both.
 * While no time is known, each tick repeats the request instead of drawing. reset only sets a
 * local start time and sends nothing to the service.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.DateTimeHelper;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Shows the time elapsed since the service's last reset as HH:mm:ss, refreshed every second while
 * active.
 */
public class SpeedometerItemPastTime extends SpeedometerItem {
	public final static String ACTION_LAST_SERVICE_RESET_CHANGED = "ACTION_LAST_SERVICE_RESET_CHANGED";
	/**
	 * handler and runnable are assigned in initCustom, which runs inside the superclass
	 * constructor. They therefore need no initializers, which would run later and clear them.
	 */
	Handler handler;
	Runnable runnable;
	
	/**
	 * -1 means no reset time is known yet; this initializer runs after initCustom.
	 */
	private long timeLastServiceReset = -1;
	
	public SpeedometerItemPastTime(Context context) {
		super(context);
	}

	public SpeedometerItemPastTime(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initCustom() {
		this.itemDescription.setText(this.getResources().getString(R.string.speedometer_past_time));
		
		// The Handler binds to the looper of the thread that builds the view, so the runnable runs
		// on that thread.
		this.handler = new Handler();	
		// The task reposts itself once a second, the resolution shown, until setActive(false)
		// removes it.
		this.runnable = new Runnable() {
		   @Override
		   public void run() {
			   if(timeLastServiceReset != -1){
				   long currentTime = DateTimeHelper.now();
				   long elapsedTime = currentTime - timeLastServiceReset;
				   
				   // The elapsed milliseconds are formatted as a time of day in GMT, so 3725000 ms
				   // shows "01:02:05". A span of 25 hours wraps and shows "01:00:00".
				   SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
				   simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				   SpeedometerItemPastTime.this.setValueText(simpleDateFormat.format(elapsedTime));							   
			   }
			   else{
				Intent intent = new Intent();
				intent.setAction(SpeedometerService.SEND_LAST_RESET);
				getContext().sendBroadcast(intent);  
			   }
			   handler.postDelayed(runnable, 1000);
		   }
		};		
	}

	@Override
	protected void reset() {		
		// This time comes from this view's own clock and stays in place until the next
		// ACTION_LAST_SERVICE_RESET_CHANGED broadcast overwrites it.
		this.timeLastServiceReset = DateTimeHelper.now();
	}

	/*
	 * Catches the broadcast with the time of the last service reset.
	 * */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(ACTION_LAST_SERVICE_RESET_CHANGED)){
				// A broadcast without LAST_RESET reads as 0, so elapsed time would then count from
				// the epoch.
				SpeedometerItemPastTime.this.timeLastServiceReset = intent.getExtras().getLong("LAST_RESET");
			}
		}
	};

	@Override
	protected void setActive(boolean isActive) {
		// Set or remove the listener 
		if(isActive){
			IntentFilter broadCastFilter = new IntentFilter(ACTION_LAST_SERVICE_RESET_CHANGED);
			getContext().registerReceiver(receiver, broadCastFilter);
			
			Intent intent = new Intent();
			intent.setAction(SpeedometerService.SEND_LAST_RESET);
			getContext().sendBroadcast(intent);  
			
			// post runs the first tick right away rather than after a second.
			this.handler.post(runnable);
		}
		else{
			getContext().unregisterReceiver(receiver);
			// Removing the pending callback stops the timer, since each tick only runs if the
			// previous one reposted it.
			this.handler.removeCallbacks(runnable);			
		}
	}
}
