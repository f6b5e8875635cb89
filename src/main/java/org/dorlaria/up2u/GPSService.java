/*
 * Runs as a started service that asks both the GPS and network providers for location updates and
 * passes every fix to cDatabase.saveLocation. The latest fix sits in a static field, and
 * cGlobal.gps points at the running instance. Together these let other code use isActive and
 * lastLocation without a reference to the service. onDestroy stops the updates and clears
 * cGlobal.gps.
 */
package org.dorlaria.up2u;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

/**
 * Location tracking: every fix is saved through cDatabase.saveLocation, and the last one is kept
 * for the household screen.
 */
public class GPSService extends Service implements LocationListener {
    private static final String TAG = "PC_GPS";
    /**
     * Updates come at most every 60 s and only after at least 10 m of movement.
     */
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 10;

    /**
     * Static so the static accessors can read it; it is reset on each onCreate.
     */
    private static Location mLastLocation;
    private LocationManager mLocationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so isActive reports false once the service has
        // stopped.
        cGlobal.gps = this;
        mLastLocation = null;  // no fix known until this run gets one
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both providers are asked. If one fails, for example because a permission is missing or
        // the provider is absent, the error is logged and the other is still tried.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String sProvider : providers) {
            try {
                mLocationManager.requestLocationUpdates(sProvider, MIN_TIME_MS, MIN_DISTANCE_M, this);
            } catch (Exception e) {
                Log.e(TAG, "onCreate: no updates from " + sProvider + " " + e.getMessage());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system restart the service after killing it, which runs onCreate
        // again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mLocationManager.removeUpdates(this);
        cGlobal.gps = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means no component can bind to it; it is only started.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        // Every fix is saved, labelled with the provider that gave it.
        cDatabase.saveLocation(location.getProvider(), location);
    }

    // true while the service runs and a fix is known
    public static boolean isActive() {
        // The service must be running and must have received a fix since it last started.
        return cGlobal.gps != null && mLastLocation != null;
    }

    public static Location lastLocation() {
        // Null until the first fix after the service starts.
        return mLastLocation;
    }
}
