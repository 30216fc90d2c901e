/*
 * Process-wide application object. In onCreate it publishes itself through the static field, then
 * starts crash handling, the ActiveAndroid database, the watch transport client, location and a
 * polling service, in that order. It holds one main-looper Handler so any thread can queue work
 * onto the UI thread. It also exposes mutable public fields for a theme being synced and a nested
 * string-map cache.
 */
package com.cylalia.fantasy;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;

import com.activeandroid.ActiveAndroid;
import com.cylalia.fantasy.app.db.DownloadTheme;
import com.cylalia.fantasy.util.CrashHandler;
import com.cylalia.fantasy.util.DebugLog;
import com.cylalia.fantasy.watchface.transport.TransmitionClient;
import com.cylalia.fantasy.weather.LocationManager;
import com.cylalia.fantasy.weather.PollingUtils;

public class FantasyApplication extends Application {



	private static final String TAG = "FantasyApplication";
	public static FantasyApplication application;
    private Handler handler = new Handler(Looper.getMainLooper());
	public DownloadTheme syncingTheme = null;
	public ArrayMap<String, ArrayMap<String, String>> mDataCache = null;
	public void postTaskInUIThread(Runnable r) {
		this.handler.post(r);
	}
	/**
	 * The delay is in milliseconds, since postDelayed takes it that way.
	 */
	public void postTaskInUIThread(Runnable r, int timeDelay) {
		this.handler.postDelayed(r, timeDelay);
	}

    public Handler getMainLoopHandler(){
        return this.handler;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		DebugLog.v(TAG, "onCreate");

		// Assigned before any initialiser runs, so the static reference is non-null for the rest
		// of the process.
		application = this;

        CrashHandler.getInstance().init(this);

		ActiveAndroid.initialize(this);

		TransmitionClient.getInstance().init(this);

        //启动定位
        LocationManager.getInstance(this).initLocation();

        PollingUtils.startPollingService(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
