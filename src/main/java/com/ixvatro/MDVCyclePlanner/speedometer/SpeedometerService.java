/*
 * Bound service that turns location updates into ride statistics and broadcasts each figure to
 * this app's own receivers. onBind registers the receiver for RESET and SEND_LAST_RESET and starts
 * the location listeners; onUnbind removes both. Each onNewCurrentOdv call reads the current
 * location, drops slow or inaccurate fixes, adds a track point, broadcasts the whole segment and
 * then recomputes average speed, distance, elevation and top speed, each sent as its own
 * broadcast. reset clears every total and broadcasts the new reset time.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class SpeedometerService extends Service implements GlobalDataManager.CurrentOdvListener {
    public static String RESET = "RESET";
    public static String SEND_LAST_RESET = "SEND_LAST_RESET";
    private IBinder binder = new LocalBinder();
    /**
     * Whole km/h samples; collapsed to one entry when 1000 are reached.
     */
    private ArrayList<Integer> speedsForAverage = new ArrayList<Integer>();
    private int maxSpeed = 0;
    private GPXTrackSegment currentTrack = new GPXTrackSegment();
    private int coveredDistance = 0;
    private double elevationDown = 0;
    private double elevationUp = 0;
    /**
     * -1 means no altitude baseline yet; reset restores it.
     */
    private double lastAltitude = -1;
    /**
     * Sent as LAST_RESET whenever a SEND_LAST_RESET broadcast arrives or reset runs.
     */
    private long lastReset = DateTimeHelper.now();

    private Location currentLocation;

    @Override
    public IBinder onBind(Intent intent) {
        IntentFilter intentFilter = new IntentFilter(SpeedometerService.SEND_LAST_RESET);
        intentFilter.addAction(SpeedometerService.RESET);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(this, this.serviceReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android O a receiver can't be registered as not exported; the signature
            // permission lets only this app's own broadcasts reach it.
            registerReceiver(this.serviceReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        GlobalDataManager.getInstance().startLocationListeners(this, Long.MAX_VALUE);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNewCurrentOdv(Odv odv) {
        // The location comes from GlobalDataManager, not from the odv argument.
        currentLocation = GlobalDataManager.getInstance().getCurrentLocation();

        // 0.28 m/s is about 1 km/h (0.28 * 3.6 = 1.008); slower fixes add no point and change no
        // figures. A null location passes this check but fails the next one.
        if (currentLocation != null && currentLocation.getSpeed() < 0.28) {
            return;
        }

        // Fixes with an accuracy of 600 or more are dropped.
        if (currentLocation != null && !(currentLocation.getAccuracy() >= 600)) {
            this.currentTrack.addTrackPoint(new GPXWaypoint(currentLocation.getLatitude(), currentLocation.getLongitude()));

            // The ride goes to this app's own receivers only, as do the figures below.
            Bundle extras = new Bundle();
            // The whole segment is serialized on every fix, so each broadcast grows with the ride.
            extras.putSerializable("CURRENT_GPX_TRACK_SEGMENT", this.currentTrack);
            Intent intent = new Intent();
            intent.setAction(SpeedometerOverlay.ACTION_NEW_CURRENT_GPX_TRACK_SEGMENT_UPDATED);
            intent.putExtras(extras);
            intent.setPackage(getPackageName());
            this.sendBroadcast(intent);

            // Runs after the new point is added, so the distance includes it.
            estimateAverageSpeed();

            estimateCoveredDistance();

            estimateElevationUpDownMeters();

            estimateMaxSpeed();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        GlobalDataManager.getInstance().removeLocationListener(this);
        unregisterReceiver(this.serviceReceiver);
        return super.onUnbind(intent);
    }

    @Override
    public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors reason) {
    }

    private void estimateAverageSpeed() {
        // m/s to km/h, truncated: 5.5 m/s gives 19.8, stored as 19. Zero samples are skipped so
        // stops don't drag the average down.
        int currentSpeed = (int) (currentLocation.getSpeed() * 3.6);
        if (currentSpeed != 0.) {
            speedsForAverage.add(currentSpeed);
        }
        if (speedsForAverage.size() >= 1) {
            int sum = 0;
            for (int s : speedsForAverage) {
                sum += s;
            }
            // Integer division truncates: samples 19 and 20 give 39 / 2 = 19.
            int avg = 0;
            if (sum != 0) {
                avg = sum / speedsForAverage.size();
            }
            // Keep the list bounded by collapsing it into the current average
            if (speedsForAverage.size() == 1000) {
                // After collapsing, the next average weighs the earlier 1000 samples as a single
                // entry.
                speedsForAverage.clear();
                speedsForAverage.add(avg);
            }
            Intent intent = new Intent();
            intent.setAction("ACTION_NEW_AVERAGE_SPEED_CALCULATED");
            intent.putExtra("SPEEDOMETER_AVERAGE_SPEED", avg);
            intent.setPackage(getPackageName());
            this.sendBroadcast(intent);
        }
    }

    private void estimateMaxSpeed() {
        int currentSpeed = (int) (currentLocation.getSpeed() * 3.6);
        if (currentSpeed > maxSpeed) {
            this.maxSpeed = currentSpeed;
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_NEW_MAX_SPEED_CALCULATED");
        intent.putExtra("SPEEDOMETER_MAX_SPEED", maxSpeed);
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    private void estimateCoveredDistance() {
        // Recomputed from the whole track on each fix and truncated to int, in whatever unit
        // estimateLength returns.
        this.coveredDistance = (int) this.currentTrack.toRoute(AppConfig.getInstance().Map_Name).estimateLength();
        Intent intent = new Intent();
        intent.setAction("ACTION_NEW_COVERED_DISTANCE_CALCULATED");
        intent.putExtra("SPEEDOMETER_COVERED_DISTANCE", coveredDistance);
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    private void estimateElevationUpDownMeters() {
        double altitudeCurrent = currentLocation.getAltitude();
        // An altitude of 0 before any baseline counts as no reading; once a baseline exists, 0 is
        // used as a real value. Example: baseline 100 and reading 104 add 4 to elevationUp and
        // broadcast it.
        if (lastAltitude == -1 && altitudeCurrent == 0) {
            // no usable altitude yet
        } else {
            if (lastAltitude == -1) {
                lastAltitude = altitudeCurrent;
            } else {
                if (altitudeCurrent > lastAltitude) {
                    elevationUp += altitudeCurrent - lastAltitude;
                    Intent intent = new Intent();
                    intent.setAction("ACTION_NEW_ELEVATION_UP_METERS_CALCULATED");
                    intent.putExtra("SPEEDOMETER_ELEVATION_UP", (int) elevationUp);
                    intent.setPackage(getPackageName());
                    this.sendBroadcast(intent);
                } else if (altitudeCurrent < lastAltitude) {
                    elevationDown += lastAltitude - altitudeCurrent;
                    Intent intent = new Intent();
                    intent.setAction("ACTION_NEW_ELEVATION_DOWN_METERS_CALCULATED");
                    intent.putExtra("SPEEDOMETER_ELEVATION_DOWN", (int) elevationDown);
                    intent.setPackage(getPackageName());
                    this.sendBroadcast(intent);
                }

                lastAltitude = altitudeCurrent;
            }
        }
    }

    /**
     * Runs when a RESET broadcast arrives and can also be called directly through LocalBinder; the
     * stamped time is broadcast right away.
     */
    public void reset() {
        this.coveredDistance = 0;
        this.currentTrack = new GPXTrackSegment();
        this.maxSpeed = 0;
        this.lastAltitude = -1;
        this.elevationDown = 0;
        this.elevationUp = 0;
        this.speedsForAverage.clear();
        this.lastReset = DateTimeHelper.now();
        sendLastReset();
    }

    private void sendLastReset() {
        Intent intent = new Intent();
        intent.setAction("ACTION_LAST_SERVICE_RESET_CHANGED");
        intent.putExtra("LAST_RESET", this.lastReset);
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    /**
     * Registered in onBind and unregistered in onUnbind, so it only answers while a client is
     * bound.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SpeedometerService.SEND_LAST_RESET)) {
                sendLastReset();
            } else if (intent.getAction().equals(SpeedometerService.RESET)) {
                reset();
            }
        }
    };

    /**
     * Hands the service instance to clients bound in the same process.
     */
    public class LocalBinder extends Binder {

        public SpeedometerService getService() {
            return SpeedometerService.this;
        }

    }
}
