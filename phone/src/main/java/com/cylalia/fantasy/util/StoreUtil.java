/*
 * Fixes the app's folder paths once, when the class loads, from the external storage root.
 */
package com.cylalia.fantasy.util;

import android.os.Environment;

import java.io.File;

/**
 * Folders of the app on external storage: the root folder and the folder that holds the
 * downloaded face packages and the data cache.
 */
public class StoreUtil {

    public static final String rootSdDir;
    public static final String fileDir;

    static {
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        rootSdDir = sdcard + "/fantasy";
        fileDir = sdcard + UriUtil.PATH_THEME_PACKAGE;
        // Runs at class load, before any caller can read fileDir, so the folder exists by the time
        // it is first used; an existing folder is left as it is.
        new File(fileDir).mkdirs();
    }

    public static boolean isSdcardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
