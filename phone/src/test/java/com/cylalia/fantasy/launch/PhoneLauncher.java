/*
 * Runs the app's launch path end to end rather than checking a single behaviour. StartActivity is
 * built from a launcher intent, any permission request it makes is answered as granted, and the
 * intent it then starts is passed to a new MainActivity. After the catalogue tabs appear, the
 * decor view is drawn to a PNG twice. GraphicsMode NATIVE makes real drawing available for the
 * image, and the wearable node property is set in @BeforeClass so it is in place before the
 * application reads it.
 */
package com.cylalia.fantasy.launch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.ui.MainActivity;
import com.cylalia.fantasy.app.ui.StartActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the phone app with Robolectric as its host, as the system would, and saves the main
 * screen to target/phone-main.png. Not part of the normal test run:
 * mvn -B test -pl phone -am -Dtest=PhoneLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * A -Dfantasy.wearable.dir=FOLDER given there joins it to a watch run on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLauncher {

    @BeforeClass
    public static void node() {
        // Read when the application builds its data layer client, before the test method.
        System.setProperty("fantasy.wearable.node", "phone");
    }

    @Test
    public void launch() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();

        // The launcher icon: StartActivity, which asks for its permissions.
        Activity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        // If no request was recorded, the grant step is skipped and StartActivity is expected to
        // go on by itself.
        if (request != null) {
            // The user allows them in the system dialog.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // One result for each requested permission, all granted and in the same order.
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }

        // It goes on to MainActivity.
        assertTrue("StartActivity did not go on",
                Host.idleUntil(() -> shadowOf(start).peekNextStartedActivity() != null, 10000));
        Intent next = shadowOf(start).getNextStartedActivity();
        // MainActivity is built from the very intent StartActivity sent, so whatever that intent
        // carries reaches it.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        // MainActivity loads the catalogue from the stand-in server: the types become tabs.
        TabLayout tabs = main.findViewById(R.id.tabs);
        // More than one tab shows that the catalogue has loaded; up to 15 s is allowed.
        assertTrue("no catalogue tabs", Host.idleUntil(() -> tabs.getTabCount() > 1, 15000));
        // Extra time for the thumbnails to load before the first draw.
        Host.idle(1500);
        // Glide fades the thumbnails in from the first frame drawn: draw, let a second pass, draw.
        View screen = main.getWindow().getDecorView();
        // This first draw only starts Glide's fade-in; the file it writes is replaced below.
        Host.png(screen, "phone-main");
        // One second of main-looper time lets the fade finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The second draw shows the finished screen and overwrites the same file, whose path is
        // printed.
        File png = Host.png(screen, "phone-main");
        System.out.println("Phone main screen: " + png.getAbsolutePath());
    }
}
