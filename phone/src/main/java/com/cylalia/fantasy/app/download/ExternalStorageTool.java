/*
 * Computes storage paths once at class load: each uses external storage when FantasyTools reports
 * the card mounted, else the app's internal files dir. FantasyApplication.application must be set
 * before first use.
 */
package com.cylalia.fantasy.app.download;

import android.os.Environment;

import com.cylalia.fantasy.FantasyApplication;
import com.cylalia.fantasy.util.FantasyTools;

public class ExternalStorageTool {

    public static String MainExternalStoragePath;
    public static String MainDataCachePath;
    public static final String MvDownloadPath;

    static {
        if (FantasyTools.sdCardMounted()) {
            MainExternalStoragePath = Environment.getExternalStorageDirectory()
                    .toString() + "/Hiclub";
        } else {
            MainExternalStoragePath = FantasyApplication.application.getFilesDir().toString();
        }

        if (FantasyTools.sdCardMounted()) {
            MainDataCachePath = FantasyApplication.application.getExternalFilesDir(null).toString();
        } else {
            MainDataCachePath = FantasyApplication.application.getFilesDir().toString();
        }

        // Derived from MainExternalStoragePath, so it follows the same mounted or internal choice.
        MvDownloadPath = MainExternalStoragePath + "/download/gift";
    }

}
