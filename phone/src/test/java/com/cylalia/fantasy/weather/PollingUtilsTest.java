/*
 * Checks the weather that goes from phone to watch. The place comes from Robolectric's location
 * shadow and the weather from StandInServer, and the result reaches mWatch as a message whose JSON
 * the test reads. One test fires the application's half-hour alarm, then moves the place and
 * answers the watch's own request; the other calls PollingUtils.updateWeather directly without a
 * place and then without a server, and checks that the end callback still runs.
 */
package com.cylalia.fantasy.weather;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.WatchNode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weather of the phone's place, fetched every half hour and on the watch's request. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PollingUtilsTest {

    /**
     * The same path names both the watch's request and the phone's answer: the test sends it and
     * then waits for it.
     */
    private static final String WEATHER = "message_update_weather";

    private Application mApp;
    private WatchNode mWatch;

    @Before
    public void setUp() throws IOException {
        Host.start();
        mApp = RuntimeEnvironment.getApplication();
        mWatch = WatchNode.connect(mApp);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void weatherOfThePlaceGoesToTheWatch() throws Exception {
        // The user allows the location after the start; the phone's last fix is in Shanghai.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager system =
                (android.location.LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager location = shadowOf(system);
        location.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        location.setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, place(31.2, 121.5));

        // The application set the half-hourly alarm; when it goes off the weather is sent.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // The application start in setUp already scheduled this alarm; null would mean none was
        // set.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
        // Sending the alarm's PendingIntent stands for its firing; the clock is not advanced.
        alarm.operation.send();
        assertTrue(Host.idleUntil(() -> mWatch.message(WEATHER) != null, 10000));
        JsonObject weather = JsonParser.parseString(mWatch.message(WEATHER)).getAsJsonObject();
        assertEquals("小雨", weather.get("weather").getAsString());
        assertEquals("18", weather.get("temperature").getAsString());

        // The phone moves to Beijing; the watch asks and gets that place's weather.
        location.simulateLocation(place(39.9, 116.4));
        // Cleared so the wait below sees only the answer to this request, not the alarm's earlier
        // message.
        mWatch.messages.clear();
        mWatch.send(WEATHER, "");
        assertTrue(Host.idleUntil(() -> mWatch.message(WEATHER) != null, 10000));
        weather = JsonParser.parseString(mWatch.message(WEATHER)).getAsJsonObject();
        assertEquals("晴", weather.get("weather").getAsString());
        // pm25 is checked on the request path, so the answer carries air quality as well as
        // weather.
        assertEquals("85", weather.get("pm25").getAsString());
    }

    @Test
    public void withoutPlaceOrWeatherNothingIsSentAndTheUpdateStillEnds() throws Exception {
        // No location permission: no place.
        AtomicBoolean done = new AtomicBoolean();
        // No location permission has been granted yet; done is true right after the call, so with
        // no place the callback runs before updateWeather returns.
        PollingUtils.updateWeather(mApp, () -> done.set(true));
        assertTrue(done.get());

        // A place, but the weather source does not answer.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager system =
                (android.location.LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        shadowOf(system).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, place(31.2, 121.5));
        // With the server stopped, the place is known but the weather fetch fails.
        StandInServer.stop();
        AtomicBoolean failed = new AtomicBoolean();
        PollingUtils.updateWeather(mApp, () -> failed.set(true));
        // A wait is needed here: unlike the no-place case, the failure reports after the call
        // returns.
        assertTrue(Host.idleUntil(failed::get, 10000));
        // Neither case sent anything to the watch.
        assertTrue(mWatch.messages.isEmpty());
    }

    private static Location place(double lat, double lon) {
        Location location = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The time is set to now because a new Location's time is 0 otherwise.
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
