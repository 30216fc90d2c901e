/*
 * Passes tag and message to Log.v; the three-argument form also logs the throwable's stack trace.
 */
package com.cylalia.fantasy.util;

import android.util.Log;

/**
 * Verbose logging for the whole app. A null message is logged as "null".
 */
public class DebugLog {

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg, Throwable tr) {
        Log.v(tag, String.valueOf(msg), tr);
    }
}
