/*
 * Helpers shared by the phone tests. start starts StandInServer and marks external storage
 * mounted, and clearDownloads empties the app's process-wide download state between tests. The
 * idle family pumps the Robolectric main looper while other threads work, and png renders a view
 * to a file. idleUntil is the base of the waits: idleWithClockUntil and idle call it with a
 * different condition.
 */
package com.cylalia.fantasy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import com.cylalia.fantasy.app.download.DownloadStaticPool;
import com.cylalia.fantasy.app.download.DownloadWatchFaceManager;
import com.cylalia.fantasy.util.StoreUtil;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * The host's part for the tests and the launcher: the stand-in servers, a mounted sd card, the
 * main looper run while background work (network, thread pools) goes on, and screen pictures.
 */
public final class Host {

    private Host() {
    }

    /** Starts the stand-in servers (the JVM's HTTP proxy) and mounts the sd card. */
    public static void start() throws IOException {
        StandInServer.start();
        // StoreUtil.isSdcardAvailable reads this state, so code that checks the card sees it as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Empties the app's process-wide download pools and the packages folder on the sd card. */
    public static void clearDownloads() {
        // Both pools are static fields, so without this a task from an earlier test would still
        // count as downloading or downloaded.
        DownloadStaticPool.downloadingWatchFaceTasks.clear();
        DownloadStaticPool.downloadedWatchFaceTasks.clear();
        DownloadWatchFaceManager.getInstance().setCurDownloadListener(null);
        // Only direct children are deleted, and delete removes files and empty folders only.
        // listFiles gives null when the folder is missing, which is treated as empty.
        File[] old = new File(StoreUtil.fileDir).listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
    }

    /** Runs the main looper until done is true or timeoutMs has passed; returns done. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        // Wall-clock time is used because the work being waited for runs on real threads, not on
        // the looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs the tasks already due on the main looper, so results posted from other threads
            // are delivered before done is checked.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The pause lets background threads make progress between rounds instead of
                // spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it, and the wait ends
                // as not done.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Like idleUntil, but the main looper's clock moves on 50 ms a step, as a device's would, so
     * delayed posts (Picasso's batched results, postDelayed) run while waiting.
     */
    public static boolean idleWithClockUntil(BooleanSupplier done, long timeoutMs) {
        return idleUntil(() -> {
            // The clock moves inside the condition, so each round of about 20 ms real time moves
            // it 50 ms, and it can run ahead of real time.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        }, timeoutMs);
    }

    /** Runs the main looper for ms milliseconds of real time. */
    public static void idle(long ms) {
        // The condition is never true, so this always runs the full ms, and the result is dropped.
        idleUntil(() -> false, ms);
    }

    /** Draws view (laid out at 720x1280 if it has no size yet) to target/NAME.png. */
    public static File png(View view, String name) throws IOException {
        // A view never attached has size 0, and createBitmap rejects a 0 size, so the view is
        // measured and laid out first.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is drawn first, so transparent parts of the view come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        // The path is relative to the working directory of the test run.
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
