/*
 * Downloads the splash ad image on AsyncTask's shared thread pool into "ad.jpg.tmp" next to the
 * stored "ad.jpg", then renames it over the stored file. getAdLocalPath reports only the stored
 * file, so a download still under way is not seen. Failures are logged with DebugLog and leave the
 * stored image as it was.
 */
package com.cylalia.fantasy.app.manager;

import android.net.Uri;
import android.os.AsyncTask;

import com.cylalia.fantasy.FantasyApplication;
import com.cylalia.fantasy.util.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the splash screen's ad image in the app's files folder. The download replaces the stored
 * image only once it has arrived whole; the splash screen shows whatever is stored at its start.
 */
public class AdManager {

    private static final String TAG = "AdManager";
    private static final String AD_FILE_NAME = "ad.jpg";

    public static void downloadAdImg(final String url) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The temporary file sits in the same folder as the target, so renameTo can
                // replace the target in one step.
                File tmp = new File(getAdFile().getPath() + ".tmp");
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Ten seconds each for connecting and for every read; a timeout surfaces as an
                    // IOException and ends in the catch below.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // Any final status but 200 returns before the temporary file is made.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        DebugLog.v(TAG, "ad image not loaded, code " + conn.getResponseCode());
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(tmp);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        // Both streams are closed before the rename, so the whole file is on disk
                        // when it takes the stored image's place.
                        out.close();
                        in.close();
                    }
                    // When the rename fails, the old image stays and the temporary file is
                    // dropped.
                    if (!tmp.renameTo(getAdFile())) {
                        tmp.delete();
                    }
                } catch (IOException e) {
                    DebugLog.v(TAG, "ad image not loaded", e);
                    // Removes any part already written; the stored image is not touched.
                    tmp.delete();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * A file:// address of the stored image, or null when none has been downloaded.
     */
    public static String getAdLocalPath() {
        File file = getAdFile();
        return file.exists() ? Uri.fromFile(file).toString() : null;
    }

    private static File getAdFile() {
        return new File(FantasyApplication.application.getFilesDir(), AD_FILE_NAME);
    }
}
