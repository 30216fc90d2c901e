/*
 * Static helpers built on the application object: a device id that prefers the system ANDROID_ID
 * and falls back to a stored random one, an MD5 signature over a list of strings, storage folder
 * lookups, and checks for mounted storage and a working network.
 */
package com.cylalia.fantasy.util;

import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.cylalia.fantasy.FantasyApplication;
import com.cylalia.fantasy.app.PreferencesManager;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class FantasyTools {

    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * The system's ANDROID_ID; without one, a random id made once and kept in the preferences.
     */
    public static String generateDeviceId() {
        String id = Settings.Secure.getString(FantasyApplication.application.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        id = PreferencesManager.getInstance().getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            // A random UUID with its hyphens removed, 32 hex digits, is saved so that later calls
            // return the same id.
            id = UUID.randomUUID().toString().replace("-", "");
            PreferencesManager.getInstance().setString(KEY_DEVICE_ID, id);
        }
        return id;
    }

    /**
     * MD5 of the values joined in their order; a null value counts as empty.
     */
    public static String generateSignedKey(List<String> list) {
        StringBuilder sb = new StringBuilder();
        // Values are joined with no separator: the list ["a", null, "b"] signs the string "ab".
        for (String value : list) {
            if (value != null) {
                sb.append(value);
            }
        }
        return MD5.toMd5(sb.toString());
    }

    /**
     * The app's folder on a removable card, or null when there is no such card.
     */
    public static File getExternalSdcard() {
        File[] dirs = ContextCompat.getExternalFilesDirs(FantasyApplication.application, null);
        // Index 0 is the primary storage, so a second entry means another storage volume, such as
        // a removable card.
        return dirs.length > 1 ? dirs[1] : null;
    }

    public static File getSdcardDir() {
        // Returns null unless external storage is mounted for reading and writing.
        return sdCardMounted() ? Environment.getExternalStorageDirectory() : null;
    }

    public static boolean hasNet() {
        return NetTypeUtils.isNetAvailable();
    }

    public static boolean sdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
