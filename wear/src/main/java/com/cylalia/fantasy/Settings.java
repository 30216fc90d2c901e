/*
 * Wraps the private preferences file named by PREF_NAME, which holds the current face name, the
 * weather info string and the recent list as JSON text. The setters ignore null or empty input, so
 * they can never clear a stored value, and apply() writes in the background. The constructor needs
 * DreamApplication.getInstance() to be set already, so an instance can only be made once the
 * application's onCreate has run that assignment.
 */
package com.cylalia.fantasy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class Settings {

    private static final String PREF_NAME = "settings";

    private static final String KEY_CURRENT_WATCHFACE = "key_current_watchface";
    private static final String KEY_WEATHER_INFO = "key_weather_info";
    private static final String KEY_RECENT_LIST = "key_recent_list";

    private final SharedPreferences mPref;

    public Settings() {
        mPref = DreamApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getCurrentWatchFace() {
        return mPref.getString(KEY_CURRENT_WATCHFACE, Constants.WATCHFACE_NAME_DEFAULT);
    }

    public void setCurrentWatchFace(String name) {
        if (!TextUtils.isEmpty(name)) {
            mPref.edit().putString(KEY_CURRENT_WATCHFACE, name).apply();
        }
    }

    public void setWeatherInfo(String weatherInfo) {
        if (!TextUtils.isEmpty(weatherInfo)) {
            mPref.edit().putString(KEY_WEATHER_INFO, weatherInfo).apply();
        }
    }
    
    public String getWeatherInfo(){
        // Returns null when no weather has been stored yet.
        return mPref.getString(KEY_WEATHER_INFO, null);
    }
    
    public void setRecentList(String recentList) {
        if (!TextUtils.isEmpty(recentList)) {
            mPref.edit().putString(KEY_RECENT_LIST, recentList).apply();
        }
    }
    
    public String getRecentList() {
        return mPref.getString(KEY_RECENT_LIST, null);
    }
    
    /**
     * Listeners are called for changes to any key; isKeyForWeatherInfo lets them pick out the
     * weather key without access to the private constant.
     */
    public void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPref.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPref.unregisterOnSharedPreferenceChangeListener(listener);
    }
    
    public boolean isKeyForWeatherInfo(String key) {
        return KEY_WEATHER_INFO.equals(key);
    }
}
