/*
 * Gives the watch tests and the launcher static helpers for driving the watch code without a
 * device. The system property NODE is global state: bindFace sets it to watch, and client swaps it
 * in only while a phone client is built. Face files flow either from face into unpack, which
 * writes them straight into faceDir, or from face through zip into putFace, which sends them from
 * a phone client. Frames are drawn by frame and compared with near, since JPEG encoding and
 * scaling shift colours slightly. idleUntil is the polling loop that lets main-looper and
 * background work finish before results are read.
 */
package com.cylalia.fantasy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host's part for the watch tests and the launcher: the watch host binding the face, the
 * other end of the data layer, the main looper run while background work goes on, face packages
 * and pictures.
 */
public final class Host {

    /**
     * Name of the system property holding the data layer node. It is read when a client or the
     * listener service is made, so it must be set before those are built.
     */
    public static final String NODE = "fantasy.wearable.node";
    /** Side of the square watch screen the frames are drawn on. */
    public static final int SIZE = 400;

    private Host() {
    }

    /** Runs the main looper until done is true or timeoutMs has passed; returns done. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        // The deadline is in milliseconds from nanoTime, a monotonic clock. The looper is idled
        // before each check, so a condition met by queued work passes on the first round. The
        // deadline is tested only after a check, so a last check still happens once time runs out.
        long end = System.nanoTime() / 1000000 + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() / 1000000 > end) {
                return false;
            }
            try {
                // The 20 ms pause gives background threads time between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and gives up with false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Binds DreamWatchFace as the watch system does and creates its engine (node "watch"). */
    public static CanvasWatchFaceService.Engine bindFace() {
        // Makes the engine's data layer client belong to the watch node, even if a test changed
        // the property.
        System.setProperty(NODE, "watch");
        CanvasWatchFaceService.Engine engine =
                Robolectric.buildService(DreamWatchFace.class).create().get().onCreateEngine();
        // onCreate gets no SurfaceHolder; frames come only from drawFrame onto the bitmap in
        // frame.
        engine.onCreate(null);
        return engine;
    }

    /** Draws one frame of the engine on a SIZE x SIZE screen. */
    public static Bitmap frame(CanvasWatchFaceService.Engine engine) {
        // A fresh ARGB_8888 bitmap each call, so pixels left over from an earlier frame can't pass
        // a check.
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        engine.drawFrame(new Canvas(bitmap), new Rect(0, 0, SIZE, SIZE));
        return bitmap;
    }

    /** Writes bitmap to target/NAME.png. */
    public static File png(Bitmap bitmap, String name) throws IOException {
        // Relative to the working directory, so files land under the module's target folder when
        // run from Maven.
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Draws view (laid out at SIZE x SIZE if it has no size yet) to target/NAME.png. */
    public static File png(View view, String name) throws IOException {
        // Only views that are not yet laid out are measured at exactly SIZE; views that already
        // have a size keep it.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, SIZE, SIZE);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return png(bitmap, name);
    }

    /** A connected data layer client of the given node (the phone end), collecting its messages. */
    public static GoogleApiClient client(String node, final List<String> messages) {
        // The previous value is saved and restored, falling back to watch when none was set. Only
        // the builder sees the given node, and later code runs as the watch again.
        String was = System.getProperty(NODE);
        System.setProperty(NODE, node);
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Wearable.API).build();
        System.setProperty(NODE, was != null ? was : "watch");
        // The listener is added before connect, so no answer sent right after connecting is
        // missed; only each message's path is recorded.
        Wearable.MessageApi.addListener(client, new MessageApi.MessageListener() {
            @Override
            public void onMessageReceived(MessageEvent event) {
                messages.add(event.getPath());
            }
        });
        client.connect();
        return client;
    }

    /** Puts a face package as the phone's ChangeWatchRunnable does. */
    public static void putFace(GoogleApiClient phone, byte[] zip, byte[] preview, String name,
            String displayName) {
        PutDataMapRequest dataMap = PutDataMapRequest.create(Constants.DataItemId.DATA_CHANGE_WATCHFACE);
        dataMap.getDataMap().putAsset(Constants.Key.KEY_WATCHFACE_ZIP, Asset.createFromBytes(zip));
        if (preview != null) {
            dataMap.getDataMap().putAsset(Constants.Key.KEY_PREVIEW, Asset.createFromBytes(preview));
        }
        dataMap.getDataMap().putString(Constants.Key.KEY_WATCHFACE_NAME, name);
        // Force update is always on and DIY always off. The preview asset is left out when preview
        // is null.
        dataMap.getDataMap().putBoolean(Constants.Key.KEY_FORCE_UPDATE, true);
        dataMap.getDataMap().putBoolean(Constants.Key.KEY_IS_DIY, false);
        dataMap.getDataMap().putString(Constants.Key.KEY_DISPLAY_NAME, displayName);
        // await blocks until the put completes, so callers can start polling right after.
        Wearable.DataApi.putDataItem(phone, dataMap.asPutDataRequest()).await();
    }

    /** A solid image of 64 x 64 px in the given format. */
    public static byte[] image(int colour, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps a PNG exact, but a JPEG still shifts colours slightly, which near
        // allows for.
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    /**
     * A face's files: watchface_config.json with the given JSON, and a solid PNG (a JPEG for
     * names ending in .jpg) for each name, colour pair.
     */
    public static Map<String, byte[]> face(String config, Object... namesAndColours) {
        // A LinkedHashMap keeps insertion order, so watchface_config.json is always the first
        // entry zipped or written. namesAndColours must alternate String and Integer; an odd
        // length or a wrong type throws. The config is encoded with the platform's default
        // charset.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("watchface_config.json", config.getBytes());
        for (int i = 0; i < namesAndColours.length; i += 2) {
            String name = (String) namesAndColours[i];
            files.put(name, image((Integer) namesAndColours[i + 1], name.endsWith(".jpg")
                    ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG));
        }
        return files;
    }

    /** The face package (.mh): the files in a folder of the zip, as the phone sends it. */
    public static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A directory entry face/ first, then every file under it, so the package has one top
            // folder.
            zip.putNextEntry(new ZipEntry("face/"));
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry("face/" + file.getKey()));
                zip.write(file.getValue());
            }
        }
        // Read only after the try block has closed the stream, because closing writes the zip's
        // central directory; bytes taken earlier would not form a readable zip.
        return bytes.toByteArray();
    }

    /** The folder the watch keeps its unpacked faces in. */
    public static File faceDir() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "watchface");
    }

    /** Writes the files as an unpacked face NAME, as the watch keeps it. */
    public static File unpack(String name, Map<String, byte[]> files) throws IOException {
        // Existing files of the same name are overwritten. The folder is returned so callers can
        // set its modification time.
        File dir = new File(faceDir(), name);
        dir.mkdirs();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, file.getKey()))) {
                out.write(file.getValue());
            }
        }
        return dir;
    }

    /** Whether two colours are within a few steps on each channel (JPEG, scaling). */
    public static boolean near(int expected, int actual) {
        // Each RGB channel must differ by less than 12 and alpha is ignored. For example,
        // 0xFF2050A0 against 0xFF2A5AAA differs by 10 per channel and passes; a difference of 12
        // fails.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }
}
