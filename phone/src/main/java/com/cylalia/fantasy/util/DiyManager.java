/*
 * A per-application singleton over one preferences file. getDiyList parses the stored JSON into a
 * fresh list, and addDiyItem and deleteDiyItem read that list, change it and write it back whole
 * through saveDiyList, all under the instance lock so that concurrent edits through this instance
 * do not lose each other. The current-face name sits in the same file but outside the list, and
 * registered change listeners can use isKeyForDiyList to tell list changes apart.
 */
package com.cylalia.fantasy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cylalia.fantasy.FantasyApplication;
import com.cylalia.fantasy.watchface.ChangeFaceParam;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The user's DIY faces: their folders, and the list kept as JSON in the private "diy"
 * preferences, with the name of the DIY face last sent to the watch. Requires that
 * FantasyApplication.onCreate has already run.
 */
public class DiyManager {

    private static final String PREF_NAME = "diy";

    private static final String KEY_DIY_LIST = "key_diy_list";
    private static final String KEY_CURRENT_ITEM = "key_current_item";

    private static DiyManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPref;
    private final Gson mGson = new Gson();

    private DiyManager() {
        mContext = FantasyApplication.application;
        mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application object.
     */
    public static synchronized DiyManager getInstance() {
        // When the application object has changed, the old instance's context and preferences are
        // dropped and a new instance is made.
        if (sInstance == null || sInstance.mContext != FantasyApplication.application) {
            sInstance = new DiyManager();
        }
        return sInstance;
    }

    /**
     * Where the saved faces' packages (.mh) and previews (.jpg) are kept.
     */
    public File getDiyDir() {
        // getExternalFilesDir returns null when shared storage is unavailable, so callers must
        // allow for null.
        return mContext.getExternalFilesDir("diy");
    }

    /**
     * Work folder of the editor: downloaded parts and the face being built.
     */
    public File getDiyTmpDir() {
        return new File(mContext.getExternalCacheDir(), "diy");
    }

    /**
     * A new list on each call, never null.
     */
    public synchronized List<ChangeFaceParam> getDiyList() {
        String json = mPref.getString(KEY_DIY_LIST, null);
        List<ChangeFaceParam> list = null;
        if (!TextUtils.isEmpty(json)) {
            // Gson returns null for a stored JSON null, which the next line also turns into an
            // empty list.
            list = mGson.fromJson(json, new TypeToken<List<ChangeFaceParam>>() {
            }.getType());
        }
        return list == null ? new ArrayList<ChangeFaceParam>() : list;
    }

    public synchronized void addDiyItem(ChangeFaceParam param) {
        List<ChangeFaceParam> list = getDiyList();
        // Names are not checked, so the same name can be stored twice; deleteDiyItem then removes
        // all of those entries.
        list.add(param);
        saveDiyList(list);
    }

    /**
     * Drops the faces of that name from the list and deletes their package and preview files.
     */
    public synchronized void deleteDiyItem(String name) {
        List<ChangeFaceParam> list = getDiyList();
        Iterator<ChangeFaceParam> it = list.iterator();
        while (it.hasNext()) {
            ChangeFaceParam param = it.next();
            // TextUtils.equals treats two nulls as equal, so deleteDiyItem(null) removes the
            // entries that have no name.
            if (TextUtils.equals(param.name, name)) {
                it.remove();
                deleteFile(param.faceAsset);
                deleteFile(param.previewAsset);
            }
        }
        // The list is written back even when nothing matched.
        saveDiyList(list);
    }

    private void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            new File(path).delete();
        }
    }

    private void saveDiyList(List<ChangeFaceParam> list) {
        // apply updates the in-memory values at once, so the next getDiyList already sees this
        // list while the disk write runs in the background.
        mPref.edit().putString(KEY_DIY_LIST, mGson.toJson(list)).apply();
    }

    public String getCurrentItemName() {
        return mPref.getString(KEY_CURRENT_ITEM, null);
    }

    public void setCurrentItemName(String name) {
        mPref.edit().putString(KEY_CURRENT_ITEM, name).apply();
    }

    /**
     * SharedPreferences keeps listeners only weakly, so the caller must hold a strong reference to
     * the listener.
     */
    public void addChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPref.registerOnSharedPreferenceChangeListener(listener);
    }

    public void removeChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPref.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public boolean isKeyForDiyList(String key) {
        return KEY_DIY_LIST.equals(key);
    }
}
