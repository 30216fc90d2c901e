/*
 * A static helper around one private preferences file: writeAccessToken stores the token's four
 * fields under their keys, readAccessToken rebuilds a fresh token object from them, and clear
 * wipes the whole file.
 */
package com.cylalia.fantasy.app.ui.login.sina;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in the private "weibo_token" preferences.
 */
public class AccessTokenKeeper {

    private static final String PREF_NAME = "weibo_token";

    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_TIME = "expires_time";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // readAccessToken straight after sees the new token.
        getPref(context).edit()
                .putString(KEY_UID, token.getUid())
                .putString(KEY_ACCESS_TOKEN, token.getToken())
                .putString(KEY_REFRESH_TOKEN, token.getRefreshToken())
                .putLong(KEY_EXPIRES_TIME, token.getExpiresTime())
                .apply();
    }

    /**
     * Never null; with nothing stored the token is empty and its session not valid.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        // Each call builds a new token, so changing it leaves the stored values alone until
        // writeAccessToken is called.
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences pref = getPref(context);
        token.setUid(pref.getString(KEY_UID, ""));
        token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
        token.setRefreshToken(pref.getString(KEY_REFRESH_TOKEN, ""));
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
        return token;
    }

    public static void clear(Context context) {
        // This removes every key in the file, not only the four above.
        getPref(context).edit().clear().apply();
    }

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
