/*
 * Answers whether the phone has a connected network and whether that network is Wi-Fi. Each call
 * reads the active network afresh from the application's ConnectivityManager.
 */
package com.cylalia.fantasy.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cylalia.fantasy.FantasyApplication;

/**
 * Network state of the app's context, read from ConnectivityManager.
 */
public class NetTypeUtils {

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) FantasyApplication.application
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give null, which both callers treat as not
        // connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
