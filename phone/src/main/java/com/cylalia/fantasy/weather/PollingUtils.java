/*
 * Schedules the repeating alarm that drives PollingReceiver, and does one weather update per
 * wake-up. updateWeather reads the place from LocationManager, asks Api for the weather at its
 * latitude and longitude, and forwards the JSON to the watch through TransmitionClient. It runs
 * the done callback on every outcome, so the receiver can end its broadcast.
 */
package com.cylalia.fantasy.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.cylalia.fantasy.app.http.Api;
import com.cylalia.fantasy.app.http.Response;
import com.cylalia.fantasy.util.DebugLog;
import com.cylalia.fantasy.watchface.Constants;
import com.cylalia.fantasy.watchface.transport.TransmitionClient;

/**
 * The periodic weather update: an alarm wakes PollingReceiver every half hour, starting now, and
 * each time the weather of the phone's place is fetched and sent to the watch.
 */
public class PollingUtils {

    private static final String TAG = "PollingUtils";
    private static final long INTERVAL = AlarmManager.INTERVAL_HALF_HOUR;

    /**
     * Calling it again replaces the alarm instead of adding one.
     */
    public static void startPollingService(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With the same request code and intent, FLAG_UPDATE_CURRENT yields the same
        // PendingIntent, which is why a second call replaces the alarm; FLAG_IMMUTABLE exists from
        // API 23 (M) on.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent operation = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PollingReceiver.class), flags);
        // ELAPSED_REALTIME doesn't wake the device, so an alarm that falls due during sleep fires
        // at the next wake. Inexact repeating lets the system batch alarms, so the half hour is
        // approximate. The first trigger is now.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), INTERVAL, operation);
    }

    /**
     * Fetches the weather of the phone's place and sends it to the watch on
     * MESSAGE_UPDATE_WEATHER. Without a place yet, the location service is asked again (the
     * permission may have come since); still none, nothing is fetched. done, if given, runs at the
     * end.
     */
    public static void updateWeather(Context context, final Runnable done) {
        LocationManager locationManager = LocationManager.getInstance(context);
        // The location service is asked again only when there is no fix, so a working registration
        // is not repeated every half hour.
        if (locationManager.getLocation() == null) {
            locationManager.initLocation();
        }
        Location location = locationManager.getLocation();
        if (location == null) {
            DebugLog.v(TAG, "no location, weather not updated");
            if (done != null) {
                done.run();
            }
            return;
        }
        Api.requestWeather(location.getLatitude(), location.getLongitude(), new Response<String>() {
            @Override
            public void onResponse(String json, boolean fromCache) {
                DebugLog.v(TAG, "weather: " + json);
                // The response text is forwarded as it came; fromCache is not checked, so a cached
                // answer is sent as well.
                TransmitionClient.getInstance().sendMessage(Constants.MessageId.MESSAGE_UPDATE_WEATHER, json);
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void onError(String message) {
                DebugLog.v(TAG, "weather request failed: " + message);
                if (done != null) {
                    done.run();
                }
            }
        });
    }
}
