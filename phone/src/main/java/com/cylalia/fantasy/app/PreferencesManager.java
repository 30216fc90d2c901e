/*
 * Keeps small app settings in a private SharedPreferences file: free string keys, the last theme
 * types JSON, and a set of deleted download ids still to be reported. One shared instance reads
 * the file through the application object, and every write goes out with apply(), which returns at
 * once and reaches disk in the background.
 */
package com.cylalia.fantasy.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylalia.fantasy.FantasyApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper around the app's private "fantasy" preferences. Requires that FantasyApplication.onCreate
 * has already run.
 */
public class PreferencesManager {

    private static final String PREF_NAME = "fantasy";

    private static final String KEY_THEME_TYPE = "key_theme_type";
    private static final String KEY_DEL_THEME_LIST = "key_del_theme_list";

    private static PreferencesManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPref;

    private PreferencesManager() {
        mContext = FantasyApplication.application;
        mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application object.
     */
    public static synchronized PreferencesManager getInstance() {
        // The first call, or a call after the application object has been replaced, builds a fresh
        // instance, so the preferences are read through the current application.
        if (sInstance == null || sInstance.mContext != FantasyApplication.application) {
            sInstance = new PreferencesManager();
        }
        return sInstance;
    }

    public String getString(String key, String defValue) {
        return mPref.getString(key, defValue);
    }

    public void setString(String key, String value) {
        mPref.edit().putString(key, value).apply();
    }

    public void clear(String key) {
        mPref.edit().remove(key).apply();
    }

    /**
     * The theme types JSON of the last network answer, or null.
     */
    public String getThemeType() {
        return mPref.getString(KEY_THEME_TYPE, null);
    }

    public void saveThemeType(String json) {
        setString(KEY_THEME_TYPE, json);
    }

    /**
     * Ids of downloads deleted on the phone that the cloud list has not yet been told of. The set
     * is a copy, never null.
     */
    public Set<String> getDelThemeList() {
        // The stored set is wrapped in a new HashSet because callers must not change the set
        // SharedPreferences hands back.
        return new HashSet<String>(mPref.getStringSet(KEY_DEL_THEME_LIST, new HashSet<String>()));
    }

    public void addDelThemeList(String themeId) {
        Set<String> set = getDelThemeList();
        set.add(themeId);
        // Writing the changed copy, not the stored set, gives the editor a new value to save;
        // adding an id already present leaves the set as it was.
        mPref.edit().putStringSet(KEY_DEL_THEME_LIST, set).apply();
    }

    public void clearDelThemeList() {
        clear(KEY_DEL_THEME_LIST);
    }
}
