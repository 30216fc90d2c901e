/*
 * Drives StartActivity's permission flow through Robolectric's shadow activity. On setup the
 * activity requests three permissions; the tests answer by calling onRequestPermissionsResult
 * directly, with granted or denied results for the two it needs. With an ad image stored through
 * AdManager, the ad is shown and MainActivity starts only after 2 s of main-looper time; with
 * none, a grant goes straight on. The main looper is advanced by hand so that these timings can be
 * checked exactly.
 */
package com.cylalia.fantasy.app.ui;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.manager.AdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen's permission request, stored ad and hand-over to MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartActivityTest {

    /**
     * The permissions the tests grant and report back; GRANTED and DENIED give one result for
     * each, in the same order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /** Location is asked for too (the weather), but going on needs only the two above. */
    private static final String[] REQUESTED = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Two entries, matching PERMISSIONS one for one; onRequestPermissionsResult reads them by
     * index.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** Granted with an ad stored: the ad shows for 2 s, then MainActivity starts. */
    @Test
    public void grantedShowsStoredAdFor2sThenMain() {
        // The ad image is stored the way MainActivity does it on an earlier launch.
        AdManager.downloadAdImg("http://www.watchfaces.example/link.jpg");
        // The download runs in the background; a non-null local path shows the image has been
        // stored.
        assertTrue(Host.idleUntil(() -> AdManager.getAdLocalPath() != null, 10000));

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertNotNull(request);
        // All three are asked for, in this order, although only PERMISSIONS must be granted to go
        // on.
        assertArrayEquals(REQUESTED, request.requestedPermissions);
        // The system's permission dialog.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());

        // Granting on the shadow application as well keeps any later permission check by the
        // activity consistent with the results passed in.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The request code comes from the recorded request, so the activity handles this as the
        // answer to its own request.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, GRANTED);
        ImageView ad = activity.findViewById(R.id.imagev_ad);
        // Picasso batches its results on its own looper after a delay: the clock must move.
        assertTrue(Host.idleWithClockUntil(() -> ad.getDrawable() != null, 8000));

        // 1900 ms is just short of the 2 s the ad stays up: nothing has started yet and the splash
        // is still open.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(shadow.peekNextStartedActivity());
        assertFalse(activity.isFinishing());

        // 100 ms more completes the 2000 ms; MainActivity starts and the splash finishes.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadow.getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Refused: a toast and the splash stays; granted later with no ad: straight on. */
    @Test
    public void refusalToastsAndStaysThenGrantWithoutAdGoesOn() {
        // Starts with no stored ad, so the later grant has nothing to show before going on.
        assertNull(AdManager.getAdLocalPath());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The same code is used for both answers, the refusal and the later grant.
        int code = shadow.getLastRequestedPermission().requestCode;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());

        activity.onRequestPermissionsResult(code, PERMISSIONS, DENIED);
        // Three seconds of looper time let any delayed work run, showing that the refusal starts
        // nothing even later.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("请授予电话权限和存储权限才能使用本应用", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
        assertFalse(activity.isFinishing());

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // No looper idle is needed: without an ad, MainActivity is started within the callback.
        activity.onRequestPermissionsResult(code, PERMISSIONS, GRANTED);
        Intent next = shadow.getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
