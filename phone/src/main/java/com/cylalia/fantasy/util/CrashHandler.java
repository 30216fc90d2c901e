/*
 * A process-wide singleton: init installs it as the default handler and remembers the handler it
 * replaced, and uncaughtException writes the log through writeLog before passing the crash to that
 * handler, if there is one.
 */
package com.cylalia.fantasy.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to crash/crash-<time>.log under the app's files folder, then
 * hands it on to the handler that was installed before, so the process still ends as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static CrashHandler sInstance;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    public void init(Context context) {
        // Only the application context is kept, so the handler holds no activity for the life of
        // the process.
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A second init keeps the first one's previous handler instead of handing on to itself.
        if (previous != this) {
            mDefaultHandler = previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        writeLog(thread, ex);
        // With no previous handler, nothing more is done once the log is written.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void writeLog(Thread thread, Throwable ex) {
        Date now = new Date();
        File dir = new File(mContext.getFilesDir(), "crash");
        dir.mkdirs();
        // Milliseconds in the name keep two crashes in the same second apart; Locale.US keeps the
        // digits ASCII on any device locale.
        String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".log";
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(new File(dir, name)));
            writer.println(now + " thread " + thread.getName());
            ex.printStackTrace(writer);
        } catch (IOException e) {
            DebugLog.v(TAG, "Error write crash log.", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
