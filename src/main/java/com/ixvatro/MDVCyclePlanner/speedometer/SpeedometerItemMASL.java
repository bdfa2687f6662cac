/*
 * Shows the current altitude in whole metres. This view listens to both the pressure sensor and
 * GlobalDataManager's location updates, and setActive starts or stops both sources together. Each
 * pressure event or location update calls showAltitude. showAltitude displays only the GPS
 * altitude minus the configured geoid value, and shows "--- m" until a positive GPS altitude has
 * arrived.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

public class SpeedometerItemMASL extends SpeedometerItem implements
		GlobalDataManager.CurrentOdvListener, SensorEventListener {

	private SensorManager sensorManager;
	private Sensor pressure;

	/**
	 * -1 marks that no reading has arrived yet. These initializers run after initCustom, which
	 * does not touch them.
	 */
	int altitudePressure = -1;
	double altitudeGPS = -1;

	public SpeedometerItemMASL(Context context) {
		super(context);

	}

	public SpeedometerItemMASL(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void initCustom() {
		this.itemDescription.setText(this.getResources().getString(
				R.string.speedometer_masl));
		this.itemValue.setText("--- m");

		// If the device has no pressure sensor, getDefaultSensor returns null for this field.
		this.sensorManager = (SensorManager) getContext().getSystemService(
				getContext().SENSOR_SERVICE);
		this.pressure = sensorManager
				.getDefaultSensor(Sensor.TYPE_PRESSURE);
	}

	@Override
	protected void setActive(boolean isActive) {

		if (isActive) {
			// Register itself as the listener
			this.sensorManager.registerListener(this, this.pressure,
					SensorManager.SENSOR_DELAY_NORMAL);

			// Start the GPS Listener
			GlobalDataManager.getInstance().startLocationListeners(this,
					Long.MAX_VALUE);
		} else {
			// Remove the listeners
			GlobalDataManager.getInstance().removeLocationListener(this);
			this.sensorManager.unregisterListener(this);
		}
	}

	@Override
	protected void reset() {
		this.itemValue.setText("--- m");
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// No function necessary
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (Sensor.TYPE_PRESSURE == event.sensor.getType()) {
			// getAltitude converts the measured pressure to an altitude relative to standard
			// sea-level pressure. The result is truncated to whole metres and stored, but
			// showAltitude does not read it.
			this.altitudePressure = (int) SensorManager
					.getAltitude(
							SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
							event.values[0]);
		}
		this.showAltitude();
	}

	@Override
	public void onNewCurrentOdv(Odv odv) {
		// The altitude is read from GlobalDataManager's current location and not from the Odv
		// passed in.
		this.altitudeGPS = GlobalDataManager.getInstance().getCurrentLocation()
				.getAltitude();
		this.showAltitude();
	}

	private void showAltitude() {
		/*
		 * At the moment, take the GPS Altitude.
		 */
		if (this.altitudeGPS > 0) {
			// The configured value is subtracted and the result truncated. For example, if the
			// value were 48, a GPS altitude of 300.7 would show "252 m". A GPS altitude of 0 or
			// below counts as missing.
			int altitude = (int) (this.altitudeGPS - AppConfig.getInstance().Altitude_Geoid_Seperator);
			this.itemValue.setText(altitude + " m");
		} else {
			this.itemValue.setText("--- m");
		}
	}

	@Override
	public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errors) {
		// No function necessary
	}

}
