// Stand-in for the Weibo SDK's LogUtil (com.sina.weibo.sdk, not served by Maven Central): turns
// on the stand-in's log lines (tag "WeiboSdk").
package com.sina.weibo.sdk.utils;

import android.util.Log;

public final class LogUtil {
    private static boolean sEnabled;

    private LogUtil() {
    }

    public static void enableLog() {
        sEnabled = true;
    }

    public static void d(String tag, String message) {
        if (sEnabled) {
            Log.d(tag, message);
        }
    }
}
