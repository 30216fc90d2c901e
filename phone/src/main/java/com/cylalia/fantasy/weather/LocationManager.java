/*
 * Keeps the phone's latest location for the weather. initLocation, once a location permission is
 * granted, seeds the field with the newest last-known fix of the enabled providers and registers
 * this object for updates on the main looper. onLocationChanged then replaces the field, and
 * getLocation only reads it, so it stays null until one of these has found a fix. getInstance
 * shares one instance.
 */
package com.cylalia.fantasy.weather;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.cylalia.fantasy.util.DebugLog;

/**
 * The phone's place for the weather, from Android's location service: the last known fix at
 * start, then the updates of the network provider (or GPS when there is no network provider).
 * Without a location permission there is no place.
 */
public class LocationManager implements LocationListener {

    private static final String TAG = "LocationManager";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the least time between updates; MIN_DISTANCE is the least
     * movement, in meters.
     */
    private static final long MIN_TIME = 30 * 60 * 1000;
    private static final float MIN_DISTANCE = 1000;

    private static LocationManager sInstance;

    private final Context mContext;
    private Location mLocation;

    private LocationManager(Context context) {
        // Only the application context is kept, so the static instance never holds on to an
        // activity.
        mContext = context.getApplicationContext();
    }

    /**
     * One instance per application object.
     */
    public static synchronized LocationManager getInstance(Context context) {
        // A different application context, e.g. a new application object, gets a fresh instance
        // with no fix.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new LocationManager(context);
        }
        return sInstance;
    }

    public void initLocation() {
        // Either permission is enough. With neither, nothing is read or registered and getLocation
        // keeps its last value.
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                && !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            DebugLog.v(TAG, "no location permission");
            return;
        }
        android.location.LocationManager lm = (android.location.LocationManager)
                mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        try {
            for (String provider : lm.getProviders(true)) {
                Location last = lm.getLastKnownLocation(provider);
                // Keeps the newest fix by time over all enabled providers, so an older stale fix
                // never replaces a fresher one already held.
                if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
                    mLocation = last;
                }
            }
            // The network provider is preferred. If it is off, GPS is chosen and then checked as
            // well, so with both off no updates are requested.
            String provider = lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
                    ? android.location.LocationManager.NETWORK_PROVIDER
                    : android.location.LocationManager.GPS_PROVIDER;
            if (lm.isProviderEnabled(provider)) {
                // Callbacks are delivered on the main looper, so the calling thread doesn't need a
                // looper of its own.
                lm.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            DebugLog.v(TAG, "location refused", e);
        }
    }

    /**
     * The latest fix, or null when there is none yet.
     */
    public Location getLocation() {
        return mLocation;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every update replaces the fix, whatever its accuracy.
        mLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
