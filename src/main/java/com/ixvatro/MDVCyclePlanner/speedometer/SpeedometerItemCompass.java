/*
 * Shows the device heading as one of sixteen compass labels, built from the accelerometer and
 * magnetometer readings. setActive registers or removes this view as the listener for both
 * sensors. onSensorChanged stores the latest reading of each sensor. Once both have arrived, it
 * computes the rotation matrix and azimuth, and maps the azimuth to a label.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;

import com.ixvatro.MDVCyclePlanner.R;

/**
 * This class shows the compass direction of the device.
 * 
 */
public class SpeedometerItemCompass extends SpeedometerItem implements
		SensorEventListener {

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;

	/**
	 * These flags stay true once set, so after the first reading of each sensor every later event
	 * from either one updates the heading from the latest stored pair.
	 */
	private boolean hasGravityData = false;
	private boolean hasGeomagneticData = false;

	private float[] gravityData = new float[3];
	private float[] geomagneticData = new float[3];

	public SpeedometerItemCompass(Context context) {
		super(context);
	}

	public SpeedometerItemCompass(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initCustom() {
		// Set the description text
		this.itemDescription.setText(this.getResources().getString(
				R.string.speedometer_direction));
		
		this.sensorManager = (SensorManager) getContext().getSystemService(
				Context.SENSOR_SERVICE);
		this.accelerometer = this.sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		this.magnetometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	@Override
	protected void setActive(boolean isActive) {
		if (isActive) {
			this.sensorManager.registerListener(this, this.magnetometer,
					SensorManager.SENSOR_DELAY_NORMAL);
			this.sensorManager.registerListener(this, this.accelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			this.sensorManager.unregisterListener(this);
		}
	}

	@Override
	protected void reset() {
		// No function
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// Only the first three values, the x, y and z axes, are kept. They are copied because
			// the event's array is not kept.
			System.arraycopy(event.values, 0, gravityData, 0, 3);
			hasGravityData = true;
			break;

		case Sensor.TYPE_MAGNETIC_FIELD:
			System.arraycopy(event.values, 0, geomagneticData, 0, 3);
			hasGeomagneticData = true;
			break;

		default:
			// Events from any other sensor type leave the display unchanged.
			return;
		}

		if (hasGravityData && hasGeomagneticData) {
			float[] inR = new float[9];
			// The second array receives the inclination matrix, which is not used here.
			float[] outR = new float[9];
			
			// getRotationMatrix returns false when it cannot compute a matrix from the readings;
			// in that case the label keeps its last value.
			if (SensorManager.getRotationMatrix(inR, outR, gravityData,
					geomagneticData)) {
				float[] orientation = new float[3];
				orientation = SensorManager.getOrientation(inR, orientation);
				
				// Orientation contains: azimuth, pitch and roll
				float azimuth = orientation[0];
				int direction = (int) (Math.toDegrees(azimuth));
				// Math.toDegrees gives an azimuth in the range -180 to 180, and the int cast
				// truncates toward zero. A value of -90 becomes 270, and the formula below then
				// selects index 12, "W".
				direction = direction < 0 ? direction + 360 : direction;

				String[] directionString = { "N", "NNO", "NO", "ONO", "O",
						"OSO", "SO", "SSO", "S", "SSW", "SW", "WSW", "W",
						"WNW", "NW", "NNW", "N" };
				// Each label covers 22.5 degrees centred on its own bearing, so the last "N" takes
				// 349 to 359: 332 + 11.25 = 343.25, / 22.5 = 15.26 gives "NNW".
				this.itemValue.setText(directionString[(int) ((direction + 11.25) / 22.5)]);
			}
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// No function necessary
	}

}
