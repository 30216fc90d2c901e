package com.cylalia.fantasy.launch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.wearable.watchface.CanvasWatchFaceService;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cylalia.fantasy.Constants;
import com.cylalia.fantasy.DataLayerListenerService;
import com.cylalia.fantasy.Host;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.RecentListActivity;
import com.cylalia.fantasy.Settings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import stubs.server.StandInServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts the watch program with Robolectric as its host, as the watch system would, and saves
 * target/watch-default.png (the built-in face), target/watch-received.png (the face the phone
 * sent) and target/watch-recent.png (the recent faces list). Not part of the normal test run:
 * mvn -B test -pl wear -am -Dtest=WatchLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * A -Dfantasy.wearable.dir=FOLDER given there joins it to a phone run on this machine; when no
 * phone run delivers a face, the launcher plays the phone's part itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w200dp-h200dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchLauncher {

    /**
     * Base for both the package and the thumbnail URLs, which the catalogue gives as names
     * relative to it.
     */
    private static final String UPLOAD = "http://www.watchfaces.example/upload/";

    @BeforeClass
    public static void node() {
        // Read when the data layer client and listener service are made.
        System.setProperty(Host.NODE, "watch");
    }

    @Test
    public void launch() throws Exception {
        StandInServer.start();
        // The watch system: DreamApplication (made from the manifest), the data layer listener
        // service, and the face bound and shown.
        Robolectric.buildService(DataLayerListenerService.class).create();
        CanvasWatchFaceService.Engine engine = Host.bindFace();
        // Shown, so the engine's frame timer runs as it would on a watch.
        engine.onVisibilityChanged(true);
        print(Host.png(Host.frame(engine), "watch-default"));

        boolean partner = System.getProperty("fantasy.wearable.dir") != null;
        // Without a partner the 5 s wait is skipped. With one, the launcher sends a face only if
        // the partner hasn't switched the face within that time.
        if (!partner || !Host.idleUntil(WatchLauncher::switched, 5000)) {
            sendFaceAsPhone();
        }
        // The longer wait covers unpacking after either sender put the face.
        assertTrue("the face did not switch", Host.idleUntil(WatchLauncher::switched, 15000));
        print(Host.png(Host.frame(engine), "watch-received"));

        Activity recent = Robolectric.buildActivity(RecentListActivity.class).setup().get();
        RecyclerView list = recent.findViewById(R.id.list);
        // The result is ignored, so the screenshot is saved even if the list stays empty.
        Host.idleUntil(() -> list.getChildCount() > 0, 5000);
        print(Host.png(recent.getWindow().getDecorView(), "watch-recent"));
    }

    private static boolean switched() {
        // Any face other than the default counts as switched.
        return !Constants.WATCHFACE_NAME_DEFAULT.equals(new Settings().getCurrentWatchFace());
    }

    /**
     * The phone's part: the first face of the catalogue, its package and thumbnail fetched from
     * the stand-in server and put as ChangeWatchRunnable puts them, from the node "phone".
     */
    private static void sendFaceAsPhone() throws IOException {
        // Page 1 of the online catalogue. Only the first entry's package, thumbnail and theme
        // fields are used.
        JSONObject face = JSON.parseObject(new String(get(
                "http://www.watchfaces.example/api/theme/list?online=1&page=1"), "UTF-8"))
                .getJSONArray("list").getJSONObject(0);
        String pkg = face.getString("package");
        byte[] thumbnail = get(UPLOAD + face.getString("thumbnail"));
        ByteArrayOutputStream preview = new ByteArrayOutputStream();
        // The thumbnail is decoded and re-encoded as a quality-100 JPEG, whatever format it came
        // in; bytes that can't be decoded give null here and throw.
        BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length)
                .compress(Bitmap.CompressFormat.JPEG, 100, preview);
        Host.putFace(Host.client("phone", new ArrayList<String>()), get(UPLOAD + pkg),
                preview.toByteArray(), pkg.substring(0, pkg.lastIndexOf('.')), face.getString("theme"));
        System.out.println("Sent as the phone: " + pkg);
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A status of 400 or more makes getInputStream throw IOException. The body is read whole
        // into memory until read returns -1.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // Disconnects even when reading fails.
            connection.disconnect();
        }
    }

    private static void print(File png) {
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
